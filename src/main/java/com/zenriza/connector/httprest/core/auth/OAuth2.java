/*
 * Turns the settings held in an OAuth2Metadata into an access token. getAccessToken chooses
 * between the cached token, a refresh-token exchange and the grant named by flowType, then builds
 * the form parameters and client-credential headers and hands them to send. send adds the
 * metadata's extra parameters and headers, retries, and calls open for each connection. The
 * authorization-code and implicit grants first call authorize, whose unfollowed redirect is split
 * by redirectParameters. storeToken is the only place that writes the token fields back, so the
 * metadata is state shared across calls, and a later call reuses or renews what an earlier one
 * stored.
 */
package com.zenriza.connector.httprest.core.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Gets an OAuth 2 access token (RFC 6749) from the authorization server described by an
 * OAuth2Metadata, and writes the token it gets back into that metadata.
 */
public class OAuth2 {

	/**
	 * How the client id and secret reach the token endpoint: NONE sends them as an HTTP Basic
	 * Authorization header, the others as form parameters.
	 */
	public enum CredentialMode {
		/**
		 * fromLabel matches these labels ignoring case, so "CLIENTID" gives PARAMETER_CLIENT_ID.
		 */
		NONE("none"), PARAMETER_CLIENT_ID("clientId"), PARAMETER_CLIENT_ID_AND_SECRET("clientIdAndSecret");

		private final String label;

		CredentialMode(String label) {
			this.label = label;
		}

		/**
		 * Compares the label with each constant's label, ignoring case. A null or unmatched label
		 * falls through the loop and throws, since equalsIgnoreCase(null) is false.
		 */
		public static CredentialMode fromLabel(String label) {
			for (CredentialMode mode : values()) {
				if (mode.label.equalsIgnoreCase(label))
					return mode;
			}
			throw new IllegalArgumentException("Unknown client credentials policy: " + label);
		}
	}

	/**
	 * Returns the metadata's access token while it is not past refreshTime. Otherwise it exchanges
	 * the refresh token when one is set, or runs the grant that flowType names.
	 */
	public static String getAccessToken(OAuth2Metadata md) throws Exception {
		// The cache needs both a token and a refreshTime still ahead. For example, a token stored
		// with expires_in 60 is reused for the next 60000 ms, after which the code below runs
		// again.
		if (md.accessToken != null && System.currentTimeMillis() < md.refreshTime)
			return md.accessToken;

		Map<String, String> params = new LinkedHashMap<String, String>();
		// A stored refresh token wins over flowType. Once any answer has carried a refresh token,
		// every later renewal uses the refresh_token grant, whatever the flow.
		if (md.refreshToken != null) {
			params.put("grant_type", "refresh_token");
			params.put("refresh_token", md.refreshToken);
		} else if (OAuth2Metadata.GRANT_TYPE_4_4.equals(md.flowType)) {
			params.put("grant_type", "client_credentials");
		} else if (OAuth2Metadata.GRANT_TYPE_4_3.equals(md.flowType)) {
			params.put("grant_type", "password");
			params.put("username", md.login);
			params.put("password", md.password);
		} else if (OAuth2Metadata.GRANT_TYPE_4_1.equals(md.flowType)) {
			// The authorization code is read from the query of the redirect Location and kept on
			// the metadata, then exchanged together with the same redirect_uri.
			md.code = redirectParameters(md, "code", new URI(authorize(md, "code")).getRawQuery()).get("code");
			params.put("grant_type", "authorization_code");
			params.put("code", md.code);
			params.put("redirect_uri", md.redirectEndpoint);
		} else if (OAuth2Metadata.GRANT_TYPE_4_2.equals(md.flowType)) {
			// The implicit grant takes its token from the Location fragment and returns without
			// calling the token endpoint. The refresh token stays as it was, because storeToken is
			// given none.
			Map<String, String> token = redirectParameters(md, "access_token",
					new URI(authorize(md, "token")).getRawFragment());
			storeToken(md, token.get("access_token"), null, token.get("expires_in"));
			return md.accessToken;
		} else {
			throw new IllegalArgumentException("Unsupported OAuth 2 flow type: " + md.flowType);
		}
		// A null scope is put here, but send leaves out null values, so it never reaches the form.
		params.put("scope", md.scope);

		Map<String, String> headers = new HashMap<String, String>();
		// With a null or NONE policy, the id and secret go out as a Basic header, and only when
		// clientId is set. The parameter policies put them in the form instead.
		if (md.clientCredentialPolicy == CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET) {
			params.put("client_id", md.clientId);
			params.put("client_secret", md.clientSecret);
		} else if (md.clientCredentialPolicy == CredentialMode.PARAMETER_CLIENT_ID) {
			params.put("client_id", md.clientId);
		} else if (md.clientId != null) {
			headers.put("Authorization", new BasicAuthentication(md.clientId, md.clientSecret)
					.getAuthenticationHeaderValue(null));
		}
		// This header is put before send merges additionnalHttpHeaders, so an additional header
		// with the same name replaces it.
		headers.put("Accept", "application/json");

		// org.json's optString turns a numeric expires_in such as 3600 into "3600", which
		// storeToken parses. An answer without access_token makes getString throw.
		JSONObject json = new JSONObject(send(md, md.tokenEndpointHttpMethod, md.tokenEndpoint, params, headers, false));
		storeToken(md, json.getString("access_token"), json.optString("refresh_token", null),
				json.optString("expires_in", null));
		return md.accessToken;
	}

