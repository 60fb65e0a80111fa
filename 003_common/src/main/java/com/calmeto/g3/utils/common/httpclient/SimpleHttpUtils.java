/*
 * Sends one form-encoded POST over HttpURLConnection and reads the whole response body as UTF-8
 * text. The body is built from the map in its iteration order, then written, then the status is
 * checked before any response bytes are read. The connection is disconnected on every path, thrown
 * exceptions included.
 */
package com.calmeto.g3.utils.common.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One-shot HTTP calls on the JDK's HttpURLConnection.
 */
public class SimpleHttpUtils {

    private static final String CHARSET = "UTF-8";

    /**
     * Posts the parameters form-encoded (UTF-8) and returns the response body. A status of 400 or
     * above throws IOException.
     */
    public static String httpPost(String url, Map<String, String> params) throws IOException {
        // A null map sends an empty body, and a null value is sent with nothing after '=':
        // {a=null, b=x} gives "a=&b=x".
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder applies form encoding, so a space becomes '+' and other non-ASCII
                // characters become percent-encoded UTF-8 bytes.
                body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
                if (entry.getValue() != null) {
                    body.append(URLEncoder.encode(entry.getValue(), CHARSET));
                }
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Without doOutput set, getOutputStream would refuse to give a stream for the request
            // body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes(CHARSET));
            } finally {
                // The stream is closed before getResponseCode so the full request body has been
                // handed over before the response is awaited.
                out.close();
            }
            // getResponseCode sends the request if needed; a status such as 404 or 500 throws
            // here, before getInputStream, which would itself throw for error statuses.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("http post to " + url + " fail, status : " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Chunks are gathered as raw bytes and decoded only once at the end, so a
                // multibyte character split across two 4096-byte reads stays intact.
                while ((n = in.read(buffer)) != -1) {
                    result.write(buffer, 0, n);
                }
                return result.toString(CHARSET);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
