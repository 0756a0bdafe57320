package com.belvenix.auth;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceAuthenticator;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Simple implementation of bearer token request authentication.
 * The bearer token is sent in the Authorization header, and it is matched to a user account using the 
 * supplied dataSource
 */
public class BearerTokenAuthenticator extends DataSourceAuthenticator {

	/**
	 * The trailing space is part of the prefix. The match is case-sensitive, so "bearer x" is
	 * rejected.
	 */
	public String authorizationPrefix = "Bearer ";
	public String tokenDataSource = "token";
	public String tokenFetchOperation = "fetch";
	public String tokenFetchOperationId = "_fetch";
	public String tokenUserNameField = "username";
	public String tokenField = "access_token";
	public String tokenExpiresField = "expires";	
	/**
	 * Grace period: a token whose expiry lies up to this many seconds in the past is still
	 * accepted.
	 */
	public int allowableDriftSeconds = 5;

	private String userCacheKey = "bearerTokenUser";
	private String userIdCacheKey = "bearerTokenUserId";
		
	/**
	 * Every failure sends a 401 and then throws AuthenticatorHandledResponse, so callers must not
	 * write a response of their own.
	 */
	@Override
	public Object getUserId(RequestContext context) throws Exception {
		// the resolved user id is cached on the request so repeated calls
		// within the same request don't look the token up again
		Object cachedUserId = context.request.getAttribute(userIdCacheKey);
		if (cachedUserId != null) return cachedUserId;
		
		String authorizationHeader = context.request.getHeader("Authorization");
		
		if (authorizationHeader == null) {
			context.response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			log.error ("Null Authorization header - unable to authenticate request");											
			throw new AuthenticatorHandledResponse();			
		}
			
		if (!authorizationHeader.startsWith(authorizationPrefix)) {
			context.response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			log.error ("Malformed Authorization header - missing required '" + authorizationPrefix + "' prefix");							
			throw new AuthenticatorHandledResponse();									
		}
			
		String bearerToken = authorizationHeader.substring(authorizationPrefix.length()).trim();
			
		// The token lookup runs with the SuperUser role so that it is independent of the caller's
		// roles. Only the first matching record is used.
		Map tokenRecord = (Map) new DSRequest(tokenDataSource, tokenFetchOperation).setOperationId(tokenFetchOperationId)
				.setCriteria(DataTools.buildMap(tokenField, bearerToken)).setUserRoles("SuperUser")
				.execute().getRecord();
		if (tokenRecord == null || tokenRecord.size() == 0) {
			context.response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			throw new AuthenticatorHandledResponse();				
		}
	
		DataTypeMap tokenRow = new DataTypeMap(tokenRecord);
		// A missing expires value (-1) means the token never expires.
		long tokenExpiresSeconds = tokenRow.getLong(tokenExpiresField, -1L);
		if (tokenExpiresSeconds != -1L) {
			// token is supposed to be UTC, ergo we convert seconds to milliseconds UTC
			DateTime tokenExpires = new DateTime(tokenExpiresSeconds * 1000L, DateTimeZone.UTC);
			DateTime nowMinusAllowableDrift = new DateTime(DateTimeZone.UTC).minusSeconds(allowableDriftSeconds);			
			if (tokenExpires.isBefore(nowMinusAllowableDrift)) {
				context.response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				throw new AuthenticatorHandledResponse();
			}
		}
					
		String username = tokenRow.getString(tokenUserNameField);	
		log.debug ("Bearer token auth succeded for username: " + username);			
		context.request.setAttribute(userIdCacheKey, username);
		return username;
	}
	
	@Override
	public Principal getUser(RequestContext context) throws Exception {
		// the user is cached on the request, as the user id is in getUserId()
		AuthenticatedUser cachedUser = (AuthenticatedUser)context.request.getAttribute(userCacheKey);
		if (cachedUser != null) return cachedUser;
		
		Object userId = getUserId(context);
		AuthenticatedUser user = principalForUserId(userId);
		context.request.setAttribute(userCacheKey, user);
		return user;
    }

	/**
	 * The password field is stripped from the row before building the user, and the datasource is
	 * freed even when the lookup throws.
	 */
	public AuthenticatedUser principalForUserId(Object userId) throws Exception {
		DataSource ds = DataSourceManager.getDataSource(datasource, null);
		if (ds == null) {
			throw new Exception ("Unable to load datasource: " + datasource + " for authentication");
		}
		
		try {
			Map userRow = ds.selectSingle(usernameField, userId);
			
			if (userRow == null || userRow.size() == 0) {
				throw new Exception ("Unable to find user recored for username: " + userId.toString());
			}
			
			// zap the password now, so it can't end up over on the client
			userRow.remove(passwordField);

			return new AuthenticatedUser((String)userRow.get(usernameField), userRow, this);			
		}
		finally {
			try {
				DataSourceManager.freeDataSource(ds);
			} catch (Exception e) {
				// ignored
			}
		}		
	}
}
