/*
 * Abstract base for authenticators that reads submitted credentials and keeps per-realm login
 * state in the HTTP session. Credentials come from an HTTP Basic Authorization header when
 * basicAuth is true, otherwise from request parameters. The realm set by setRealm is held as a
 * request attribute, and its value names a session attribute holding a Map; setUser, the login
 * counter and the initial-target accessors all read and write that Map. setRealm must therefore
 * run on each request before any of those calls, or they throw. Subclasses supply getUserById and
 * their own authenticate.
 */
package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.IAutoConfigurable;
import com.belvenix.log.Logger;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.FileUpload;

/**
 * The default hooks here return empty roles and do no tracking, so a subclass overrides only what
 * its user store needs.
 */
abstract public class Authenticator extends Base implements IAutoConfigurable, IAuthenticator {
	/**
	 * Read on every call to getSubmittedUsername and getSubmittedPassword, so changing it switches
	 * the credential source for later requests.
	 */
	public Boolean basicAuth = new Boolean(false);
	public String superUserRole = "SuperUser";
	/**
	 * Returned by getClientSafeFields as the same list object, so callers that modify it change
	 * this authenticator's list.
	 */
	public List<String> clientSafeFields = new ArrayList<String>();
	
	// names of the request parameters that carry the submitted credentials
	public String usernameParameter = "username";
	public String passwordParameter = "password";

	protected Logger log;

	public Authenticator() {
		// The logger is named after the runtime class, so messages from a subclass carry the
		// subclass name.
		log = new Logger(getClass().getName());
	}
	
	public boolean containsCredentials(RequestContext context) throws Exception {
		// In Basic mode the header is parsed once for each getter, and a malformed header throws
		// here rather than returning false.
		return (getSubmittedUsername(context) != null && getSubmittedPassword(context) != null);
	}
	
	/**
	 * The user argument is ignored, so this returns null whenever the current request carries no
	 * credentials.
	 */
	public String getUsername(RequestContext context,Object user) throws Exception {
		return getSubmittedUsername(context);
	}
	
	protected String getSubmittedUsername(RequestContext context) throws Exception {
		if (basicAuth) {
			List<String> authCreds = basicAuthCreds(context);
			if (authCreds != null) {
				// Index 0 is the login and index 1 the password, in the order basicAuthCreds
				// builds the list.
				return authCreds.get(0);
			} else {
				return null;
			}
		} else {		
			return getRequestParameter(usernameParameter, context);
		}
	}
	
	protected String getSubmittedPassword(RequestContext context) throws Exception {
		if (basicAuth) {
			List<String> authCreds = basicAuthCreds(context);
			if (authCreds != null) {
				return authCreds.get(1);
			} else {
				return null;
			}
		} else {
			return getRequestParameter(passwordParameter, context);
		}
	}

	// parses the login and password out of an HTTP Basic Authorization header
	protected List<String> basicAuthCreds(RequestContext context) throws Exception {
		String authHeader = context.request.getHeader("Authorization");
		// No header means no credentials, which makes containsCredentials return false rather than
		// throw.
		if (authHeader == null) return null;

		// Tokens are split on whitespace: the first is the scheme and the second the Base64
		// credentials, decoded as UTF-8 bytes.
		StringTokenizer st = new StringTokenizer(authHeader);
		if (st.hasMoreTokens()) {
			String authScheme = st.nextToken();
			if (authScheme.equalsIgnoreCase("Basic")) {
				String credentials = new String(DataTools.base64DecodeToBytes(st.nextToken()),"UTF-8");
				// Only the first colon splits, so for a decoded value "alice:a:b" the login is
				// "alice" and the password "a:b", each trimmed.
				int colonIndex = credentials.indexOf(":");

				if (colonIndex != -1) {
					String login = credentials.substring(0, colonIndex).trim();
					String password = credentials.substring(colonIndex + 1).trim();
					return DataTools.buildList(new String[] {login, password});								
				} else {
					// A decoded value with no colon is an error, not missing credentials.
					throw new Exception ("Invalid authentication token in Authorization header");
				}				
			} else {
				// Any scheme other than Basic, compared ignoring case, is rejected with an
				// exception.
				throw new Exception ("Unsupported Authorization style '" + authScheme + "'");
			}
		}
		// Reached only when the header holds nothing but whitespace.
		return null;
	}
	
	protected String getRequestParameter(String parameterName,RequestContext context) {
		// For multipart requests the value is looked up only in the URL query string; fields in
		// the multipart body are not read here.
		if (FileUpload.isMultipartContent(context.request)) {
			Map queryParams = null;
			try{
				queryParams = ServletTools.parseQueryString(context.request.getQueryString());
			} catch (Exception e) {
				// A query string that fails to parse is logged and treated as an absent parameter.
				RequestContext.staticLog.error("Authenticator can't parse queryParams",e);
				return null;
			}
			return (String) queryParams.get(parameterName);
		} else {
			return context.request.getParameter(parameterName);
		}
	}

	public void logout(RequestContext context) throws Exception {
		// Removes the whole per-realm store, so the user, login counter and initial target all go
		// at once.
		clearAuthInfo(context);
	}
	
	public Principal authenticate(RequestContext context) throws Exception {
		// Subclasses must override this; the base version always throws.
		throw new Exception ("Attempt to call authenticate() on base Authenticator class - invalid");
	}

	////////
	// HttpSession handling is in this class as helpers so subclasses can keep contextual
	// metadata, but setting the javax Principal is part of our SPIs.
	////////
	private String userKey = "user";

