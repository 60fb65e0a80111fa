/*
 * Caches JMX connections in one static map keyed by service URL and shared by every instance, so
 * providers for the same URL reuse the first connection opened. A static initializer registers an
 * instance with Registry. That exposes clearing, removing and counting entries at runtime, and
 * after an entry is removed the next getConnection for its URL connects again.
 */
package com.calmeto.g3.utils.management.client;

import com.calmeto.g3.utils.management.core.Registry;
import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;
import com.calmeto.g3.utils.management.core.annotation.ManagedOperation;
import com.calmeto.g3.utils.management.core.annotation.Param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;


@ManagedBean(name = "com.calmeto.3g.management:type=YeepayMonitor,name=CachableRmiConnectionProvider")
public class CachableRmiConnectionProvider extends RmiServerConnectionProvider {

    /**
     * Key is the exact service URL string from the parent provider; value is the connection opened
     * for it.
     */
    private static final Map<String, MBeanServerConnection> caches = new ConcurrentHashMap<String, MBeanServerConnection>();

    static {
	try {
	    // The registered instance comes from the no-argument constructor and has no service URL; a
	    // registration failure is only printed, so class loading still completes.
	    new Registry(new CachableRmiConnectionProvider()).register();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public CachableRmiConnectionProvider() {
    }

    public CachableRmiConnectionProvider(String remoteIP, String remotePort) {
	super(remoteIP, remotePort);
    }

    public CachableRmiConnectionProvider(String remoteIP, String remotePort, String userName, String passwd) {
	super(remoteIP, remotePort, userName, passwd);
    }

    public CachableRmiConnectionProvider(String serviceURL) {
	super(serviceURL);
    }

    public CachableRmiConnectionProvider(String serviceURL, String userName, String passwd) {
	super(serviceURL, userName, passwd);
    }

    @Override
    public MBeanServerConnection getConnection() {
	// A null service URL fails on the next line with NullPointerException, since ConcurrentHashMap
	// rejects null keys, before the parent's own null check is reached.
	String key = super.getServiceURL();
	if (caches.containsKey(key)) {
	    return caches.get(key);
	} else {
	    MBeanServerConnection connection = super.getConnection();
	    caches.put(key, connection);
	    return connection;
	}
    }

    @ManagedOperation
    public void clear() {
	caches.clear();
    }

    @ManagedOperation
    public void remove(@Param("cacheKey") String key) {
	caches.remove(key);
    }

    @ManagedAttribute
    public int getCacheSize() {
	return caches.size();
    }

}
