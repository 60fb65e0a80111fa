/*
 * RuntimeException subtype with only the standard constructors. It needs no throws clause and can
 * be caught apart from other runtime errors.
 */
package com.calmeto.g3.utils.dal.exception;

public class FileParseException extends RuntimeException{
	
	public FileParseException(){
		super();
	}
	
	public FileParseException(String message, Throwable cause){
		super(message, cause);
	}
	
	public FileParseException(String message){
		super(message);
	}
	
	public FileParseException(Throwable cause){
		super(cause);
	}

}
