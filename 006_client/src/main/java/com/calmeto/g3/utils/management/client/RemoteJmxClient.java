/*
 * Implements JmxClient over one MBeanServerConnection taken from a ServerConnectionProvider when
 * the client is built, optionally with a bounded wait on a daemon thread. Calls check that a
 * connection exists and wrap JMX failures in RuntimeException. To invoke an operation, the client
 * reads the MBean's operation info and builds the signature itself, matching by name and argument
 * count. A string overload converts each text argument to the matched parameter type.
 */
package com.calmeto.g3.utils.management.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class RemoteJmxClient implements JmxClient {

    /**
     * Set once in a constructor; checkServerConnected rejects calls when the provider returned
     * null.
     */
    private MBeanServerConnection mbeanConn;

    /**
     * Connects at once, so a bad URL or unreachable server fails here rather than on first use.
     */
    public RemoteJmxClient(String serviceUrl) {
        ServerConnectionProvider serverConnectionProvider = new RmiServerConnectionProvider(serviceUrl);

        this.mbeanConn = serverConnectionProvider.getConnection();
    }

    public RemoteJmxClient(String serviceUrl, String userName, String passwd) {

        ServerConnectionProvider serverConnectionProvider = new RmiServerConnectionProvider(serviceUrl,
                userName, passwd);

        this.mbeanConn = serverConnectionProvider.getConnection();
    }

    public RemoteJmxClient(ServerConnectionProvider serverConnectionProvider) {

        this.mbeanConn = serverConnectionProvider.getConnection();
    }

    /**
     * A timeout (SocketTimeoutException), interruption (InterruptedIOException) or connect failure
     * all leave this constructor inside a RuntimeException.
     */
    public RemoteJmxClient(ServerConnectionProvider serverConnectionProvider, long connectTimeout, TimeUnit unit) {

        try {
            this.mbeanConn = connectWithTimeout(serverConnectionProvider, connectTimeout, unit);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object getAttribute(ObjectName name, String attributeName) throws RuntimeException {
        checkServerConnected();
        try {
            return mbeanConn.getAttribute(name, attributeName);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object getAttribute(String objectName, String attributeName) throws RuntimeException {
        checkServerConnected();
        try {
            return mbeanConn.getAttribute(new ObjectName(objectName), attributeName);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Set<ObjectName> queryObjectNames(ObjectName nameExpress) {
        checkServerConnected();
        try {
            return mbeanConn.queryNames(nameExpress, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Set<ObjectName> queryObjectNames(String nameExpress) {
        checkServerConnected();
        try {
            return mbeanConn.queryNames(new ObjectName(nameExpress), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setAttribute(ObjectName name, String attrName, Object value) throws RuntimeException {
        checkServerConnected();

        Attribute attribute = new Attribute(attrName, value);

        try {
            mbeanConn.setAttribute(name, attribute);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Object invokeOperation(String oname, String operName, Object... params) throws RuntimeException {

        ObjectName objectName = null;
        try {
            // A malformed name fails here, before any server round trip.
            objectName = new ObjectName(oname);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String[] paramTypes = lookupParamTypes(objectName, operName, params);

        return invokeOperation(objectName, operName, paramTypes, params);
    }

    public Object invokeOperation(ObjectName objectName, String operName, Object... params) throws RuntimeException {

        String[] paramTypes = lookupParamTypes(objectName, operName, params);

        return invokeOperation(objectName, operName, paramTypes, params);
    }

    /**
     * Java picks this overload over the Object one whenever every extra argument is a String,
     * including when there are none. Example: for an operation setSize(int) called with "42", the
     * runtime type java.lang.String differs from int, so the single name-and-arity candidate int
     * is used and toObject turns "42" into Integer 42.
     */
    public Object invokeOperation(ObjectName name, String operName, String... paramStrings) throws RuntimeException {
        String[] paramTypes = lookupParamTypes(name, operName, paramStrings);
        Object[] paramObjs;
        if (paramStrings.length == 0) {
            paramObjs = null;
        } else {
            paramObjs = new Object[paramStrings.length];
        }

        for (int i = 0; i < paramStrings.length; i++) {
            paramObjs[i] = toObject(paramStrings[i], paramTypes[i]);
        }
        return invokeOperation(name, operName, paramTypes, paramObjs);
    }

    /**
     * paramTypes must line up one to one with params. An empty argument array is turned into null,
     * the same form the string overload passes when there are no arguments.
     */
    public Object invokeOperation(ObjectName objectName, String operName, String[] paramTypes, Object[] params)
            throws RuntimeException {

        if (params != null && params.length == 0) {
            params = null;
        }

        try {
            return mbeanConn.invoke(objectName, operName, params, paramTypes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the operation list from the server on every call. A null params array or a null
     * element fails with NullPointerException when its runtime class is read.
     */
    private String[] lookupParamTypes(ObjectName objectName, String operName, Object[] params) throws RuntimeException {
        checkServerConnected();

        MBeanOperationInfo[] operations;

        try {
            operations = mbeanConn.getMBeanInfo(objectName).getOperations();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String[] paramTypes = new String[params.length];

        // Runtime types are wrapper class names, so an Integer argument gives java.lang.Integer.
        // That never equals a primitive int signature, so primitive operations are reached only
        // through the single-candidate rule.
        for (int i = 0; i < params.length; i++)
            paramTypes[i] = params[i].getClass().getName();

        // an exact signature match wins; otherwise the only operation with matching name and arity is used
        String[] candidate = null;
        int nameMatchedCount = 0;

        for (MBeanOperationInfo info : operations) {
            if (info.getName().equals(operName)) {
                MBeanParameterInfo[] mbeanParams = info.getSignature();
                if (params.length == mbeanParams.length) {
                    String[] signatureTypes = new String[mbeanParams.length];
                    for (int i = 0; i < params.length; i++) {
                        signatureTypes[i] = mbeanParams[i].getType();
                    }
                    if (Arrays.equals(paramTypes, signatureTypes)) {
                        return signatureTypes;
                    }
                    candidate = signatureTypes;
                    nameMatchedCount++;
                }
            }
        }

        // Reached when no operation has this name with this many parameters.
        if (candidate == null)
            throw new IllegalArgumentException(objectName + "找不到指定的操作:'" + operName + "'");
        // Example: set(int) and set(long) called with an Integer give two candidates and no exact
        // match, so the call is rejected.
        if (nameMatchedCount > 1)
            throw new IllegalArgumentException(objectName + "找不到指定参数的操作:'" + operName + "'");

        return candidate;
    }

    /**
     * Any text but "true" (case ignored) becomes false. A char takes the first character, or 0
     * when the text is empty. Bad numbers throw NumberFormatException, which is an
     * IllegalArgumentException.
     */
    private Object toObject(String string, String typeString) throws IllegalArgumentException {
        if (typeString.equals("boolean") || typeString.equals("java.lang.Boolean"))
            return Boolean.parseBoolean(string);
        if (typeString.equals("char") || typeString.equals("java.lang.Character")) {
            if (string.length() == 0)
                return (char) 0;
            else
                return string.toCharArray()[0];
        }
        if (typeString.equals("byte") || typeString.equals("java.lang.Byte"))
            return Byte.parseByte(string);
        if (typeString.equals("short") || typeString.equals("java.lang.Short"))
            return Short.parseShort(string);
        if (typeString.equals("int") || typeString.equals("java.lang.Integer"))
            return Integer.parseInt(string);
        if (typeString.equals("long") || typeString.equals("java.lang.Long"))
            return Long.parseLong(string);
        if (typeString.equals("java.lang.String")) {
            return string;
        }
        if (typeString.equals("float") || typeString.equals("java.lang.Float"))
            return Float.parseFloat(string);
        if (typeString.equals("double") || typeString.equals("java.lang.Double"))
            return Double.parseDouble(string);

        // Other types need a public constructor taking one String; any failure, including one
        // thrown by that constructor, becomes IllegalArgumentException naming only the type.
        Constructor<?> constr = getConstructor(typeString);
        try {
            return constr.newInstance(string);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not get new instance using string constructor for type "
                    + typeString);
        }
    }

    private <C> Constructor<C> getConstructor(String typeString) throws IllegalArgumentException {
        Class<C> clazz;
        try {
            clazz = (Class<C>) Class.forName(typeString);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown class for type " + typeString);
        }
        try {
            return clazz.getConstructor(String.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not find constructor with single String argument for " + clazz);
        }
    }

    private void checkServerConnected() {
        if (mbeanConn == null)
            throw new IllegalArgumentException("JmxClient is not connected");
    }

    /**
     * A single daemon worker runs getConnection and puts the connection, or whatever it threw,
     * into a one-slot mailbox. shutdown does not interrupt a connect that is still running.
     */
    private static MBeanServerConnection connectWithTimeout(final ServerConnectionProvider serverConnectionProvider,
            long timeout, TimeUnit unit) throws IOException {
        final BlockingQueue<Object> mailbox = new ArrayBlockingQueue<Object>(1);
        ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreadFactory);
        executor.submit(new Runnable() {
            public void run() {
                try {
                    MBeanServerConnection connection = serverConnectionProvider.getConnection();
                    mailbox.offer(connection);
                } catch (Throwable t) {
                    mailbox.offer(t);
                }
            }
        });
        Object result;
        try {
            result = mailbox.poll(timeout, unit);
            // on timeout, fill the mailbox so a late result is dropped; if that fails, a result just arrived
            if (result == null) {
                if (!mailbox.offer(""))
                    result = mailbox.take();
            }
        } catch (InterruptedException e) {
            // Interruption while waiting becomes InterruptedIOException, with the original kept as
            // its cause.
            throw initCause(new InterruptedIOException(e.getMessage()), e);
        } finally {
            executor.shutdown();
        }

        // result stays null only after a timeout whose filler was accepted.
        if (result == null)
            throw new SocketTimeoutException("Connect timed out. ");
        if (result instanceof MBeanServerConnection) {
            return (MBeanServerConnection) result;
        }
        // IOException, RuntimeException and Error pass through unchanged, and other throwables
        // become IOException. RmiServerConnectionProvider already wraps its IOExceptions, so its
        // failures arrive here as RuntimeException.
        try {
            throw (Throwable) result;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e.toString(), e);
        }
    }

    private static <T extends Throwable> T initCause(T wrapper, Throwable wrapped) {
        wrapper.initCause(wrapped);
        return wrapper;
    }

    /**
     * Daemon threads keep a connect that is still hanging after a timeout from holding the JVM
     * open.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    }

    private final static ThreadFactory daemonThreadFactory = new DaemonThreadFactory();
}
