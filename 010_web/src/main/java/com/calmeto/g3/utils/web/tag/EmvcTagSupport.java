/*
 * Base JSP tag that hands its expression lookups to its own TagHelper and writes text to the
 * page's JspWriter. Lookups go through TagHelper, which evaluates against the view context of the
 * current ActionContext. getMVCFacade reads that same ActionContext.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.web.MVCFacade;
import com.calmeto.g3.utils.web.emvc.ActionContext;

import java.io.IOException;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * EMVC标签的基类：在当前ActionContext的视图上下文中取值，并写出到页面
 */
public class EmvcTagSupport extends TagSupport {
	protected TagHelper helper = new TagHelper();

	public Object findObjectValue(String expression) {
		return helper.findObjectValue(expression);
	}

	public String findStringValue(String text) {
		return helper.findStringValue(text);
	}

	public boolean findBooleanValue(String expression) {
		return helper.findBooleanValue(expression);
	}

	/**
	 * null不输出
	 */
	public void write(String text) {
		if (text == null) {
			return;
		}
		try {
			pageContext.getOut().write(text);
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked ETagException, so tag code can call write
			// without handling checked exceptions.
			throw new ETagException("write tag output fail", e);
		}
	}

	public MVCFacade getMVCFacade() {
		return ActionContext.getContext().getMvcFacade();
	}
}
