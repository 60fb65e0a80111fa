/*
 * Else-if branch of the if/elseif/else tags. It reads the answer a preceding if left in the view
 * context and runs its own test only when that answer was false. When its test is true it stores
 * true there, so later branches skip.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.ViewContext;

import javax.servlet.jsp.JspException;

public class ElseIfTag extends EmvcTagSupport {

	private static final long serialVersionUID = -4345684054940269648L;

	private String test;

	protected Boolean answer;

	public void setTest(String test) {
		this.test = test;
	}

	@Override
	public int doStartTag() {
		ViewContext context = ActionContext.getContext().getViewContext();
		Boolean ifResult = (Boolean) context.getContextValue(IfTag.IF_ANSWER);
		if (ifResult == null) {
			throw new ETagException("elseif tag must follow if tag!");
		}
		// An earlier branch already matched, so this test is not evaluated at all.
		if (ifResult) {
			return SKIP_BODY;
		} else {
			answer = findBooleanValue(test);
			if (answer) {
				return EVAL_BODY_INCLUDE;
			} else {
				return SKIP_BODY;
			}
		}
	}

	@Override
	public int doEndTag() throws JspException {
		if (answer == null) {
			answer = false;
		}
		// A false result leaves the stored false in place for a following else.
		if (answer) {
			ActionContext.getContext().getViewContext()
					.addContextValue(IfTag.IF_ANSWER, answer);
		}
		return EVAL_PAGE;
	}

}
