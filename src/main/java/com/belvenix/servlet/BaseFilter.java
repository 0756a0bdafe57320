/*
 * Gives the framework's servlet filters a shared setup and a single hook. init records the servlet
 * context and web root, then passes each init-param to a matching public String setter, and
 * doFilter hands every request straight to the subclass's _doFilter.
 */
package com.belvenix.servlet;

import com.belvenix.base.Base;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Base of the framework's servlet filters. init applies every init-param through the filter's
 * String setter (param "maxTries" calls setMaxTries(String)); doFilter hands on to _doFilter.
 */
public abstract class BaseFilter extends Base implements Filter {

    protected ServletContext servletContext;
    protected String webRoot;

    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        // webRoot from config unless left to the container (__AUTODETECT__, __USE_CONTAINER__)
        webRoot = config.getPath("webRoot");
        // Any value starting with two underscores is treated as a request for the container's
        // path, not just the two named markers.
        if (webRoot == null || webRoot.startsWith("__")) webRoot = servletContext.getRealPath("/");
        Enumeration names = filterConfig.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            // Only the first letter is upper-cased: "maxTries" gives setMaxTries, "max_tries"
            // gives setMax_tries.
            String setter = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
            try {
                // getMethod finds public methods only, inherited ones included, so a protected or
                // private setter counts as missing and its param is skipped with a warning.
                getClass().getMethod(setter, String.class).invoke(this, filterConfig.getInitParameter(name));
            } catch (NoSuchMethodException e) {
                log.warn("Ignoring init-param " + name + ": no " + setter + "(String) on " + getClass().getName());
            } catch (InvocationTargetException e) {
                // A setter that throws stops init with its own cause unwrapped from the reflection
                // wrapper, so the deployment reports the real error.
                throw new ServletException("init-param " + name + ": " + e.getCause(), e.getCause());
            } catch (Exception e) {
                throw new ServletException("init-param " + name + ": " + e, e);
            }
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException
    {
        _doFilter(req, res, chain);
    }

    public abstract void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws ServletException, IOException;

    public void destroy() {
    }
}
