/*
 * Replaces the container's parameter handling with a map built once, at construction. Query-string
 * values are split and URL-decoded by hand with the target charset, and the remaining values come
 * from the container's parameter map. The merged result backs getParameter, getParameterValues and
 * getParameterMap. In client-encoding mode the container reads ISO-8859-1, so each byte survives
 * as one char, and those chars are later re-decoded with the charset the client named. An
 * UnsupportedEncodingException propagates out of the constructor.
 */
package com.calmeto.g3.utils.web.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class EncodingServletRequestWrapper extends HttpServletRequestWrapper {
    private Map<String, String[]> parameters;

    private String encoding;

    private boolean useClientEncoding = false;

    private String encodingParam;

    private static String SINGLEBYTEENCODING = "ISO-8859-1";

    public EncodingServletRequestWrapper(HttpServletRequest request,
            String encoding, boolean useClientEncoding, String paramName)
            throws UnsupportedEncodingException {
        super(request);
        this.useClientEncoding = useClientEncoding;

        this.encoding = encoding;
        this.encodingParam = paramName;

        parseParameters(request);
    }

    @SuppressWarnings("rawtypes")
    private void parseParameters(HttpServletRequest request)
            throws UnsupportedEncodingException {
        // 处理query string中的parameter
        if (useClientEncoding) {
            // Must run before the first getParameter call, because the container fixes the body
            // charset when it first parses parameters.
            request.setCharacterEncoding(SINGLEBYTEENCODING);
            String clientEncoding = request.getParameter(encodingParam);
            if (clientEncoding != null) {
                // The client's charset, when present, replaces the configured one for every later
                // decode of this request.
                encoding = clientEncoding;
            }
        }

        Map<String, List<String>> queryStringParams = new LinkedHashMap<String, List<String>>();

        // 获取查询字符串
        String queryString = request.getQueryString();
        if (queryString != null) {

            // 将查询字符串分隔成KV对
            String[] nameValues = queryString.split("&");
            for (String nameValue : nameValues) {
                int index = nameValue.indexOf("=");
                // A pair such as "=x" has no name and is dropped; "flag" with no '=' becomes name
                // flag with an empty, undecoded value.
                if (index == 0) {
                    continue;
                }

                String pname = null;
                String pvalue = null;
                if (index < 0) {
                    pname = nameValue;
                    pvalue = "";
                } else {
                    pname = nameValue.substring(0, index);
                    pvalue = nameValue.substring(index + 1, nameValue.length());
                    // Only the value is decoded, so a+b becomes "a b"; the name is kept exactly as
                    // written and must match the container's key for the override to apply.
                    pvalue = URLDecoder.decode(pvalue, encoding);
                }

                List<String> pvalueList = queryStringParams.get(pname);
                if (pvalueList == null) {
                    pvalueList = new ArrayList<String>();
                    queryStringParams.put(pname, pvalueList);
                }
                pvalueList.add(pvalue);
            }
        }

        // 调用request本身的方法
        if (!useClientEncoding) {
            // In configured mode the charset is set here, after the raw query string was read but
            // before the parameter map is first fetched below.
            request.setCharacterEncoding(encoding);
        }

        parameters = new LinkedHashMap<String, String[]>();
        Map requestParams = request.getParameterMap();
        for (Object keyObj : requestParams.keySet()) {
            String key = keyObj.toString();

            String[] values = retrieveParamValues((String[]) requestParams
                    .get(key), queryStringParams.get(key));
            parameters.put(key, values);
        }

    }

    /**
     * The first N positions take the hand-decoded query-string values, where N is how many the
     * query string held for this key; the rest come from the container. For example, container
     * values [q1, b1] and query values [Q] give [Q, b1]. This relies on the servlet rule that
     * query-string values come before body values.
     */
    private String[] retrieveParamValues(String[] values,
            List<String> queryStringValues) throws UnsupportedEncodingException {
        if (values == null) {
            return null;
        }
        String[] newValues = new String[values.length];
        int qSize = 0;
        if (queryStringValues != null) {
            qSize = queryStringValues.size();
        }

        for (int i = 0; i < values.length; i++) {
            if (i < qSize) {
                newValues[i] = queryStringValues.get(i);
            } else {
                if (useClientEncoding) {
                    String value = values[i];

                    if (value == null) {
                        newValues[i] = null;
                    } else {
                        // Re-encoding with ISO-8859-1 recovers the original bytes, which are then
                        // decoded with the chosen charset.
                        newValues[i] = new String(value
                                .getBytes(SINGLEBYTEENCODING), encoding);
                    }
                } else {
                    newValues[i] = values[i];
                }
            }

        }
        return newValues;

    }

    public String getParameter(String name) {
        if (parameters.containsKey(name)) {
            return parameters.get(name)[0];
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Map getParameterMap() {
        return new LinkedHashMap<String, String[]>(parameters);
    }

    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }
}
