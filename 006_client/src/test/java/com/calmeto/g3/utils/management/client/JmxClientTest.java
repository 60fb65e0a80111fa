/*
 * Tests the JMX clients against the platform MBean server. startConnectorServer runs once: it
 * starts an RMI registry and a connector server, both on loopback and on a free port, then
 * registers a Counter under NAME through the management Registry. The remote tests connect through
 * that port or URL, while the local test reads the same server in-process. Counter's total is
 * shared by all tests and their order is not fixed, so each test reads Total first and checks only
 * the change. stopConnectorServer stops the connector and unexports the registry.
 */
package com.calmeto.g3.utils.management.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;
import com.calmeto.g3.utils.management.core.annotation.ManagedOperation;
import com.calmeto.g3.utils.management.core.annotation.Param;

public class JmxClientTest {

    private static final String NAME = "com.calmeto.3g.test:type=Test,name=JmxClientTest";

    /**
     * The object name the cachable-provider test reads CacheSize from and calls remove on.
     */
    private static final String CACHE_NAME = "com.calmeto.3g.management:type=YeepayMonitor,name=CachableRmiConnectionProvider";

    private static String port;
    private static String serviceUrl;
    private static Registry rmiRegistry;
    private static JMXConnectorServer connectorServer;

    @ManagedBean(name = NAME)
    public static class Counter {
        private long total;

        @ManagedAttribute
        public long getTotal() {
            return total;
        }

        @ManagedOperation
        public long add(@Param("amount") int amount, @Param("note") String note) {
            // Adds the amount times the note's length: add(3, "ab") adds 6 and add(5, "via-local")
            // adds 45.
            total += amount * note.length();
            return total;
        }
    }

    @BeforeClass
    public static void startConnectorServer() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }
        };
        // Port 0 lets the system pick a free port. The probe is closed at once so that the
        // registry can bind that port.
        ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = String.valueOf(probe.getLocalPort());
        probe.close();
        rmiRegistry = LocateRegistry.createRegistry(Integer.parseInt(port), null, loopback);
        serviceUrl = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
        Map<String, Object> env = new HashMap<String, Object>();
        // The connector's own RMI objects also listen only on loopback.
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), env,
                ManagementFactory.getPlatformMBeanServer());
        connectorServer.start();
        // register(true) replaces any MBean already registered under NAME in this JVM.
        new com.calmeto.g3.utils.management.core.Registry(new Counter()).register(true);
    }

    @AfterClass
    public static void stopConnectorServer() throws Exception {
        connectorServer.stop();
        UnicastRemoteObject.unexportObject(rmiRegistry, true);
    }

    @Test
    public void remoteClientReadsQueriesAndInvokesWithStrings() throws Exception {
        RemoteJmxClient client = new RemoteJmxClient(new RmiServerConnectionProvider("127.0.0.1", port));
        ObjectName name = new ObjectName(NAME);

        assertTrue(client.queryObjectNames("com.calmeto.3g.test:type=Test,*").contains(name));
        long before = (Long) client.getAttribute(NAME, "Total");
        // Arguments go over as strings, "3" for the int amount, and 3 * "ab".length() = 6.
        assertEquals(before + 6L, client.invokeOperation(name, "add", "3", "ab"));
        assertEquals(before + 6L, client.getAttribute(name, "Total"));
    }

    @Test
    public void cachableProviderSharesConnectionAndIsManaged() throws Exception {
        CachableRmiConnectionProvider provider = new CachableRmiConnectionProvider(serviceUrl);
        RemoteJmxClient client = new RemoteJmxClient(provider);
        // Identity comparison: the cached provider must return the very same connection object
        // both times.
        assertTrue(provider.getConnection() == provider.getConnection());

        // The cache is expected to hold the one connection for serviceUrl. Removing that URL
        // brings the size to 0.
        assertEquals(1, client.getAttribute(CACHE_NAME, "CacheSize"));
        client.invokeOperation(CACHE_NAME, "remove", serviceUrl);
        assertEquals(0, client.getAttribute(CACHE_NAME, "CacheSize"));
    }

    @Test
    public void localClientReadsAndInvokesPlatformMBeanWithoutClassPathRoot() throws Exception {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // A context class loader with no URLs and no parent, restored in the finally block, checks
        // that LocalJmxClient can be built without the usual class path.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
        LocalJmxClient client;
        try {
            client = new LocalJmxClient();
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
        assertEquals(ManagementFactory.getRuntimeMXBean().getName(), client.getAttribute("java.lang:type=Runtime", "Name"));
        assertTrue(client.queryObjectNames("java.lang:type=Runtime").contains(new ObjectName("java.lang:type=Runtime")));

        long before = (Long) client.getAttribute(NAME, "Total");
        // The local client takes the int 5 as it is. "via-local" has 9 characters, so 5 * 9 = 45
        // is added.
        assertEquals(before + 45L, client.invokeOperation(NAME, "add", 5, "via-local"));
        assertEquals(before + 45L, client.getAttribute(NAME, "Total"));
    }
}
