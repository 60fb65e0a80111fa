/*
 * Contract for getting, deleting and updating remote service proxies, keyed by remoting protocol
 * and service interface, with a system number for lookup and update.
 */
package com.calmeto.g3.utils.rmi;

public interface ServiceRepository {
	
	public Object getService(String serviceUrl, RemotingProtocol protocol, Class serviceInterface, String systemNo);
	
	public void deleteService(RemotingProtocol protocol, Class serviceInterface);
	
	public void updateService(RemotingProtocol protocol, Class serviceInterface, String systemNo);
	
}
