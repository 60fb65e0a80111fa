/*
 * Runs JmxClient calls against this JVM's platform MBean server and reports every failure as
 * RuntimeException. Operation calls are handed to RemoteJmxClient through an anonymous provider
 * that returns the local server. Signature lookup and argument matching therefore follow the same
 * rules as for a remote server.
 */
package com.calmeto.g3.utils.management.client;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class LocalJmxClient implements JmxClient {

    private static final Logger logger = Logger.getLogger(LocalJmxClient.class);
    private MBeanServer mbServer;

    public LocalJmxClient() {
	System.out.println("===path===" + Thread.currentThread().getContextClassLoader().getResource(""));

	try {
	    // If access is denied, mbServer stays null. Later attribute and query calls then fail with
	    // a NullPointerException wrapped in RuntimeException, and invokeOperation fails in
	    // RemoteJmxClient's connected check.
	    mbServer = ManagementFactory.getPlatformMBeanServer();
	} catch (SecurityException ex) {
	    logger.warn("无权获取平台JMX Server", ex);
	}
    }

    @Override
    public Object getAttribute(ObjectName name, String attributeName) {
	try {
	    return mbServer.getAttribute(name, attributeName);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    @Override
    public Object getAttribute(String objectName, String attributeName) {
	try {
	    return mbServer.getAttribute(new ObjectName(objectName), attributeName);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    @Override
    public Set<ObjectName> queryObjectNames(ObjectName nameExpress) {

	try {
	    // A null query selects every MBean whose name matches the pattern.
	    return mbServer.queryNames(nameExpress, null);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    @Override
    public Set<ObjectName> queryObjectNames(String nameExpress) {
	try {
	    return mbServer.queryNames(new ObjectName(nameExpress), null);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    @Override
    public Object invokeOperation(String oname, String operName, Object... params) throws RuntimeException {
	// The signature comes from the MBean's own operations, as for a remote server.
	return new RemoteJmxClient(new ServerConnectionProvider() {
	    public MBeanServerConnection getConnection() {
		return mbServer;
	    }
	}).invokeOperation(oname, operName, params);
    }
}
