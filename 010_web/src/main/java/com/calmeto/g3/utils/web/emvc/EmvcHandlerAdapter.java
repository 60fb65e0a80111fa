/*
 * Runs the action method configured for a request and returns the view name to render. handle
 * looks up the cached method for the action's class and builds its arguments from the current
 * request parameters and uploaded files, taken from the ActionContext. If argument resolution
 * fails, handle logs every error and throws, and the method is not invoked. A null result becomes
 * the "none" view. supports accepts only ActionConfig handlers, and getLastModified defers to
 * Spring's LastModified when the handler implements it.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.web.MVCFacade;
import com.calmeto.g3.utils.web.emvc.config.ActionConfig;
import com.calmeto.g3.utils.web.emvc.invoker.ActionMethodInvoker;
import com.calmeto.g3.utils.web.emvc.invoker.ArgumentError;
import com.calmeto.g3.utils.web.emvc.invoker.InvokeContext;
import com.calmeto.g3.utils.web.emvc.invoker.MethodCache;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.LastModified;

public class EmvcHandlerAdapter {
	
	private static Logger logger = LoggerFactory.getLogger(EmvcHandlerAdapter.class);
	
	public boolean supports(Object handler) {
		return handler instanceof ActionConfig;
	}
	
	public long getLastModified(HttpServletRequest request, Object handler) {
		if (handler instanceof LastModified) {
			return ((LastModified) handler).getLastModified(request);
		}
		// -1 means the handler gives no last-modified time.
		return -1l;
	}

	public String handle(ActionProxy proxy,Object action) throws Exception {
		MethodCache methodCache = ActionMethodInvoker.getMethodCache(action.getClass(),proxy.getConfig().getMethod());
		InvokeContext context = new InvokeContext();
		
		MVCFacade facade = ActionContext.getContext().getMvcFacade();
		
		Object[] args = ActionMethodInvoker.prepareArguments(methodCache,facade.getRequestParams().getParams(),facade.getUploadFiles(),context);
		String result = null;
		// A non-null error list means resolution failed. If that list is empty, neither exception
		// fires, nothing is invoked, and the none view is returned.
		if(context.getErrors() != null){
			//argument resolution failed
			String runtimeErrors = "";
			String paramInvalidErrors = "";
			for(ArgumentError error : context.getErrors()){
				logger.error("resolve param error, errorType["+error.getErrorType()+"] paramName["+error.getArgName()+"] msg["+error.getErrorMsg()+"] value["+error.getValue()+"]");
				if(error.getErrorType().isRuntimeError()){
					runtimeErrors += error.getArgName()+",";
				}else{
					paramInvalidErrors += error.getArgName()+",";
				}
			}
			
			// Runtime-type errors are reported before invalid-parameter errors. The trailing comma
			// is dropped, so "a,b," becomes "a,b".
			if(runtimeErrors.length() > 0){
				throw new RuntimeException("resolve http param error : "+runtimeErrors.substring(0,runtimeErrors.length()-1));
			}
			
			if(paramInvalidErrors.length() > 0){
				throw new RuntimeException("http param invalid : "+paramInvalidErrors.substring(0,paramInvalidErrors.length()-1));
			}
		}else{
			result = ActionMethodInvoker.invoke(action,methodCache,args);
		}
		
		// A void or null-returning action method falls back to the "none" view.
		if(result == null){
			result = EmvcViewResolver.NONE_VIEW;
		}
		return result;
	}

}
