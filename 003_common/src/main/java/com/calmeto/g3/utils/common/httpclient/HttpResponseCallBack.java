/*
 * Callback that receives the raw response stream of an HTTP request.
 */
package com.calmeto.g3.utils.common.httpclient;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponseCallBack {

    void processResponse(InputStream input) throws IOException;
}
