/*
 * Sends a single HTTP request described by an options map and returns its status code and full
 * body as a SimpleHttpResponse. The request (method, URI, headers, parameters, body, basic auth)
 * is assembled first. A client configured with the chosen redirect and TLS trust handling is then
 * built for this one call, executed, and closed. Connection-level IOExceptions are logged and
 * turned into a null result; option errors and other exceptions reach the caller.
 */
package com.belvenix.util;

import com.belvenix.log.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client calls, on Apache HttpClient.
 */
public class HttpUtil {

    /**
     * Shared by every call; used only to report requests that failed with an IOException.
     */
    private static Logger log = new Logger(HttpUtil.class.getName());

    /**
     * Sends one HTTP request and reads the whole response.
     * <p>
     * opts: <code>headers</code> (Map), <code>params</code> (Map: a form body for POST/PUT without a
     * body, else the query string), <code>body</code> (String, sent as JSON unless headers say
     * otherwise; not sent with GET/HEAD), <code>username</code>/<code>password</code> (basic auth),
     * <code>redirectStrategy</code> ("lax": follow redirects for every method, "none": don't
     * follow, null: GET/HEAD only) and <code>sslTrustStrategy</code> ("trustSelfSigned",
     * "trustAll": any certificate and host name, null: the JVM's trust store).
     *
     * @return the response, or null when no response could be had (server unreachable)
     */
    public static SimpleHttpResponse httpRequest(String method, String url, Map opts) throws Exception {
        // Upper-casing lets callers pass "get" or "post" and still match the GET/HEAD checks
        // below.
        method = method.toUpperCase();
        RequestBuilder request = RequestBuilder.create(method).setUri(url).setCharset(StandardCharsets.UTF_8);
        Map headers = (Map) opts.get("headers");
        if (headers != null) {
            for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                request.addHeader(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        Map params = (Map) opts.get("params");
        if (params != null) {
            for (Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                // A null parameter value is sent as an empty string rather than the text "null".
                request.addParameter(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        String body = (String) opts.get("body");
        if (body != null && !method.equals("GET") && !method.equals("HEAD")) {
            // With an entity set, RequestBuilder puts the params above into the query string
            // instead of a form body, so body and params can be combined.
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        String username = (String) opts.get("username");
        // An Authorization header supplied in headers takes precedence. For example, username
        // "ann" with no password encodes "ann:" as the Basic credentials.
        if (username != null && request.getFirstHeader("Authorization") == null) {
            String password = (String) opts.get("password");
            String credentials = username + ":" + (password == null ? "" : password);
            request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }

        // A fresh client per call, closed by the try-with-resources below, so no connections are
        // reused between calls.
        HttpClientBuilder builder = HttpClients.custom();
        String redirectStrategy = (String) opts.get("redirectStrategy");
        if ("lax".equals(redirectStrategy)) {
            builder.setRedirectStrategy(LaxRedirectStrategy.INSTANCE);
        } else if ("none".equals(redirectStrategy)) {
            builder.disableRedirectHandling();
        } else if (redirectStrategy != null) {
            // Unknown option values fail here, before any connection is attempted.
            throw new Exception("Unknown redirectStrategy: " + redirectStrategy);
        }
        String sslTrustStrategy = (String) opts.get("sslTrustStrategy");
        if ("trustAll".equals(sslTrustStrategy)) {
            // trustAll also replaces host-name verification with a verifier that accepts any host.
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(
                    SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE));
        } else if ("trustSelfSigned".equals(sslTrustStrategy)) {
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(
                    SSLContexts.custom().loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE).build()));
        } else if (sslTrustStrategy != null) {
            throw new Exception("Unknown sslTrustStrategy: " + sslTrustStrategy);
        }

        // The body is read fully into a String inside the try, because closing the response and
        // client afterwards releases the stream.
        try (CloseableHttpClient client = builder.build();
             CloseableHttpResponse response = client.execute(request.build())) {
            HttpEntity entity = response.getEntity();
            // A response without an entity, such as one to HEAD or a 204, yields an empty body
            // string.
            return new SimpleHttpResponse(response.getStatusLine().getStatusCode(),
                    entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only IOExceptions (refused connection, timeout, TLS failure) end up here; the caller
            // sees null instead of an exception.
            log.warn(method + " " + url + " failed: " + e);
            return null;
        }
    }
}
