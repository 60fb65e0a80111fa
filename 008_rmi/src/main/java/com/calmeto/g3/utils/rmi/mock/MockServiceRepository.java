/*
 * Serves every requested service as a JDK proxy whose calls are answered by MockInvocationHandler
 * from the mock config; URL, protocol and system number are ignored, and delete and update do
 * nothing.
 */
package com.calmeto.g3.utils.rmi.mock;

import com.calmeto.g3.utils.rmi.RemotingProtocol;
import com.calmeto.g3.utils.rmi.ServiceRepository;

import java.lang.reflect.Proxy;

public class MockServiceRepository implements ServiceRepository {
    /**
     * The config is loaded once per repository and shared by all proxies it creates.
     */
    private MockProxyConfig config = MockProxyConfig.loadConfig();

    @Override
    public void deleteService(RemotingProtocol protocol, Class serviceClass) {
    }

    @Override
    public Object getService(String serviceUrl, RemotingProtocol protocol,
                             Class serviceClass, String systemNo) {
        // A new proxy is built on every call, using the current thread's context class loader.
        return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{serviceClass},
                new MockInvocationHandler(config, serviceClass));
    }

	@Override
	public void updateService(RemotingProtocol protocol, Class serviceClass,
			String systemNo) {
	}

}
