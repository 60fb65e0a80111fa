/*
 * Names how a rule's two parameters are joined, AND or OR, when date-range clauses are built.
 */
package com.calmeto.g3.utils.dal.tableroute;

/**
 * function 标识类型 
 * 
 *
 */
public enum ParameterRelation {

    AND,
    OR;
    
    
    /**
     * Case-insensitive; null gives null, and an unknown name throws IllegalArgumentException from
     * valueOf.
     */
    public static ParameterRelation toParameterRelation(String value){
        
        if(value == null){
            return null;
        }
        
        return valueOf(value.toUpperCase());
    }
    
}
