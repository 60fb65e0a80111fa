/*
 * Supplies the property name whose value binds to one placeholder.
 */
package com.calmeto.g3.utils.dal.unitofwork;

/**
 * 语句中一个占位符(?)对应的参数属性, 由UnitOfWorkFactory通过StatementMapper登记
 */
public interface ParameterMapper {
    public String getProperty();
}
