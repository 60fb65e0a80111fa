package com.calmeto.g3.utils.rmi;

/**
 * Looks up, removes or refreshes remote service proxies by protocol and interface.
 */
public interface ServiceRepository {
	
	public Object getService(String systemNo, RemotingProtocol rp, Class serviceInterface, String serviceGroup);
	
	public void deleteService(RemotingProtocol rp, Class serviceInterface);
	
	public void updateService(RemotingProtocol rp, Class serviceInterface, String systemNo);
	
}
