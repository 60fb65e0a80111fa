package com.calmeto.g3.utils.soa.rpc.proxy;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Forwards every proxied call to a target object that can be replaced. The service class, protocol
 * and properties are kept so the repository can create that target later. While the target is
 * null, each call logs an error and throws. setTarget lets a later refresh fill in the target
 * without rebuilding the proxy that callers already hold.
 */
public class SoaRemoteProxyHandler implements InvocationHandler {

	protected static final Logger logger = LoggerFactory.getLogger(SoaRemoteProxyHandler.class);
    /**
     * 提供服务接口的远程代理对象，调用直接转发给它
     */
    private Object target;

    /**
     * Kept so a missing target can be referred again later and named in the error message.
     */
    private Class<?> serviceClass;

    private String protocol;

    private Properties properties;

    public SoaRemoteProxyHandler(Object target, Class<?> serviceClass, String protocol, Properties properties) {
        this.target = target;
        this.serviceClass = serviceClass;
        this.protocol = protocol;
        this.properties = properties;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (target == null) {
				// If serviceClass is null the message starts with the fixed text alone.
				String message = (serviceClass != null ? serviceClass.getName() : "") + " service not inited! or no providers!";
				logger.error(message);
                throw new RuntimeException(message);
            }

            // The target is read on every call, so a target set later through setTarget takes
            // effect for proxies that already exist.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the remote call's own exception.
            throw e.getCause();
        }
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Class<?> getServiceClass() {
        return serviceClass;
    }

    public String getProtocol() {
        return protocol;
    }

    public Properties getProperties() {
        return properties;
    }
}
