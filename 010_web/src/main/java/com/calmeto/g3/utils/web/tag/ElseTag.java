/*
 * Closing branch of the if chain: it renders its body only when the stored answer is false.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.ViewContext;

public class ElseTag extends EmvcTagSupport{

	private static final long serialVersionUID = 2867187949434789616L;

	@Override
	public int doStartTag() {
		ViewContext context=ActionContext.getContext().getViewContext();
		Boolean answer=(Boolean)context.getContextValue(IfTag.IF_ANSWER);
		if(answer==null){
			throw new ETagException("else tag must follow if tag, but no if tag defined!");
		}
		// Removing the answer ends the chain, so a second else after this one throws.
		context.removeContextValue(IfTag.IF_ANSWER);
		if(answer){
			return SKIP_BODY;
		}else{
			return EVAL_BODY_INCLUDE;
		}
	}

}
