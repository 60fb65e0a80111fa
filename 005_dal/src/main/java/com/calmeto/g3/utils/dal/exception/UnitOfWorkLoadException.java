/*
 * Unchecked exception with the four usual constructors. It exists as its own type so it can be
 * caught separately.
 */
package com.calmeto.g3.utils.dal.exception;

public class UnitOfWorkLoadException extends RuntimeException{
	
	public UnitOfWorkLoadException(){
		super();
	}
	
	public UnitOfWorkLoadException(String message, Throwable cause){
		super(message, cause);
	}
	
	public UnitOfWorkLoadException(String message){
		super(message);
	}
	
	public UnitOfWorkLoadException(Throwable cause){
		super(cause);
	}

}
