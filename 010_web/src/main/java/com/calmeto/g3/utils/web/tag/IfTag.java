/*
 * Opening tag of the if/elseif/else chain. It evaluates test and renders its body when the test is
 * true. At its end tag it stores the answer in the current view context under IF_ANSWER, for the
 * following elseif or else.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.ViewContext;

import javax.servlet.jsp.JspException;

public class IfTag extends EmvcTagSupport {

	private static final long serialVersionUID = 8038397393753251331L;

	public static final String IF_ANSWER = "_emvc.if.answer";

	public static final String IF_ANSWER_STACK = "_emvc.if.answer.stack";

	private String test;

	protected Boolean answer;

	public void setTest(String test) {
		this.test = test;
	}

	@Override
	public int doStartTag() {
		ViewContext context = ActionContext.getContext().getViewContext();
		// Clearing first drops an answer left by an earlier chain that had no else. While this
		// body runs no answer is present, so an else placed directly inside it throws.
		context.removeContextValue(IfTag.IF_ANSWER);
		answer = findBooleanValue(test);
		if (answer) {
			return EVAL_BODY_INCLUDE;
		} else {
			return SKIP_BODY;
		}
	}

	@Override
	public int doEndTag() throws JspException {
		ActionContext.getContext().getViewContext()
				.addContextValue(IfTag.IF_ANSWER, answer);
		return EVAL_PAGE;
	}

}
