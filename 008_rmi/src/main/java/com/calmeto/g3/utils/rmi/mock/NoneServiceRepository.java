/*
 * Service repository that supplies no services: getService returns null whatever its arguments,
 * and delete and update do nothing.
 */
package com.calmeto.g3.utils.rmi.mock;

import com.calmeto.g3.utils.rmi.RemotingProtocol;
import com.calmeto.g3.utils.rmi.ServiceRepository;

public class NoneServiceRepository implements ServiceRepository {
    @Override
    public void deleteService(RemotingProtocol protocol, Class serviceClass) {
    }

    @Override
    public Object getService(String serviceUrl, RemotingProtocol protocol,
                             Class serviceClass, String systemNo) {
        // Callers receive null instead of a proxy, so they must check the result before using it.
        return null;
    }

	@Override
	public void updateService(RemotingProtocol protocol, Class serviceClass,
			String systemNo) {
	}
}
