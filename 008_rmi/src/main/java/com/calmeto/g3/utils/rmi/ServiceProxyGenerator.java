/*
 * Contract for building a client-side proxy for a service interface at a given URL, tagged with a
 * system number.
 */
package com.calmeto.g3.utils.rmi;

public interface ServiceProxyGenerator {

	public Object createService(Class serviceInterface, String serviceUrl, String systemNo);
		
}
