/*
 * Supplies an MBeanServerConnection on demand, new or cached depending on the implementation.
 */
package com.calmeto.g3.utils.management.client;

import javax.management.MBeanServerConnection;

public interface ServerConnectionProvider {

    public MBeanServerConnection getConnection();
}
