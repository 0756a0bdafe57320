/*
 * Contract that request-handling code uses to authenticate users and track their login state. It
 * covers checking for and validating credentials, and resolving the current user, its id and its
 * roles. It also covers the per-realm session data: login counter, initial target, JavaScript
 * callback and realm. Authenticator implements the state methods with a session-held map keyed by
 * realm, so setRealm has to come first on each request there.
 */
package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

import java.security.Principal;
import java.util.List;
import java.util.Map;

public interface IAuthenticator {
	public boolean containsCredentials(RequestContext context) throws Exception;

	public Principal authenticate(RequestContext context) throws Exception;

	public Object getUserId(RequestContext context) throws Exception;
	
	public Principal getUser(RequestContext context) throws Exception;

	public AuthenticatedUser getUserById(Object id) throws Exception;
	
	public void setUser(RequestContext context, Principal user) throws Exception;

	public void logout(RequestContext context) throws Exception;

	public void setLoginCounter(RequestContext context, int counter) throws Exception;

	public int getLoginCounter(RequestContext context) throws Exception;
	
	public String getInitialTarget(RequestContext context) throws Exception;
	
	public void setInitialTarget(RequestContext context, String initialTarget) throws Exception;	

	public String getInitialTargetJsCallback(RequestContext context) throws Exception;
	
	public void setInitialTargetJsCallback(RequestContext context, String jsCallback) throws Exception;	

	public String getRealm(RequestContext context) throws Exception;
	
	public void setRealm(RequestContext context, String realm) throws Exception;	

	public void track(RequestContext context) throws Exception;

	public List<String> getUserRoles(RequestContext context) throws Exception;
	
	/**
	 * Maps a user's stored data to role names; the RequestContext overload in Authenticator
	 * delegates here for the current user.
	 */
	public List<String> getUserRoles(Map userData) throws Exception;
	
	public String getSuperUserRole();
	
	public List<String> getClientSafeFields();
}
