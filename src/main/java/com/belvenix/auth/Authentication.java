package com.belvenix.auth;

import com.belvenix.base.Base;

/** Global authentication settings. */
public class Authentication {

    /** config authentication.enabled; when false, AuthenticationFilters let every request through. */
    public static boolean enabled = Base.config.getBoolean("authentication.enabled", true);

    /** Request attribute holding the authenticator of the filter that handled the request. */
    public static final String authenticatorKey = "isc.authenticator";
}
