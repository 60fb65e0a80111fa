/*
 * One argument-binding failure: its error type, its message, the argument name it concerns and the
 * value involved, all set only in the constructor and read through getters.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

public class ArgumentError {

	private String argName;
	
	private ArgumentErrorType errorType;
	
	private String errorMsg;
	
	private Object value;
	
	public ArgumentError(ArgumentErrorType _errorType,String _errorMsg,String _argName,Object _value){
		this.argName = _argName;
		this.errorType = _errorType;
		this.errorMsg = _errorMsg;
		this.value = _value;
	}

	public String getArgName() {
		return argName;
	}

	public ArgumentErrorType getErrorType() {
		return errorType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Object getValue() {
		return value;
	}
	
}
