/*
 * Unchecked exception carrying just a message and/or a cause. Its four constructors pass straight
 * to RuntimeException.
 */
package com.calmeto.g3.utils.dal.exception;

public class SqlParseException extends RuntimeException{
	
	public SqlParseException(){
		super();
	}
	
	public SqlParseException(String message, Throwable cause){
		super(message, cause);
	}
	
	public SqlParseException(String message){
		super(message);
	}
	
	public SqlParseException(Throwable cause){
		super(cause);
	}

}
