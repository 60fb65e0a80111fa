/*
 * Unchecked exception with the standard four constructors. It holds only a message and/or a cause,
 * and callers need not declare it.
 */
package com.calmeto.g3.utils.dal.exception;

/**
 * 自定义异常
 * 
 *
 */
public class TableRouteException extends RuntimeException{
	
	public TableRouteException(){
		super();
	}
	
	public TableRouteException(String message, Throwable cause){
		super(message, cause);
	}
	
	public TableRouteException(String message){
		super(message);
	}
	
	public TableRouteException(Throwable cause){
		super(cause);
	}

}
