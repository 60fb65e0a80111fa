/*
 * Renders a date through a shared MessageFormater and writes the text to the page output, never
 * evaluating a body. The value and time zone are resolved with the inherited findObjectValue and
 * findStringValue lookups. An explicit pattern is used when one is given, otherwise an optional
 * pattern mode.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.MessageFormater;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class EFormatDateTag extends EmvcTagSupport{
	/**
	 * Static, so one formatter instance serves every tag instance and every request.
	 */
	private static MessageFormater formater=new MessageFormater();
	private String value;
	private String timeZone;
	private String pattern;
	private String patternMode;
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getPatternMode() {
		return patternMode;
	}
	public void setPatternMode(String patternMode) {
		this.patternMode = patternMode;
	}
	@Override
	public int doStartTag() throws JspException {
		Object date=findObjectValue(value);
		String _timeZone=findStringValue(timeZone);
		String text=null;
		// The raw attribute picks the branch, so a set pattern always wins over patternMode, even
		// if it resolves to an empty string.
		if(!CheckUtils.isEmpty(pattern)){
			String _pattern=findStringValue(pattern);
			text=formater.formatDateWithPattern(date, _pattern, _timeZone);
		}else{
			String _patternMode=null;
			if(!CheckUtils.isEmpty(patternMode)){
				_patternMode=findStringValue(patternMode);
			}
			text=formater.formatDate(date, _patternMode, _timeZone);
		}
		try {
			// TODO 确认pageContext是不是可以这样用
			pageContext.getOut().write(text);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}
}
