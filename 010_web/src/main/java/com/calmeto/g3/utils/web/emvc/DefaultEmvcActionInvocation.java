/*
 * Runs one action call through its interceptors. Each invoke pops the next interceptor from a
 * stack and calls it with this invocation, so an interceptor continues the chain by calling invoke
 * again. Once the stack is empty, the handler adapter runs the action itself. Because of the
 * stack, the last interceptor added runs first, and an instance can be walked only once.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.MVCFacade;
import com.calmeto.g3.utils.web.emvc.config.ActionConfig;

import java.util.Stack;

/**
 * {@link EmvcActionInvocation}的缺省实现
 */
public class DefaultEmvcActionInvocation implements EmvcActionInvocation {
	private Object action;
	private Stack<EmvcInterceptor> interceptors;
	private EmvcHandlerAdapter handlerAdapter;
	private ActionProxy actionProxy;
  //初始化设置action
	public void setAction(Object action) {
		this.action = action;
	}
   //初始化设置 handlerAdapter
	public void setHandlerAdapter(EmvcHandlerAdapter handlerAdapter) {
		this.handlerAdapter = handlerAdapter;
	}
	//初始化 设置actionProxy
	public void setActionProxy(ActionProxy _actionProxy) {
		this.actionProxy = _actionProxy;
	}
	 //加拦截器  后加入的先执行
	public void addInterceptor(EmvcInterceptor interceptor) {
		if (this.interceptors == null)
			this.interceptors = new Stack<EmvcInterceptor>();
		this.interceptors.push(interceptor);
	}
	//调用action
	public String invoke() throws Exception {
		// A null stack and an empty stack both mean no interceptors are left.
		if ((this.interceptors == null) || (this.interceptors.isEmpty())) {
		    //直接调用action
			return this.handlerAdapter.handle(this.actionProxy, this.action);
		}
		//取出
		EmvcInterceptor interceptor = this.interceptors.pop();
		// Popping uses up the interceptor. An interceptor that returns without calling invoke
		// stops the chain, and its return value becomes the result. Example: add A then B; invoke
		// runs B, B's invoke runs A, and A's invoke runs the action.
		return interceptor.intercept(this);
	}

	public Object getAction() {
		return this.action;
	}

	public ActionProxy getActionProxy() {
		return this.actionProxy;
	}

	public MVCFacade getMVCFacade() {
		return ActionContext.getContext().getMvcFacade();
	}

	public ActionConfig getActionConfig() {
		return this.actionProxy.getConfig();
	}
}
