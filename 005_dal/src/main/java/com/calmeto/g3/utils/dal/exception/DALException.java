/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.calmeto.g3.utils.dal.exception;

/**
 * DAL构建配置异常
 */
public class DALException extends RuntimeException{

	public DALException(String message){
		super(message);
	}

}
