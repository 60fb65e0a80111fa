/*
 * Unchecked exception for data source failures, built with a message and optionally the underlying
 * cause.
 */
package com.calmeto.g3.utils.dal.exception;

/**
 * 数据源异常
 */
public class DataSourceException extends RuntimeException{

	public DataSourceException(String message, Throwable cause){
		super(message, cause);
	}

	public DataSourceException(String message){
		super(message);
	}

}
