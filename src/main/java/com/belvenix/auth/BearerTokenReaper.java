/*
 * Deletes bearer token records whose expiry, in UTC epoch seconds, lies before the current time
 * minus an allowed clock drift. When authenticator is set, completeInit copies the token
 * DataSource name, the expiry field and the drift from that configured BearerTokenAuthenticator.
 * Otherwise those three fields must be configured on this service directly.
 */
package com.belvenix.auth;

import com.belvenix.base.Service;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Cleans up expired bearer tokens
 */
public class BearerTokenReaper extends Service {
	/**
	 * Looked up in the config as "authenticator." followed by this name.
	 */
	public String authenticator;
	public String tokenDataSource;
	public String tokenExpiresField;	
	/**
	 * Stays 0 when it is neither configured nor copied from an authenticator.
	 */
	public int allowableDriftSeconds;
		
	@Override
	public void completeInit() throws Exception {
		if (authenticator != null) {
			BearerTokenAuthenticator bta =
				(BearerTokenAuthenticator)config.getClassInstance("authenticator." + authenticator); 
			tokenDataSource = bta.tokenDataSource;	
			tokenExpiresField = bta.tokenExpiresField;
			allowableDriftSeconds = bta.allowableDriftSeconds;
		}
	}
	
	@Override
	public String getLogContext() {
		if (authenticator != null) {
			return "authenticator: " + authenticator;
		} else {
			return "datasource: " + tokenDataSource;
		}
	}
	
	@Override
	public void execute() throws Exception {
		DateTime nowMinusAllowableDrift = new DateTime(DateTimeZone.UTC).minusSeconds(allowableDriftSeconds);
		// At 1,700,000,000 epoch seconds with a 5-second drift, every token whose expiry is below
		// 1,699,999,995 is removed. This uses the same cutoff as the authenticator's expiry check,
		// truncated to whole seconds.
		int expiresSeconds =  (int)(nowMinusAllowableDrift.getMillis() / 1000L);
		
		AdvancedCriteria criteria = new AdvancedCriteria(DefaultOperators.And, new SimpleCriterion(tokenExpiresField, "lessThan", new Integer(expiresSeconds)));
		DSResponse dsResponse = new DSRequest(tokenDataSource, "remove").setCriteria(criteria).execute();
		log.debug("Reaped " + dsResponse.getRowCount() + " expired tokens (older than: " + nowMinusAllowableDrift.toString() + ")");
	}
}