	public void setUser(RequestContext context, Principal user) throws Exception {
		// The session copy in the realm store is what getUser reads back on later requests.
		setContextValue(context, userKey, user);
		if (context.request instanceof ISCHttpServletRequest) {
			// Only ISCHttpServletRequest requests also get the principal set on the request object
			// itself.
			context.request.setUserPrincipal(user);
		}
	}
	
	public Principal getUser(RequestContext context) throws Exception {			
		// Returns null when nothing has been stored for the realm, and throws when no realm is
		// set.
		return (Principal)getContextValue(context, userKey);		
	}

	private String realmKey = "isc.auth.realm";

	public void setRealm(RequestContext context,String realm) throws Exception {
		// A request attribute lasts for one request only, so the realm has to be set again on each
		// request.
		context.request.setAttribute(realmKey, realm);
	}
	
	public String getRealm(RequestContext context) throws Exception {
		return (String)context.request.getAttribute(realmKey);
	}

	private String loginCounterKey = "loginCounter";
	
	public void setLoginCounter(RequestContext context, int counter) throws Exception {
		setContextValue(context, loginCounterKey, new Integer(counter));
	}
	
	public int getLoginCounter(RequestContext context) throws Exception {
		Integer counter = (Integer)getContextValue(context, loginCounterKey);
		// A counter that was never set reads as 0.
		if (counter == null) return 0;
		return counter.intValue();
	}
	
	private String initialTargetKey = "initialTarget";
	
	public String getInitialTarget(RequestContext context) throws Exception {		
		return (String)getContextValue(context, initialTargetKey);
	}
	
	public void setInitialTarget(RequestContext context, String initialTarget)
			throws Exception {
		
		// if the Authenticator handled a realtime messaging request and decided to politely ask for
		// login, don't allow that to become the initialTarget.
		if (ServletTools.isRealtimeMessaging(initialTarget)) return;
		
		setContextValue(context, initialTargetKey, initialTarget);
	}
	
	private String jsCallbackKey = "jsCallback";
	
	public String getInitialTargetJsCallback(RequestContext context) throws Exception {		
		return (String)getContextValue(context, jsCallbackKey);
	}

	public void setInitialTargetJsCallback(RequestContext context, String jsCallback)
			throws Exception {
		setContextValue(context, jsCallbackKey, jsCallback);
	}

	/**
	 * Unlike getContextValue, this returns quietly when no realm is set.
	 */
	public void clearAuthInfo(RequestContext context) throws Exception {
		String authStateKey = (String)context.request.getAttribute(realmKey);
		if (authStateKey == null) return;

		if (context.session == null) {
			context.session = context.request.getSession(true);
		}
		
		// Setting a session attribute to null removes it under the Servlet API, discarding the
		// realm's Map.
		context.session.setAttribute(authStateKey, null);
	}

	protected Object getContextValue(RequestContext context, String key) throws Exception {
		String authStateKey = (String)context.request.getAttribute(realmKey);
		if (authStateKey == null) {
			throw new Exception ("No context for getContextValue() with key: " + key +
								 " (make sure your authenticator covers this URI: " +
								 context.request.getRequestURI());
		}

		// getSession(true) creates a session even for a read, and the result is kept on the
		// context for later calls.
		if (context.session == null) {
			context.session = context.request.getSession(true);
		}

		// the per-realm store lives in the session so it persists across requests
		Map contextStore = (Map)context.session.getAttribute(authStateKey);
		// A read never creates the store, so a realm with no writes yet yields null for every key.
		if (contextStore == null) return null;
		return contextStore.get(key);
	}
	
	protected void setContextValue(RequestContext context, String key, Object value) throws Exception {
		String authStateKey = (String)context.request.getAttribute(realmKey);
		if (authStateKey == null) {
			throw new Exception ("No context for getContextValue() with key: " + key +
								 " (make sure your authenticator covers this URI: " +
								 context.request.getRequestURI());
		}

		if (context.session == null) {
			context.session = context.request.getSession(true);
		}

		Map contextStore = (Map)context.session.getAttribute(authStateKey);
		if (contextStore == null) {
			// The Map is put in the session once; later puts change that same object in place.
			contextStore = new HashMap();
			context.session.setAttribute(authStateKey, contextStore);
		}
		
		contextStore.put(key,value);
	}
	
	/////////
	///////// Default implementations

	public Object getUserId(RequestContext context) throws Exception {		
		Principal user = getUser(context);
		if (user != null) {
			// The default user id is the principal's name.
			return user.getName();
		} else {
			return null;
		}
	}
	
	public void track(RequestContext context) throws Exception {
		return;
	}

	abstract public AuthenticatedUser getUserById(Object id) throws Exception;
		
	public List<String> getUserRoles(RequestContext context) throws Exception {
		Object user = getUser(context);
		
		// The stored user must be a Map; no user gives an empty role list and any other type
		// throws.
		if (user instanceof Map) {
			return getUserRoles((Map)user);
		} else if (user == null) {
			return new ArrayList<String>();
		} else {				
			throw new Exception ("Expected the user to implement Map, but got: " + user.getClass().getName());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belvenix.auth.IAuthenticator#getUserRoles(java.util.Map)
	 */
	public List<String> getUserRoles(Map userData) throws Exception {
		// The default grants no roles; subclasses override this to derive roles from the user's
		// data.
		return new ArrayList<String>();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belvenix.auth.IAuthenticator#getSuperUserRole()
	 */
	public String getSuperUserRole() {
		return superUserRole;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belvenix.auth.IAuthenticator#getClientSafeFields()
	 */
	public List<String> getClientSafeFields() {
		return clientSafeFields;
	}
}
