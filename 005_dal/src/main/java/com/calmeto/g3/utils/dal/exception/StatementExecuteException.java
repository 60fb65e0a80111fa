/*
 * Plain RuntimeException subtype with the four standard constructors. It adds no fields, so its
 * type is all that tells callers apart.
 */
package com.calmeto.g3.utils.dal.exception;

public class StatementExecuteException extends RuntimeException{
	
	public StatementExecuteException(){
		super();
	}
	
	public StatementExecuteException(String message, Throwable cause){
		super(message, cause);
	}
	
	public StatementExecuteException(String message){
		super(message);
	}
	
	public StatementExecuteException(Throwable cause){
		super(cause);
	}

}
