/*
 * Wraps a request so that the user can come from an authenticator rather than the container, and
 * collects string parameters from the query string plus a form or multipart body. getRemoteUser
 * and isUserInRole build on getUserPrincipal, so they follow its precedence. getStringParams
 * caches its map, because parsing a multipart body reads the request stream.
 */
package com.belvenix.servlet;

import com.belvenix.auth.IAuthenticator;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Request wrapper whose user (getUserPrincipal, getRemoteUser, isUserInRole) is answered by the
 * authenticator once setPrincipalContext has been called, or is the principal set on it.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    protected Principal userPrincipal;
    protected RequestContext principalContext;
    protected IAuthenticator authenticator;
    protected Map stringParams;

    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public void setUserPrincipal(Principal user) {
        userPrincipal = user;
    }

    public void setPrincipalContext(RequestContext context, IAuthenticator authenticator) {
        this.principalContext = context;
        this.authenticator = authenticator;
    }

    public Principal getUserPrincipal() {
        // An explicitly set principal outranks both the authenticator and the container.
        if (userPrincipal != null) return userPrincipal;
        if (authenticator == null) return super.getUserPrincipal();
        try {
            return authenticator.getUser(principalContext);
        } catch (Exception e) {
            RequestContext.staticLog.error("Can't get the user from the authenticator", e);
            return null;
        }
    }

    public String getRemoteUser() {
        Principal user = getUserPrincipal();
        return user == null ? null : user.getName();
    }

    public boolean isUserInRole(String role) {
        // Without an authenticator the container decides roles, even when a principal was set
        // explicitly; with one, a request that has no user is in no role.
        if (authenticator == null) return super.isUserInRole(role);
        try {
            return getUserPrincipal() != null && authenticator.getUserRoles(principalContext).contains(role);
        } catch (Exception e) {
            RequestContext.staticLog.error("Can't get the user roles from the authenticator", e);
            return false;
        }
    }

    /** A parameter of the query string only, never of the body. */
    public String getQueryParameter(String name) throws Exception {
        return (String)ServletTools.parseQueryString(getQueryString()).get(name);
    }

    public boolean isMultipart() {
        return ServletFileUpload.isMultipartContent(this);
    }

    /** The string parameters: the query string's, then the form fields of the body, read once. */
    public Map getStringParams() throws Exception {
        if (stringParams != null) return stringParams;
        // The parsed query map is reused and filled further, so a body field overwrites a query
        // parameter of the same name.
        stringParams = ServletTools.parseQueryString(getQueryString());
        if (isMultipart()) {
            // Parsing reads the request body; file items are skipped and field values are decoded
            // as UTF-8.
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(this)) {
                if (item.isFormField()) stringParams.put(item.getFieldName(), item.getString("UTF-8"));
            }
        } else {
            for (Enumeration e = getParameterNames(); e.hasMoreElements();) {
                String name = (String)e.nextElement();
                stringParams.put(name, getParameter(name));
            }
        }
        return stringParams;
    }
}
