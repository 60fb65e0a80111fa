/*
 * Exports one service instance over HTTP invoker. The instance is wrapped in a JDK proxy of the
 * given interface backed by RemoteProxyHandler, set on an HttpInvokerServiceExporterWrapper so
 * requests get a thread context, and the initialised exporter is registered as a singleton named
 * by the service name.
 */
package com.calmeto.g3.utils.rmi.httpinvoker;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.rmi.RemoteProxyHandler;
import com.calmeto.g3.utils.rmi.ServicePackageExporter;

import java.lang.reflect.Proxy;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

public class HttpInvokerServicePackageExporter extends ServicePackageExporter {

    private static Logger LOGGER = LoggerFactory.getLogger(HttpInvokerServicePackageExporter.class);
	
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void doExportServices(String serviceName, Class clz, Object serviceInstance) {
        LOGGER.info("export service:" + serviceName + ", implements:" + serviceInstance.getClass());
        HttpInvokerServiceExporter serviceExporter = new HttpInvokerServiceExporterWrapper();		
    	// Only methods of clz are reachable through the proxy, and each call passes through
    	// RemoteProxyHandler before reaching serviceInstance.
    	serviceExporter.setService(Proxy.newProxyInstance(clz.getClassLoader(), 
    			new Class[]{clz}, new RemoteProxyHandler(serviceInstance)));
    	serviceExporter.setServiceInterface(clz);
    	// This must come before registerSingleton, which stores the object as is without running
    	// init callbacks.
    	serviceExporter.afterPropertiesSet();
    	beanFactory.registerSingleton(serviceName, serviceExporter);
    }
}