	/**
	 * Sends the authorization request, not followed, and returns the redirect's Location.
	 */
	private static String authorize(OAuth2Metadata md, String responseType) throws Exception {
		// The LinkedHashMap keeps insertion order, so the query reads response_type, client_id,
		// redirect_uri, scope, state, and send drops the null ones.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("response_type", responseType);
		params.put("client_id", md.clientId);
		params.put("redirect_uri", md.redirectEndpoint);
		params.put("scope", md.scope);
		params.put("state", md.state);
		return send(md, OAuth2Metadata.HTTP_METHOD_GET, md.authEndpoint, params, new HashMap<String, String>(), true);
	}

	/**
	 * Decodes the name=value pairs of a redirect's query or fragment. An error answer, or one
	 * without the expected parameter, fails with the redirect's parameters.
	 */
	private static Map<String, String> redirectParameters(OAuth2Metadata md, String expected, String pairs)
			throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (pairs != null) {
			// For example, "code=a%2Bb&state=x" gives code "a+b" and state "x". Pairs without '='
			// or with an empty name are dropped, names are not decoded, and a repeated name keeps
			// its last value.
			for (String pair : pairs.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					result.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		// An error redirect such as error=access_denied carries no code, so it fails here, and the
		// message lists what the server sent.
		if (!result.containsKey(expected))
			throw new IOException("No " + expected + " in the redirect from " + md.authEndpoint + ": " + result);
		return result;
	}

	/**
	 * A missing refresh token keeps the old one; expiresIn, in seconds, sets refreshTime from now.
	 */
	private static void storeToken(OAuth2Metadata md, String accessToken, String refreshToken, String expiresIn) {
		md.accessToken = accessToken;
		if (refreshToken != null)
			md.refreshToken = refreshToken;
		// For example, expiresIn "60" sets expiresIn to 60 and refreshTime to now plus 60000 ms.
		// Without expiresIn both keep their earlier values, and a non-numeric value throws
		// NumberFormatException.
		if (expiresIn != null) {
			md.expiresIn = Long.parseLong(expiresIn);
			md.refreshTime = System.currentTimeMillis() + md.expiresIn * 1000;
		}
	}

	/**
	 * Sends one request, tried up to numberOfAttempts times, with the additional parameters and
	 * headers of the metadata; parameters without a value are left out. Returns the Location of a
	 * 3xx answer when redirect is true, else the body of a 2xx answer; any other answer fails with
	 * its status and body.
	 */
	private static String send(OAuth2Metadata md, String method, String url, Map<String, String> params,
			Map<String, String> headers, boolean redirect) throws Exception {
		// These are merged into the caller's maps after the grant's own entries. putAll replaces a
		// same-named value in its original position and appends new names at the end.
		if (md.additionnalParameters != null)
			params.putAll(md.additionnalParameters);
		if (md.additionnalHttpHeaders != null)
			headers.putAll(md.additionnalHttpHeaders);
		// The form is built once, before the loop, so every attempt sends the same parameters.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() == null)
				continue;
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		boolean get = OAuth2Metadata.HTTP_METHOD_GET.equalsIgnoreCase(method);
		String target = get ? url + (url.contains("?") ? "&" : "?") + form : url;

		for (int attempt = 1;; attempt++) {
			try {
				md.getLogger().debug("OAuth2 " + method + " " + url + " (" + params.keySet() + ")");
				HttpURLConnection con = open(md, target);
				// Any method other than GET, compared ignoring case and including a null method,
				// is sent as POST.
				con.setRequestMethod(get ? OAuth2Metadata.HTTP_METHOD_GET : OAuth2Metadata.HTTP_METHOD_POST);
				// Redirects are not followed, so authorize can read the 3xx Location itself, and a
				// redirect from the token endpoint counts as a failure.
				con.setInstanceFollowRedirects(false);
				for (Map.Entry<String, String> header : headers.entrySet())
					con.setRequestProperty(header.getKey(), header.getValue());
				if (!get) {
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = con.getOutputStream()) {
						out.write(form.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				int status = con.getResponseCode();
				// Answers of 400 and above are read from the error stream so their body can go
				// into the failure message. A missing stream gives an empty body.
				InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				md.getLogger().debug("OAuth2 " + url + " answered " + status);
				// Integer division picks the status class: 302 / 100 is 3, which redirect mode
				// wants, and 200 / 100 is 2, which plain mode wants. Any other status throws here.
				if (status / 100 != (redirect ? 3 : 2))
					throw new IOException("OAuth2 request to " + url + " failed with HTTP " + status + ": " + body);
				return redirect ? con.getHeaderField("Location") : body;
			} catch (Exception e) {
				md.getLogger().warn("OAuth2 request to " + url + " failed, attempt " + attempt + " of "
						+ md.numberOfAttempts, e);
				if (attempt >= md.numberOfAttempts)
					throw e;
			}
		}
	}

	/**
	 * Opens the connection with the metadata's timeout and proxy; turning either verification off
	 * affects this connection only.
	 */
	private static HttpURLConnection open(OAuth2Metadata md, String target) throws Exception {
		URL url = new URL(target);
		Proxy proxy = md.getProxy();
		HttpURLConnection con = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
		// One value sets both the connect and read timeouts, in milliseconds. Zero or a negative
		// value leaves the connection's defaults.
		if (md.connectionTimeout > 0) {
			con.setConnectTimeout(md.connectionTimeout);
			con.setReadTimeout(md.connectionTimeout);
		}
		if (con instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) con;
			if (!md.enableCertificateVerification) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				https.setSSLSocketFactory(context.getSocketFactory());
			}
			if (!md.enableHostnameVerification)
				https.setHostnameVerifier((host, session) -> true);
		}
		return con;
	}

}
