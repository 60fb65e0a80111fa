/*
 * Dynamic-proxy handler that forwards calls to a wrapped object. Methods annotated with Quota run
 * only while holding a permit from a QuotaBean, which QuotaManager shares per key. Unannotated
 * methods pass straight through. Annotated ones wait up to the timeout, throw QuotaIsFullException
 * when no permit is obtained, and give the permit back in finally whether the call returns or
 * throws.
 */
package com.calmeto.g3.utils.common.quota;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class QuotaControlInvocationHandler implements InvocationHandler {
    private Object realObj;

    public QuotaControlInvocationHandler(Object realObj){
        super();
        this.realObj = realObj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The annotation is read from the method the proxy received, which is the interface
        // method, not the one on realObj's class.
        Quota quota = method.getAnnotation(Quota.class);
        if (quota == null) {
            try {
                return method.invoke(realObj, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        int quotaNum = quota.quota();
        long timeout = quota.timeout();
        String quotaKey = createQuotaKey(method);
        QuotaManager manager = QuotaManager.instance();
        // The first call for a key creates the bean with quotaNum. Later calls reuse it, so a
        // different quota value for the same key has no effect.
        QuotaBean qb = manager.getQuotaBean(quotaKey, quotaNum);

        boolean accquired = false;
        try {
            accquired = qb.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            // The message embeds the annotation's toString, not only the permit count.
            if (!accquired) throw new QuotaIsFullException("quota of key[ " + quotaKey + " ] is full. totalQuota [ "
                    + quota + " ] ");
            return method.invoke(realObj, args);
        } catch (InvocationTargetException e) {
            // The caller gets the method's own exception, not the reflective wrapper.
            throw e.getCause();
        } finally {
            // Release only when a permit was taken, so a failed acquire never hands back a permit
            // it did not get.
            if (accquired) qb.release();
        }
    }

    /**
     * Builds the key as class name, underscore, method name, dollar, then each parameter's simple
     * name followed by percent. For example, foo(String,int) in com.a.Svc gives
     * com.a.Svc_foo$String%int%.
     */
    private String createQuotaKey(Method method) {
        StringBuffer sb = new StringBuffer();
        sb.append(method.getDeclaringClass().getName()).append("_").append(
                method.getName()).append("$");
        Class[] parameters = method.getParameterTypes();
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                Class arg = parameters[i];
                sb.append(arg.getSimpleName()).append("%");
            }
        }
        return sb.toString();
    }

}
