/*
 * Pairs one ActionConfig with an ordered list of interceptors that are added one at a time. The
 * list is created lazily on the first add, so getInterceptors returns null until an interceptor
 * has been added; getActionProxy returns the ActionConfig given to the constructor.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.config.ActionConfig;

import java.util.ArrayList;
import java.util.List;

public class EmvcExecutionChain {
    private final ActionConfig action;                             // 被委托人

    private List<EmvcInterceptor> interceptors;  // 拦截器列表

    public EmvcExecutionChain(ActionConfig action) {
        this.action = action;
    }
    /**
     * 添加拦截器
     * @param interceptor
     */
    public void addInterceptor(EmvcInterceptor interceptor) {
        if (interceptors == null) {
            interceptors = new ArrayList<EmvcInterceptor>();
        }
        interceptors.add(interceptor);
    }
    public ActionConfig getActionProxy() {
        return action;
    }

    public List<EmvcInterceptor> getInterceptors() {
        return interceptors;
    }
}
