/*
 * Unchecked exception that adds nothing to RuntimeException. It has the four usual constructors:
 * empty, message, cause, and message with cause.
 */
package com.calmeto.g3.utils.dal.exception;

public class ExpressionFunctionException extends RuntimeException{
	
	public ExpressionFunctionException(){
		super();
	}
	
	public ExpressionFunctionException(String message, Throwable cause){
		super(message, cause);
	}
	
	public ExpressionFunctionException(String message){
		super(message);
	}
	
	public ExpressionFunctionException(Throwable cause){
		super(cause);
	}

}
