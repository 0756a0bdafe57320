/*
 * Static helpers for servlets and filters. They parse a raw query string into a map of first
 * values, recognise messaging URIs, and find the context-relative URI the client first asked for.
 * They also read, set and clear cookies. setCookie and clearCookie pass their path through
 * adjustForContextPath, so callers give paths in the same context-relative form that
 * getInitialRequestURI returns.
 */
package com.belvenix.servlet;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class ServletTools {

    /** Name to first value, URL-decoded; an empty map for a null query string. */
    public static Map parseQueryString(String queryString) throws Exception {
        Map params = new HashMap();
        if (queryString == null) return params;
        for (String pair : queryString.split("&")) {
            // Empty pairs, from "a=1&&b=2" or a trailing "&", are skipped.
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            // A pair is split at its first raw '=' before decoding, so an encoded "%3D" stays part
            // of the name. A pair with no '=', such as "flag", maps its name to "".
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            // Only the first occurrence of a name is kept, so "a=1&a=2" gives a=1.
            if (!params.containsKey(name)) {
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** True for a URI of the realtime messaging servlet; false for null. */
    public static boolean isRealtimeMessaging(String uri) {
        return uri != null && uri.contains("/messaging/");
    }

    /**
     * The URI first requested, before any forward, without the query string and relative to the
     * context path, as the filters' loginPage and rule patterns are written.
     */
    public static String getInitialRequestURI(HttpServletRequest request) {
        // The container sets this attribute on a forwarded request to the URI before the forward,
        // so a forwarded page is judged by what the client requested.
        String uri = (String)request.getAttribute("javax.servlet.forward.request_uri");
        if (uri == null) uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Under context "/app", "/app/login.jsp" becomes "/login.jsp"; a root context "" leaves
        // the URI as it is.
        if (contextPath != null && uri.startsWith(contextPath)) uri = uri.substring(contextPath.length());
        return uri;
    }

    public static String adjustForContextPath(String path, HttpServletRequest request) {
        // The two strings are joined with no slash handling: "/admin" under context "/app" gives
        // "/app/admin".
        return request.getContextPath() + path;
    }

    public static String getCookieValue(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) return cookie.getValue();
        }
        return null;
    }

    /** path is context-relative. */
    public static void setCookie(RequestContext context, String name, String value, String path) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(adjustForContextPath(path, context.request));
        context.response.addCookie(cookie);
    }

    public static void clearCookie(String name, RequestContext context, String path, String domain) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath(adjustForContextPath(path, context.request));
        if (domain != null) cookie.setDomain(domain);
        // Max age 0 tells the browser to delete the cookie; the browser matches it by name, path
        // and domain, so these must be the ones the cookie was set with.
        cookie.setMaxAge(0);
        context.response.addCookie(cookie);
    }

    public static Map servletOrFilterParametersToMap(FilterConfig filterConfig) {
        Map params = new HashMap();
        // Every init parameter is copied by name; a filter with none gives an empty map.
        for (Enumeration e = filterConfig.getInitParameterNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            params.put(name, filterConfig.getInitParameter(name));
        }
        return params;
    }
}
