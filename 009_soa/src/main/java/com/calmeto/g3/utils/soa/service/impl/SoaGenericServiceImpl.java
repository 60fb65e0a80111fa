/*
 * Calls a remote method by sending its JSON parameters in an HTTP POST and reading the reply as a
 * ResponseMessage. invoke builds the target address from the stored URL and the method node name,
 * then doJson sends the request through the shared pooled client. A non-200 status yields null
 * after the body is drained, and any exception is logged and turned into an ERROR ResponseMessage.
 * Callers must therefore handle three outcomes: a parsed message, null, or an error message.
 */
package com.calmeto.g3.utils.soa.service.impl;

import com.alibaba.dubbo.common.URL;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calmeto.g3.utils.common.json.JSONObject;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dto.ResponseMessage;
import com.calmeto.g3.utils.soa.service.SoaGenericService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpStatus;

public class SoaGenericServiceImpl implements SoaGenericService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoaGenericServiceImpl.class);

    private URL url;

    /**
     * One client is shared by every call made through this instance; its pooled connection manager
     * serves concurrent calls.
     */
    private HttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());

    private ObjectMapper objectMapper = new ObjectMapper();

    public SoaGenericServiceImpl(URL url) {
        this.url = url;
    }

    @Override
    public ResponseMessage invoke(String methodNodeName, JSONObject paramMap) {
        String targetUrl = "http://" + url.getAddress() + url.getAbsolutePath() + "/" + methodNodeName;
        return doJson(targetUrl, paramMap);
    }

    private ResponseMessage doJson(String url, JSONObject paramMap) {
        HttpPost post = new HttpPost(url);

        try {
            String jsonParamStr = paramMap.toString();
            StringEntity entity = new StringEntity(jsonParamStr, "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);

            HttpResponse response = client.execute(post);
            // The body is consumed before returning null so that the pooled connection is released
            // for reuse.
            if (response.getStatusLine().getStatusCode() != HttpStatus.OK.value()) {
                EntityUtils.consume(response.getEntity());
                return null;
            }

            HttpEntity responseEntity = response.getEntity();
            return objectMapper.readValue(responseEntity.getContent(), ResponseMessage.class);
        } catch (Exception e) {
            LOGGER.warn("request error", e);
            // Reached on a null paramMap, on connection failures and on JSON mapping errors; the
            // exception travels inside the returned message.
            return new ResponseMessage(ResponseMessage.Status.ERROR, e, null);
        }
    }


    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }
}
