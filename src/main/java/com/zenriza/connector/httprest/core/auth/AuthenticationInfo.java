/*
 * Common base for schemes that turn an optional server challenge into an Authorization header
 * value.
 */
package com.zenriza.connector.httprest.core.auth;

public abstract class AuthenticationInfo {
	public abstract String getAuthenticationHeaderValue(String serverAuthenticationHeader)
			throws Exception;

}
