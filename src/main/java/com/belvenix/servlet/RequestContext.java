package com.belvenix.servlet;

import com.belvenix.log.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The objects of one request, handed to authenticators. The session starts as the existing one,
 * if any; callers create it when they need it.
 */
public class RequestContext {

    /**
     * A shared logger, so the request wrapper can log without a RequestContext of its own.
     */
    public static Logger staticLog = new Logger(RequestContext.class.getName());

    public ServletContext servletContext;
    public ISCHttpServletRequest request;
    public HttpServletResponse response;
    public HttpSession session;
    /** The request URI, context path included, so it can be redirected to as is. */
    public String requestPath;

    public static RequestContext instance(ServletContext servletContext, HttpServletRequest request,
                                          HttpServletResponse response)
    {
        RequestContext context = new RequestContext();
        context.servletContext = servletContext;
        // The request is wrapped so the authenticator can answer user and role queries; callers
        // must use this wrapper, not the raw request.
        context.request = new ISCHttpServletRequest(request);
        context.response = response;
        // false: no session is created here, so this stays null for a request that has none.
        context.session = request.getSession(false);
        // getRequestURI leaves out the query string.
        context.requestPath = request.getRequestURI();
        return context;
    }

    public void setNoCacheHeaders() {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // Expires 0 is the epoch, already past, so HTTP/1.0 caches treat the response as stale
        // too.
        response.setDateHeader("Expires", 0);
    }

    public void completeResponse() throws java.io.IOException {
        response.flushBuffer();
    }
}
