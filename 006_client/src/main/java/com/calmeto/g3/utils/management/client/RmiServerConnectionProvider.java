/*
 * Opens a JMX connection through JMXConnectorFactory to a service URL given whole or built from
 * host and port in the RMI registry form ending in /jmxrmi. Credentials are sent only when both
 * user name and password are set. Each getConnection call opens a new connector, and the setters
 * let the URL and credentials change between calls.
 */
package com.calmeto.g3.utils.management.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class RmiServerConnectionProvider implements ServerConnectionProvider {

    private String serviceURL;

    private String userName;

    private String passwd;

    public RmiServerConnectionProvider() {

    }

    public RmiServerConnectionProvider(String remoteIP, String remotePort) {
        this.serviceURL = "service:jmx:rmi:///jndi/rmi://" + remoteIP + ":" + remotePort + "/jmxrmi";
    }

    public RmiServerConnectionProvider(String remoteIP, String remotePort, String userName, String passwd) {
        this.serviceURL = "service:jmx:rmi:///jndi/rmi://" + remoteIP + ":" + remotePort + "/jmxrmi";
        this.userName = userName;
        this.passwd = passwd;
    }

    public RmiServerConnectionProvider(String serviceURL) {

        this.serviceURL = serviceURL;
    }

    public RmiServerConnectionProvider(String serviceURL, String userName, String passwd) {

        this.serviceURL = serviceURL;
        this.userName = userName;
        this.passwd = passwd;
    }

    @Override
    public MBeanServerConnection getConnection() {
        // The no-argument constructor leaves the URL null until setServiceURL is called.
        if (serviceURL == null)
            throw new RuntimeException("JMX serviceURL是必须的!");

        JMXConnector jmxc = null;
        try {
            JMXServiceURL url = new JMXServiceURL(serviceURL);

            // If either value is null, no environment is passed, so no credentials are sent.
            if (userName == null || passwd == null) {
                jmxc = JMXConnectorFactory.connect(url, null);
            } else {

                // Credentials go as a two-element String array under JMXConnector.CREDENTIALS, the
                // form the standard JMX authenticator reads.
                String[] creds = { userName, passwd };
                Map<String, Object> env = new HashMap<String, Object>();
                env.put(JMXConnector.CREDENTIALS, creds);
                jmxc = JMXConnectorFactory.connect(url, env);
            }

            // Only the connection is returned; the connector itself is not kept.
            return jmxc.getMBeanServerConnection();

        } catch (MalformedURLException e) {

            throw new RuntimeException(e);
        } catch (IOException e) {

            throw new RuntimeException(e);
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

}
