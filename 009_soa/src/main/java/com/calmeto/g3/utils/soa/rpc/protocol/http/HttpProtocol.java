package com.calmeto.g3.utils.soa.rpc.protocol.http;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcException;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

/**
 * The "httpx" protocol: Dubbo's HTTP invoker protocol, served through the application's own servlet
 * container.
 */
public class HttpProtocol extends com.alibaba.dubbo.rpc.protocol.http.HttpProtocol {

    /**
     * Uses the application's server port, or 80 when it cannot be read.
     */
    @Override
    public int getDefaultPort() {
        try {
            return ApplicationContextHelper.getServerPort();
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return DEFAULT_PORT;
    }

    /**
     * The invoker client opens the service URL itself, so it must carry the plain "http" scheme.
     */
    @Override
    protected <T> T doRefer(Class<T> serviceType, URL url) throws RpcException {
        return super.doRefer(serviceType, url.setProtocol("http"));
    }
}
