/*
 * Builds a Basic Authorization header from a fixed user name and password and ignores any server
 * challenge.
 */
package com.zenriza.connector.httprest.core.auth;

import javax.xml.bind.DatatypeConverter;

public class BasicAuthentication extends AuthenticationInfo {

	private String userName;
	private String pwd;

	public BasicAuthentication(String userName, String pwd) {
		this.userName = userName;
		this.pwd = pwd;
		// A null password becomes empty, so user "user" encodes as "user:".
		if (pwd == null)
			this.pwd = "";
	}

	public String getAuthenticationHeaderValue(
			final String serverAuthenticationHeader) throws Exception {
		String encoded = DatatypeConverter.printBase64Binary((userName + ":" + pwd)
				.getBytes("UTF-8"));
		// For example, "user" and "pass" encode "user:pass" as UTF-8 Base64, giving "Basic
		// dXNlcjpwYXNz".
		return new StringBuilder().append("Basic ").append(encoded).toString();
	}

}
