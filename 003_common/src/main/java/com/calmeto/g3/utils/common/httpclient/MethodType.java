/*
 * HTTP methods a caller can choose when sending a request.
 */
package com.calmeto.g3.utils.common.httpclient;

public enum MethodType {
    GET,
    POST,
    DELETE,
    PUT,
    TRACE,
    OPTION
}
