/*
 * Formats a number with a shared MessageFormater, resolving every attribute against the Struts
 * value stack, and writes the text to the page. An explicit pattern uses an integer multiplier and
 * a java.math.RoundingMode. Without one, it passes an optional pattern mode and the rounding-mode
 * string as is.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.MessageFormater;

import java.io.IOException;
import java.math.RoundingMode;

import javax.servlet.jsp.JspException;

import org.apache.struts2.views.jsp.StrutsBodyTagSupport;

public class FormatNumberTag extends StrutsBodyTagSupport{
	private static MessageFormater formater=new MessageFormater();
	private String value;
	private String pattern;
	private String roundingMode;
	private String patternMode;
	private String multiplier;
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getRoundingMode() {
		return roundingMode;
	}
	public void setRoundingMode(String roundingMode) {
		this.roundingMode = roundingMode;
	}
	public String getPatternMode() {
		return patternMode;
	}
	public void setPatternMode(String patternMode) {
		this.patternMode = patternMode;
	}
	public String getMultiplier() {
		return multiplier;
	}
	public void setMultiplier(String multiplier) {
		this.multiplier = multiplier;
	}
	@Override
	public int doStartTag() throws JspException {
		Object num=findValue(value);
		String _roundingMode=null;
		// Resolved once and shared by both branches; it stays null when the attribute is empty.
		if(!CheckUtils.isEmpty(roundingMode)){
			_roundingMode=findString(roundingMode);
		}
		String text=null;
		if(!CheckUtils.isEmpty(pattern)){
			int _multiplier=1;
			if(!CheckUtils.isEmpty(multiplier)){
				// A value that fails to parse, e.g. "abc", is swallowed and the multiplier stays
				// 1; "100" yields 100.
				try {
					_multiplier=Integer.valueOf(findString(multiplier));
				} catch (Exception e) {}
			}
			String _pattern=findString(pattern);
			// RoundingMode.valueOf accepts only exact constant names like HALF_UP and throws
			// IllegalArgumentException for any other non-empty string.
			text=formater.formatNumber(num, _pattern, CheckUtils.isEmpty(_roundingMode) ? null : RoundingMode.valueOf(_roundingMode), _multiplier);
		}else{
			String _patternMode=null;
			if(!CheckUtils.isEmpty(patternMode)){
				_patternMode=findString(patternMode);
			}
			text=formater.formatNumber(num, _patternMode, _roundingMode);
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
