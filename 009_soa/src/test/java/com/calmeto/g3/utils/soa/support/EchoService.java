package com.calmeto.g3.utils.soa.support;

/**
 * Exported over "hessianx": answers the thread UID the provider thread was started with.
 */
public interface EchoService {

    String threadUid();
}
