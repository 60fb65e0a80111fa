package com.calmeto.g3.utils.soa.support;

/**
 * Exported over "httpx".
 */
public interface PingService {

    String ping(String text);
}
