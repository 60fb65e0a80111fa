/*
 * Wraps each HTTP request so its parameters are decoded with a charset from the filter config, or,
 * when useClientEncoding is on, with a charset named by a request parameter. init reads the
 * settings and must succeed before doFilter runs. doFilter builds an EncodingServletRequestWrapper
 * for each request and passes it down the chain. If that charset is unsupported, the error is
 * logged and the unwrapped request goes on instead, so the request still reaches the chain.
 */
package com.calmeto.g3.utils.web.encoding;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * 中文处理过滤器。
 * <p/>
 * 本过滤器可配置两种处理，<br/>
 * <ul>
 * <li>encoding，应用统一使用的字符集，必须配置此项<br/>
 * </li>
 * <li>useClientEncoding，是否处理客户端编码，<br/>
 * 开启后按请求参数encodingParam（默认为encoding）指定的字符集解码请求参数<br/>
 * </li>
 * </ul>
 */
public class EncodingFilter implements Filter {
    private static Logger logger = LoggerFactory
            .getLogger(EncodingFilter.class);

    private String encoding;

    /**
     * Name of the request parameter that carries the client's charset; set only when
     * useClientEncoding is true, otherwise left null.
     */
    private String encodingParam;

    private boolean useClientEncoding = false;

    private static String DEFAULT_CLIENT_ENCODINGPARAM_NAME = "encoding";

    public void init(FilterConfig filterConfig) throws ServletException {
        // 应用提供统一编码，不能为空
        encoding = filterConfig.getInitParameter("encoding");
        // A missing or blank encoding aborts filter startup.
        if (encoding == null || encoding.trim().length() == 0) {
            throw new IllegalArgumentException("encoding must be specified");
        }

        String value = filterConfig.getInitParameter("useClientEncoding");
        if (value != null) {
            try {
                // parseBoolean gives true only for "true" in any letter case; every other value
                // leaves the flag false.
                useClientEncoding = Boolean.parseBoolean(value);
            } catch (Exception e) {
                // ignore
            }
        }
        if (useClientEncoding) {
            // 支持客户端编码
            encodingParam = filterConfig.getInitParameter("encodingParam");
            if (encodingParam == null || encodingParam.trim().length() == 0) {
                encodingParam = DEFAULT_CLIENT_ENCODINGPARAM_NAME;
            }
        }
    }

    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        try {
            HttpServletRequestWrapper wrapper = new EncodingServletRequestWrapper(
                    request, encoding, useClientEncoding, encodingParam);
            chain.doFilter(wrapper, response);
        } catch (UnsupportedEncodingException ue) {
            logger.error("encoding not support! " + ue.getMessage());
            // Fallback: the container's own parameter decoding applies to this request.
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
        encoding = null;
        encodingParam = null;
    }
}
