/*
 * Sends HTTP requests through commons-httpclient 3 and returns the response body, either as a
 * String or as a stream passed to a callback. Each doRequest builds a method object in
 * createMethod, applies the stored headers, places the parameters by method type, then runs it in
 * one of the execute methods. Headers and cookies are kept per instance and sent with every later
 * request. The connection is released after each request, on success or failure.
 */
package com.calmeto.g3.utils.common;

import com.calmeto.g3.utils.common.httpclient.HttpClientWrapper;
import com.calmeto.g3.utils.common.httpclient.HttpResponseCallBack;
import com.calmeto.g3.utils.common.httpclient.MethodType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.TraceMethod;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * HttpClientWrapper on commons-httpclient 3. One instance keeps its headers and cookies across
 * requests. Parameters go into the query string for GET, DELETE, TRACE and OPTION, and into the
 * request body (UTF-8) for POST and PUT, form-encoded unless another content type is given.
 */
public class HttpClientUtil implements HttpClientWrapper {

    /**
     * Used both to form-encode map parameters and as the charset of the request body.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Body content type for POST and PUT when none is given; the String-parameter overloads always
     * pass null, so they always use it.
     */
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * The client's HttpState keeps cookies from addCookie and addCookies and any that responses
     * set, until clearCookie is called.
     */
    private final HttpClient httpClient = new HttpClient();

    /**
     * Sent with every request in insertion order; a repeated name keeps its first position but
     * takes the new value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    @Override
    public void addHttpHeader(Map<String, String> header) {
        // Headers accumulate and are never removed; a null map makes putAll throw a
        // NullPointerException.
        headers.putAll(header);
    }

    @Override
    public void clearCookie() {
        httpClient.getState().clearCookies();
    }

    @Override
    public void addCookies(Cookie[] cookies) {
        httpClient.getState().addCookies(cookies);
    }

    @Override
    public void addCookie(Cookie cookie) {
        httpClient.getState().addCookie(cookie);
    }

    @Override
    public String doRequest(MethodType methodType, String url, Map<String, String> param, String contentType)
                                                                                                               throws HttpException,
                                                                                                               IOException {
        // The map is form-encoded first, for example {a=1, b=x y} becomes "a=1&b=x+y", and
        // createMethod then puts it in the query string or the body.
        return execute(createMethod(methodType, url, encode(param), contentType));
    }

    @Override
    public String doRequest(MethodType methodType, String url, String param) throws HttpException, IOException {
        // The String parameter is used exactly as given, without encoding, so the caller must
        // already have encoded it.
        return execute(createMethod(methodType, url, param, null));
    }

    @Override
    public void doRequest(HttpResponseCallBack callBack, MethodType methodType, String url, Map<String, String> params,
                          String contentType) throws HttpException, IOException {
        execute(createMethod(methodType, url, encode(params), contentType), callBack);
    }

    @Override
    public void doRequest(HttpResponseCallBack callBack, MethodType methodType, String url, String param)
                                                                                                               throws HttpException,
                                                                                                               IOException {
        execute(createMethod(methodType, url, param, null), callBack);
    }

    private String encode(Map<String, String> params) {
        // A null or empty map gives null, so createMethod sets neither a query string nor a body.
        if (params == null || params.isEmpty()) {
            return null;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new NameValuePair(entry.getKey(), entry.getValue()));
        }
        // Pairs are joined with & in the map's iteration order.
        return EncodingUtil.formUrlEncode(pairs.toArray(new NameValuePair[pairs.size()]), CHARSET);
    }

    private HttpMethod createMethod(MethodType methodType, String url, String param, String contentType) throws IOException {
        HttpMethodBase method;
        // GET, and any type not listed here, falls through to a GetMethod.
        switch (methodType) {
            case POST:
                method = new PostMethod(url);
                break;
            case PUT:
                method = new PutMethod(url);
                break;
            case DELETE:
                method = new DeleteMethod(url);
                break;
            case TRACE:
                method = new TraceMethod(url);
                break;
            case OPTION:
                method = new OptionsMethod(url);
                break;
            default:
                method = new GetMethod(url);
        }
        // setRequestHeader replaces any header of the same name already on this method.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            method.setRequestHeader(header.getKey(), header.getValue());
        }
        if (param != null) {
            // Only PostMethod and PutMethod enclose an entity, so those two take the parameters as
            // the body.
            if (method instanceof EntityEnclosingMethod) {
                ((EntityEnclosingMethod) method).setRequestEntity(new StringRequestEntity(param,
                        contentType == null ? FORM_CONTENT_TYPE : contentType, CHARSET));
            } else {
                // The parameters replace the query part that the method took from the URL.
                method.setQueryString(param);
            }
        }
        return method;
    }

    private String execute(HttpMethod method) throws IOException {
        try {
            // The status code returned here is not checked, so the body is returned whatever the
            // status.
            httpClient.executeMethod(method);
            // The body is read fully before the finally block runs, because it can no longer be
            // read once the connection is released.
            return method.getResponseBodyAsString();
        } finally {
            method.releaseConnection();
        }
    }

    private void execute(HttpMethod method, HttpResponseCallBack callBack) throws IOException {
        try {
            httpClient.executeMethod(method);
            // The callback must finish reading the stream inside processResponse, because the
            // stream ends once releaseConnection runs in the finally block.
            callBack.processResponse(method.getResponseBodyAsStream());
        } finally {
            method.releaseConnection();
        }
    }
}
