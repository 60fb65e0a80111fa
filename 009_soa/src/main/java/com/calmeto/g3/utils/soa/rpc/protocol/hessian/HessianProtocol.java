/*
 * Extends Dubbo's hessian protocol in two ways. Its default port comes from the application
 * server, and its references are built by a HessianProxyFactory whose proxies send each call
 * through HessianProxyWrapper.
 */
package com.calmeto.g3.utils.soa.rpc.protocol.hessian;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianRemoteObject;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

import java.lang.reflect.Proxy;

/**
 * The "hessianx" protocol: Dubbo's hessian export, served through the application's own servlet
 * container, and a refer whose calls go through HessianProxyWrapper, so each request carries the
 * "_thread_uid" and "_method" headers.
 */
public class HessianProtocol extends com.alibaba.dubbo.rpc.protocol.hessian.HessianProtocol {

    public static final int DEFAULT_PORT = 80;

    /**
     * Uses the application's server port, or 80 when it cannot be read.
     */
    @Override
    public int getDefaultPort() {
        try {
            // Any failure to read the port is logged at warn level and falls back to 80.
            return ApplicationContextHelper.getServerPort();
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return DEFAULT_PORT;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T doRefer(Class<T> serviceType, URL url) throws RpcException {
        HessianProxyFactory hessianProxyFactory = new HessianProxyFactory() {
            @Override
            public Object create(Class<?> api, java.net.URL javaUrl, ClassLoader loader) {
                // The proxy also implements HessianRemoteObject, as Hessian's own proxies do, and
                // each call goes to a HessianProxyWrapper built with this factory.
                return Proxy.newProxyInstance(loader, new Class[]{api, HessianRemoteObject.class},
                        new HessianProxyWrapper(javaUrl, this, api));
            }
        };
        // Each setting is read from the service URL's parameters, with Dubbo's default when a
        // parameter is absent; the timeouts are in milliseconds.
        hessianProxyFactory.setHessian2Request(url.getParameter(Constants.HESSIAN2_REQUEST_KEY, Constants.DEFAULT_HESSIAN2_REQUEST));
        hessianProxyFactory.setOverloadEnabled(url.getParameter(Constants.HESSIAN_OVERLOAD_METHOD_KEY, Constants.DEFAULT_HESSIAN_OVERLOAD_METHOD));
        hessianProxyFactory.setConnectTimeout(url.getParameter(Constants.CONNECT_TIMEOUT_KEY, Constants.DEFAULT_CONNECT_TIMEOUT));
        hessianProxyFactory.setReadTimeout(url.getParameter(Constants.TIMEOUT_KEY, Constants.DEFAULT_TIMEOUT));
        // setProtocol returns a new Dubbo URL with the http scheme, because java.net.URL has no
        // handler for hessianx. The proxy uses the calling thread's context class loader.
        return (T) hessianProxyFactory.create(serviceType, url.setProtocol("http").toJavaURL(), Thread.currentThread().getContextClassLoader());
    }
}
