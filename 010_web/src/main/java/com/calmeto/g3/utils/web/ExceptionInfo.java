/*
 * Carries one request's exception for display: the Throwable itself, its message, code, text,
 * class info, an id, and whether it counts as a system error. All fields are plain properties;
 * none is derived from another, so the builder must fill each one.
 */
package com.calmeto.g3.utils.web;

/**
 * 请求处理中出现的异常信息，放在请求属性"_exception_info"中供页面显示
 */
public class ExceptionInfo {
	/**
	 * The raw Throwable. The string fields are set on their own and are not computed from it here.
	 */
	private Throwable exception;
	private String exceptionMessage;
	private String exceptionCode;
	private String exceptionText;
	private String exceptionClassInfo;
	private String exceptionId;
	/**
	 * 业务异常为false，其它异常为系统错误
	 */
	private boolean systemError = true;

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public String getExceptionText() {
		return exceptionText;
	}

	public void setExceptionText(String exceptionText) {
		this.exceptionText = exceptionText;
	}

	public String getExceptionClassInfo() {
		return exceptionClassInfo;
	}

	public void setExceptionClassInfo(String exceptionClassInfo) {
		this.exceptionClassInfo = exceptionClassInfo;
	}

	public String getExceptionId() {
		return exceptionId;
	}

	public void setExceptionId(String exceptionId) {
		this.exceptionId = exceptionId;
	}

	/**
	 * Returns true until setSystemError(false) is called, because the field starts as true.
	 */
	public boolean isSystemError() {
		return systemError;
	}

	public void setSystemError(boolean systemError) {
		this.systemError = systemError;
	}
}
