/*
 * AOP Alliance interceptor that applies Quota limits around intercepted calls, sharing QuotaBean
 * instances through QuotaManager by method key. If the resolved implementation method has no
 * Quota, the call proceeds directly. Otherwise it must obtain a permit within the timeout, and the
 * permit is released in finally whether the call returns or throws.
 */
package com.calmeto.g3.utils.common.quota;

import com.calmeto.g3.utils.common.ClassUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class QuotaInterceptor implements MethodInterceptor {
	
	private static final Logger logger = LoggerFactory.getLogger(QuotaInterceptor.class);

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
        // The annotation is looked up on the method that ClassUtils resolves against the target
        // object's class, not necessarily on the invoked method itself.
        Quota quota = ClassUtils.getImplementMethod(invocation.getMethod(), invocation.getThis().getClass()).getAnnotation(Quota.class);
        
        if (quota == null) return invocation.proceed();
        
        // The key comes from the invoked method, so its declaring class can differ from the class
        // where the annotation was found.
        String quotaKey = createQuotaKey(invocation.getMethod());
        logger.debug("has quota indicator. method[ " + quotaKey + "]");

        int quotaNum = quota.quota();
        long timeout = quota.timeout();
        QuotaManager manager = QuotaManager.instance();
        QuotaBean qb = manager.getQuotaBean(quotaKey, quotaNum);

        boolean accquired = false;
        try {
            accquired = qb.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            if (!accquired) {
            	throw new QuotaIsFullException("quota of method[ " + quotaKey + " ] is full. totalQuota [ "
                        + quota + " ] ");
            }
            logger.info("accuire quota success. method[ " + quotaKey + "]");
            // Exceptions from proceed propagate unchanged, because there is no reflective wrapper
            // to unwrap here.
            return invocation.proceed();
        } finally {
            if (accquired){
                qb.release();
                logger.info("release quota success. method[ " + quotaKey + "]");
            }
        }
    }

	 /**
	  * This key format uses underscores throughout. For example, foo(String,int) in com.a.Svc
	  * gives com.a.Svc_foo_String_int_. It differs from the proxy handler's dollar and percent
	  * format, so the two paths never share a QuotaBean for the same method.
	  */
	 private String createQuotaKey(Method method) {
        StringBuffer sb = new StringBuffer();
        sb.append(method.getDeclaringClass().getName()).append("_").append(
                method.getName()).append("_");
        Class[] parameters = method.getParameterTypes();
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                Class arg = parameters[i];
                sb.append(arg.getSimpleName()).append("_");
            }
        }
        return sb.toString();
    }
}
