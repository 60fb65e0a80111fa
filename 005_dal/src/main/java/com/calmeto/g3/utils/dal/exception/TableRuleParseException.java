/*
 * RuntimeException subtype that passes a message and/or cause to its parent unchanged. It adds no
 * state of its own.
 */
package com.calmeto.g3.utils.dal.exception;

public class TableRuleParseException extends RuntimeException{
	
	public TableRuleParseException(){
		super();
	}
	
	public TableRuleParseException(String message, Throwable cause){
		super(message, cause);
	}
	
	public TableRuleParseException(String message){
		super(message);
	}
	
	public TableRuleParseException(Throwable cause){
		super(cause);
	}

}
