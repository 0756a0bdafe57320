package com.belvenix.util;

/**
 * The status code and body of a completed HTTP request, as returned by HttpUtil.httpRequest.
 */
public class SimpleHttpResponse {

    private int statusCode;
    private String body;

    public SimpleHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBodyAsString() {
        return body;
    }

    // any 2xx status
    public boolean isSuccess() {
        // 3xx is not success. With redirects not followed, that status is what ends up here.
        return statusCode >= 200 && statusCode < 300;
    }
}
