/*
 * Spring bean that turns a map of business id to ordered URL list into a static lookup table read
 * by StepCompleteInterceptor. afterPropertiesSet builds the table only while it is still empty, so
 * the first initialized instance with entries fills it for all callers; until then, lookups return
 * null.
 */
package com.calmeto.g3.utils.web.struts2.interceptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

public class StepCompleteBuilder implements InitializingBean {
    
    private Map<String, List<String>> stepConfig = Collections.EMPTY_MAP;
    
    public static Map<String, Object[]> stepConfigBuffer = Collections.EMPTY_MAP;
    
    public void afterPropertiesSet() throws Exception {
        
        if (stepConfigBuffer.isEmpty()) {
            
            stepConfigBuffer = new HashMap<String, Object[]>();
            
            for (String businessId : stepConfig.keySet()) {
                List<String> list = stepConfig.get(businessId);
                int size = list.size();
                for (int i = 0; i < list.size(); i++) {
                    String url = list.get(i);
                    if (url == null || "".equals(url.trim())) {
                        throw new RuntimeException("构建Web应用分步处理配置文件时出错：url为空");
                    }
                    url = url.trim().toLowerCase();
                    
                    // A URL listed twice, in the same business or another, stops initialization.
                    if (stepConfigBuffer.get(url) != null) {
                        throw new RuntimeException("构建Web应用分步处理配置文件时出错：url=" + url + ", 出现在多个业务配置中");
                    }
                    
                    // The value holds business id, 1-based step number and step count; for
                    // example, pay:[/a, /b] stores /b as {pay, 2, 2}.
                    stepConfigBuffer.put(url, new Object[] { businessId, i + 1, size });
                }
            }
            
        }
        
    }
    
    public static Object[] getStepConfig(String url) {
        
        return stepConfigBuffer.get(url);
    }
    
    public void setStepConfig(Map<String, List<String>> stepConfig) {
        this.stepConfig = stepConfig;
    }
    
}
