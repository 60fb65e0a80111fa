/*
 * Enforces step order for URLs registered in StepCompleteBuilder, keeping each user's last
 * completed step per business id in a session map. A step may run if it is step 1, the step
 * already recorded, or the next one. Otherwise StepCompleteException is thrown before the action
 * runs. A "success" result records the step, and finishing the last step clears that business
 * entry.
 */
package com.calmeto.g3.utils.web.struts2.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class StepCompleteInterceptor extends AbstractInterceptor {
    
    private static final long serialVersionUID = -4580819972386063379L;
    
    private static final String STEP_SESSION_KEY = "_step_session_key_";
    
    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        
        HttpServletRequest request = (HttpServletRequest) invocation.getInvocationContext().get(
                "com.opensymphony.xwork2.dispatcher.HttpServletRequest");
        // 去掉上下文路径和扩展名
        String url = request.getRequestURI().replaceAll(
                "^(" + request.getContextPath() + ")*(.*?)(\\..*)*$", "$2");
        
        // The URI has the context path and everything from the first dot removed, so
        // /app/pay/b.action under /app becomes /pay/b. It is then lowercased to match the
        // builder's keys.
        Object[] stepConfig = StepCompleteBuilder.getStepConfig(url.toLowerCase());
        
        if (stepConfig == null || stepConfig.length != 3) {
            return invocation.invoke();
        }
        
        @SuppressWarnings("unchecked")
        Map<String, Integer> stepMap = (Map<String, Integer>) request.getSession().getAttribute(
                STEP_SESSION_KEY);
        if (stepMap == null) {
            stepMap = new HashMap<String, Integer>();
            request.getSession().setAttribute(STEP_SESSION_KEY, stepMap);
        }
        
        String result = null;
        
        beforeStep(stepConfig, stepMap);
        
        result = invocation.invoke();
        
        if ("success".equalsIgnoreCase(result)) {
            afterStep(stepConfig, stepMap);
        }
        
        return result;
    }
    
    private void beforeStep(Object[] stepConfig, Map<String, Integer> stepMap) {
        
        String businessId = (String) stepConfig[0];
        Integer stepNo = (Integer) stepConfig[1];
        
        Integer sessionStepNo = stepMap.get(businessId);
        
        if (stepNo == 1) {
            return;
        }
        
        // sessionStepNo is the last completed step: with 1 recorded, steps 1 and 2 pass but step 3
        // throws.
        if (sessionStepNo != null
                && (sessionStepNo.intValue() == stepNo.intValue() || (sessionStepNo + 1) == stepNo)) {
            return;
        }
        
        throw new StepCompleteException();
    }
    
    private void afterStep(Object[] stepConfig, Map<String, Integer> stepMap) {
        
        String businessId = (String) stepConfig[0];
        Integer stepNo = (Integer) stepConfig[1];
        Integer maxStepNo = (Integer) stepConfig[2];
        
        // Completing the final step removes the entry, so the flow starts again from step 1.
        if (stepNo.intValue() == maxStepNo.intValue()) {
            stepMap.remove(businessId);
        } else {
            stepMap.put(businessId, stepNo);
        }
    }
}
