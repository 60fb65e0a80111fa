package com.calmeto.g3.utils.common.httpclient;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;

/**
 * HTTP client contract with headers and cookies kept across calls. Each request either returns the
 * response body as a string or passes the body stream to an HttpResponseCallBack. Parameters come
 * as a map with an explicit content type, or as one prepared string. All request forms declare
 * HttpException and IOException, so callers must handle transport failures.
 */
public interface HttpClientWrapper {

    /**
     * 添加http请求头
     * 
     * @param header
     */
    public void addHttpHeader(Map<String, String> header);

    /**
     * 清除cookie
     */
    public void clearCookie();

    /**
     * 添加cookie
     * 
     * @param cookies
     */
    public void addCookies(Cookie[] cookies);

    /**
     * 添加cookie
     * 
     * @param cookie
     */
    public void addCookie(Cookie cookie);

    /**
     * 发送请求并返回响应内容
     * 
     * @param methodType
     * @param url
     * @param param
     * @param contentType
     * @return
     */
    String doRequest(MethodType methodType, String url, Map<String, String> param, String contentType)
                                                                                                               throws HttpException,
                                                                                                               IOException;

    /**
     * 发送请求并返回响应内容
     * 
     * @param methodType
     * @param url
     * @param param
     * @return
     */
    String doRequest(MethodType methodType, String url, String param) throws HttpException,
                                                                             IOException;

    /**
     * 发送请求，响应交由callBack处理
     * 
     * @param callBack
     * @param methodType
     * @param url
     * @param params
     * @param contentType
     */
    void doRequest(HttpResponseCallBack callBack, MethodType methodType, String url,
                   Map<String, String> params,
                   String contentType) throws HttpException, IOException;

    /**
     * 发送请求，响应交由callBack处理
     * 
     * @param callBack
     * @param methodType
     * @param url
     * @param param
     */
    void doRequest(HttpResponseCallBack callBack, MethodType methodType, String url, String param)
                                                                                                               throws HttpException,
                                                                                                               IOException;

}
