/*
 * Renders its body once per element of the collection resolved from list. doStartTag takes the
 * first element, pushes an IteratorBean onto a stack kept in the view context, and publishes the
 * element, its IteratorStatus and the root object. doAfterBody advances the bean on top of the
 * stack and pops it once the iterator is exhausted. Nested loops work because an inner loop pops
 * its bean before the outer body ends.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.ViewContext;

import java.util.Iterator;
import java.util.Stack;

import javax.servlet.jsp.JspException;

public class IteratorTag extends EmvcTagSupport {
	private static final long serialVersionUID = 706026482028403624L;
	/**
	 * Default context names for the element and status, used when var is blank.
	 */
	public static final String ITERATOR_TARGET_OBJ = "_this";
	public static final String ITERATOR_STATUS = "_status";
	public static final String ITERATOR_RESERVED = "_emvc.iterator.reservedstack";
	
	private String list;
	private String var;
	
	public void setVar(String var) {
		this.var = var;
	}
	
	public void setList(String list) {
		this.list = list;
	}
	
	@SuppressWarnings("unchecked")
	private void pushIteratorBean(IteratorBean bean){
		ViewContext context=ActionContext.getContext().getViewContext();
		// Created lazily on first use, then shared by every iterator tag working in this view
		// context.
		Stack<IteratorBean> reservedStack=(Stack<IteratorBean>)context.getContextValue(ITERATOR_RESERVED);
		if(reservedStack==null){
			reservedStack=new Stack<IteratorBean>();
			context.addContextValue(ITERATOR_RESERVED, reservedStack);
		}
		reservedStack.push(bean);
		context.addContextValue(bean.getStatusName(), bean.getStatus());
		context.addContextValue(bean.getTargetName(), bean.getTarget());
		context.setRootObject(bean.getTarget());
	}
	
	@SuppressWarnings("unchecked")
	private void popIteratorBean(){
		ViewContext context=ActionContext.getContext().getViewContext();
		Stack<IteratorBean> reservedStack=(Stack<IteratorBean>)context.getContextValue(ITERATOR_RESERVED);
		if(reservedStack==null){
			throw new WebRuntimeException("no iterator found!");
		}
		IteratorBean reserved=reservedStack.pop();
		context.removeContextValue(reserved.getTargetName());
		context.removeContextValue(reserved.getStatusName());
		// Restoring the outer loop's entries matters when both loops use the same names, e.g. the
		// defaults _this and _status, which the removals above just cleared.
		if(!reservedStack.empty()){
			reserved=reservedStack.peek();
			context.addContextValue(reserved.getTargetName(), reserved.getTarget());
			context.addContextValue(reserved.getStatusName(), reserved.getStatus());
		}
	}
	
	@Override
	public int doStartTag() {
		Object value=findObjectValue(list);
		if(value==null){
			return SKIP_BODY;
		}
		if(!MakeIterator.isIterable(value)){
			throw new ETagException("target is not iterable : "+list);
		}
		Iterator iterator=MakeIterator.convert(value);
		boolean again=iterator.hasNext();
		if(!again){
			return SKIP_BODY;
		}else{
			String iteratorTargetName=ITERATOR_TARGET_OBJ;
			String iteratorStatusName=ITERATOR_STATUS;
			// With var="item" the element is published as item and its status as item_status.
			if(var!=null && var.trim().length()>0){
				iteratorTargetName=var;
				iteratorStatusName=var+iteratorStatusName;
			}
			Object iterationObj=iterator.next();
			IteratorStatus status=new IteratorStatus();
			// For a one-element list, last is already true on the first pass.
			status.setLast(!iterator.hasNext());
			IteratorBean iteratorBean=new IteratorBean(iterationObj, status, iterator, iteratorTargetName, iteratorStatusName);
			pushIteratorBean(iteratorBean);
			return EVAL_BODY_INCLUDE;
		}
	}
	
	@Override
	public int doAfterBody() throws JspException {
		ViewContext context=ActionContext.getContext().getViewContext();
		context.clearRootObject();
		Stack<IteratorBean> reservedStack=(Stack<IteratorBean>)context.getContextValue(ITERATOR_RESERVED);
		if(reservedStack==null){
			throw new WebRuntimeException("no iterator found!");
		}
		// The top bean belongs to this tag, because any loop nested in this body has already
		// popped its own bean.
		IteratorBean reserved=reservedStack.peek();
		Iterator iterator=reserved.getIterator();
		boolean again=iterator.hasNext();
		if(again){
			Object iterationObj=iterator.next();
			reserved.setTarget(iterationObj);
			IteratorStatus status=reserved.getStatus();
			status.add();
			status.setLast(!iterator.hasNext());
			//set some contextual info
			context.addContextValue(reserved.getTargetName(), iterationObj);
			context.setRootObject(iterationObj);
			return EVAL_BODY_AGAIN;
		}else{
			this.popIteratorBean();
			return SKIP_BODY;
		}
	}
	
}
