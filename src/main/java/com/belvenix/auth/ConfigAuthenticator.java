/*
 * Authenticates exactly one account whose username, password and roles come from configuration.
 * authenticate compares the submitted credentials with the configured pair as exact strings, and
 * it returns null on any mismatch or missing value.
 */
package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigAuthenticator extends Authenticator {

	public	String username = null;
	public	String password = null;
	public List<String> roles = new ArrayList<String>();

	@Override
	public Principal authenticate(RequestContext context) throws Exception {
		String submittedUsername = getSubmittedUsername(context);
		String submittedPassword = getSubmittedPassword(context);
		
		// Without a configured pair, every login attempt fails.
		if (username == null || password == null) {
			log.error ("Configuration error - username or password not specified in config");
			return null;
		}
		
		if (submittedUsername == null) {
			log.debug ("attempt to authenticate with a null username");
			return null;
		}
		
		if (submittedPassword == null) {
			log.debug ("attempt to authenticate with a null password with username: " + submittedUsername);
			return null;
		}
		
		if (submittedUsername.equals(username) && submittedPassword.equals(password)) {
			return getUserById(username);
		} else {
			return null;
		}
		
	}

	@Override
	public AuthenticatedUser getUserById(Object id) {
		// Builds the principal from the id's string form alone; the record holds just a username
		// entry.
		return new AuthenticatedUser(id.toString(), DataTools.buildMap("username",id.toString()),this);
	}
	
	@Override
	public List<String> getUserRoles(Map userData) throws Exception {
		// Every user gets the same configured role list, whatever userData contains.
		return roles;
	}
}
