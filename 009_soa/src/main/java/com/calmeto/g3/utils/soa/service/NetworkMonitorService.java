/*
 * Declares one callback taking a service name and a map of named boolean flags.
 */
package com.calmeto.g3.utils.soa.service;

import java.util.Map;

public interface NetworkMonitorService {

    void collect(String serviceName,Map<String,Boolean> monitor);
}
