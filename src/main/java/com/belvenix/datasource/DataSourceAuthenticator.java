package com.belvenix.datasource;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.auth.Authenticator;
import com.belvenix.servlet.RequestContext;

import java.security.Principal;
import java.util.Map;

/**
 * Authenticates against the user records of a DataSource: the row whose usernameField equals the
 * submitted username must hold the submitted password in passwordField.
 */
public class DataSourceAuthenticator extends Authenticator {

	public String datasource;
	public String usernameField = "username";
	public String passwordField = "password";

	@Override
	public Principal authenticate(RequestContext context) throws Exception {
		String submittedUsername = getSubmittedUsername(context);
		String submittedPassword = getSubmittedPassword(context);
		// A missing username or password returns null before any DataSource is borrowed.
		if (submittedUsername == null || submittedPassword == null) return null;

		Map userRow = getUserRow(submittedUsername);
		// An unknown user and a wrong password both return null, so callers cannot tell them
		// apart. String.equals is false for a stored value that is not a String.
		if (userRow == null || !submittedPassword.equals(userRow.get(passwordField))) {
			log.debug ("Authentication failed for username: " + submittedUsername);
			return null;
		}
		return toUser(userRow);
	}

	/**
	 * The user row looked up by usernameField, without its password; null when there is none.
	 */
	@Override
	public AuthenticatedUser getUserById(Object id) throws Exception {
		Map userRow = getUserRow(id);
		return userRow == null ? null : toUser(userRow);
	}

	/**
	 * Removes the password from the row passed in, not from a copy, so the caller's map loses it
	 * too.
	 */
	private AuthenticatedUser toUser(Map userRow) {
		// the password must not end up over on the client
		userRow.remove(passwordField);
		return new AuthenticatedUser((String)userRow.get(usernameField), userRow, this);
	}

	private Map getUserRow(Object username) throws Exception {
		DataSource ds = DataSourceManager.getDataSource(datasource, null);
		if (ds == null) {
			throw new Exception ("Unable to load datasource: " + datasource + " for authentication");
		}
		// The finally returns the DataSource even when selectSingle throws.
		try {
			Map userRow = ds.selectSingle(usernameField, username);
			// An empty row counts as no user, the same as null.
			return userRow == null || userRow.size() == 0 ? null : userRow;
		} finally {
			DataSourceManager.freeDataSource(ds);
		}
	}
}
