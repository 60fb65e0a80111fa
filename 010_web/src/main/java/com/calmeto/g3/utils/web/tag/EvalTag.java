/*
 * Resolves the expression attribute and discards the result, so the tag writes nothing and skips
 * any body.
 */
package com.calmeto.g3.utils.web.tag;

public class EvalTag extends EmvcTagSupport{
	private String expression;
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
	@Override
	public int doStartTag() {
		findObjectValue(expression);
		return SKIP_BODY;
	}
	
}
