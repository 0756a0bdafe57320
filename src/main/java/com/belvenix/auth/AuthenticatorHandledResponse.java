package com.belvenix.auth;

/** Thrown by an authenticator that has already written the response; the filter then stops. */
public class AuthenticatorHandledResponse extends Exception {
}
