/*
 * Renders a number through a shared MessageFormater and writes the text to the page, never
 * evaluating a body. With an explicit pattern it passes an integer multiplier and a rounding mode
 * converted to java.math.RoundingMode. Otherwise it passes an optional pattern mode and the
 * rounding-mode string unchanged.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.MessageFormater;

import java.io.IOException;
import java.math.RoundingMode;

import javax.servlet.jsp.JspException;

public class EFormatNumberTag extends EmvcTagSupport{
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
		Object num=findObjectValue(value);
		String _roundingMode=null;
		// Resolved once for both branches; an empty attribute leaves it null.
		if(!CheckUtils.isEmpty(roundingMode)){
			_roundingMode=findStringValue(roundingMode);
		}
		String text=null;
		if(!CheckUtils.isEmpty(pattern)){
			int _multiplier=1;
			if(!CheckUtils.isEmpty(multiplier)){
				// A multiplier that does not parse as an integer, e.g. "abc", is silently ignored
				// and 1 is kept; "100" gives 100.
				try {
					_multiplier=Integer.valueOf(findStringValue(multiplier));
				} catch (Exception e) {}
			}
			String _pattern=findStringValue(pattern);
			// RoundingMode.valueOf needs an exact constant name such as HALF_UP and throws
			// IllegalArgumentException for any other non-empty name.
			text=formater.formatNumber(num, _pattern, CheckUtils.isEmpty(_roundingMode) ? null : RoundingMode.valueOf(_roundingMode), _multiplier);
		}else{
			String _patternMode=null;
			if(!CheckUtils.isEmpty(patternMode)){
				_patternMode=findStringValue(patternMode);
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
