/*
 * Runs the OAuth2 grants end to end through getAuthHeader, using parameter maps shaped as the
 * engine builds them, then inspects what reached the servers. The mock server's recorded requests
 * are drained by lastTokenRequest, and the JDK server's handlers add one line per request to
 * jdkRequests, which tests clear before use. Both servers start once and are shared. The /token
 * handler consumes failuresLeft, so a test that sets it must leave it at zero or below.
 */
package com.zenriza.connector.httprest.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenriza.engine.core.ILogger;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The grants against mock-oauth2-server on loopback; what it refuses (the implicit grant, a GET
 * token request, failing answers) against a small JDK HttpServer.
 */
class OAuth2Test {

	static MockOAuth2Server server = new MockOAuth2Server();
	static HttpServer jdk;
	static List<String> jdkRequests = new ArrayList<>();
	static int failuresLeft;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which jdkUrl and the mock's endpoint URLs read
		// back.
		server.start(InetAddress.getLoopbackAddress(), 0);
		jdk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		jdk.createContext("/authorize", ex -> {
			record(ex);
			ex.getResponseHeaders().add("Location", "http://127.0.0.1/cb#access_token=implicit-token&expires_in=60");
			answer(ex, 302, "");
		});
		jdk.createContext("/token", ex -> {
			// Only this refresh token is refused, with the 400 body that the unknown-refresh-token
			// test expects in the error message.
			if (record(ex).contains("refresh_token=not-issued"))
				answer(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"unknown refresh token\"}");
			else
				answer(ex, failuresLeft-- > 0 ? 503 : 200, "{\"access_token\":\"jdk-token\",\"expires_in\":60}");
		});
		jdk.start();
	}

	@AfterAll
	static void stop() {
		server.shutdown();
		jdk.stop(0);
	}

	/** Records the method, the query or form body, and the X-Tenant header. */
	static String record(HttpExchange ex) throws java.io.IOException {
		String query = ex.getRequestURI().getRawQuery();
		// A GET is recorded by its query and a POST by its body. A missing X-Tenant header is
		// recorded as "null".
		String request = ex.getRequestMethod() + " "
				+ (query != null ? query : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) + " "
				+ ex.getRequestHeaders().getFirst("X-Tenant");
		jdkRequests.add(request);
		return request;
	}

	static void answer(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// For the JDK server a length of -1 means no body, while 0 would announce a chunked one.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static String jdkUrl(String path) {
		return "http://127.0.0.1:" + jdk.getAddress().getPort() + path;
	}

	/** A parameter map as OAuth2Utils.convertPropertiesToMap gives it to the engine. */
	static Map<String, Object> oauth2(String flowType, String... keyValues) {
		// keyValues are name, value pairs added after the defaults, so they can replace
		// tokenEndpoint or the client settings. An odd count throws
		// ArrayIndexOutOfBoundsException.
		Map<String, Object> map = new HashMap<>();
		map.put("type", "oauth2");
		map.put("flowType", flowType);
		map.put("tokenEndpoint", server.tokenEndpointUrl("default").toString());
		map.put("clientId", "client");
		map.put("clientSecret", "secret");
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	static String header(Map<String, Object> map) throws Exception {
		return AuthenticationFactory.getAuthHeader(map, "GET", new URL("http://127.0.0.1/api"));
	}

	/** Takes every request the server has recorded and returns the last one to the token endpoint. */
	static RecordedRequest lastTokenRequest() {
		// Every recorded request is drained, not only the newest, so earlier requests are never
		// read by the next call. takeRequest ends the loop by returning null after 100 ms or by
		// throwing, which the catch absorbs.
		RecordedRequest last = null;
		try {
			for (RecordedRequest request; (request = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null;) {
				if (request.getPath().endsWith("/token"))
					last = request;
			}
		} catch (RuntimeException noMoreRequests) {
		}
		return last;
	}

	@Test
	void clientCredentialsSendsBasicHeaderOrParameters() throws Exception {
		assertTrue(header(oauth2(OAuth2Metadata.GRANT_TYPE_4_4)).startsWith("Bearer ey"));
		RecordedRequest request = lastTokenRequest();
		// Without a sendClientCredentialsPolicy, the id and secret travel as a Basic header, and
		// the body holds only grant_type because the null scope is left out.
		assertEquals("Basic Y2xpZW50OnNlY3JldA==", request.getHeader("Authorization"));
		assertEquals("grant_type=client_credentials", request.getBody().readUtf8());

		assertTrue(header(oauth2(OAuth2Metadata.GRANT_TYPE_4_4, "sendClientCredentialsPolicy", "clientIdAndSecret"))
				.startsWith("Bearer ey"));
		request = lastTokenRequest();
		assertNull(request.getHeader("Authorization"));
		// The clientIdAndSecret policy moves them into the form after grant_type and sends no
		// Authorization header.
		assertEquals("grant_type=client_credentials&client_id=client&client_secret=secret", request.getBody().readUtf8());
	}

	@Test
	void passwordGrantSendsUserAndPassword() throws Exception {
		assertTrue(header(oauth2(OAuth2Metadata.GRANT_TYPE_4_3, "username", "alice", "password", "pw"))
				.startsWith("Bearer ey"));
		assertEquals("grant_type=password&username=alice&password=pw", lastTokenRequest().getBody().readUtf8());
	}

	@Test
	void authorizationCodeGrantThenRefreshToken() throws Exception {
		Map<String, Object> map = oauth2(OAuth2Metadata.GRANT_TYPE_4_1, "authorizationEndpoint",
				server.authorizationEndpointUrl("default").toString(), "redirectionEndpoint", "http://127.0.0.1/cb");
		// A scope list reaches the form as "openid+profile": the entries are joined with a space,
		// which form encoding turns into "+".
		map.put("scope", new ArrayList<>(List.of("openid", "profile")));
		assertTrue(header(map).startsWith("Bearer ey"));
		String body = lastTokenRequest().getBody().readUtf8();
		assertTrue(body.startsWith("grant_type=authorization_code&code="), body);
		assertTrue(body.endsWith("&redirect_uri=http%3A%2F%2F127.0.0.1%2Fcb&scope=openid+profile"), body);

		// a refresh token the server issued is exchanged
		OAuth2Metadata md = new OAuth2Metadata();
		md.flowType = OAuth2Metadata.GRANT_TYPE_4_1;
		md.authEndpoint = server.authorizationEndpointUrl("default").toString();
		md.tokenEndpoint = server.tokenEndpointUrl("default").toString();
		md.redirectEndpoint = "http://127.0.0.1/cb";
		md.clientId = "client";
		md.scope = "openid";
		OAuth2.getAccessToken(md);
		assertTrue(md.refreshToken != null && md.refreshTime > System.currentTimeMillis());
		md.clientSecret = "s3cr3t";
		String printed = md.toString();
		assertFalse(printed.contains(md.accessToken) || printed.contains(md.refreshToken) || printed.contains("s3cr3t"),
				printed);
		// A refresh token with no flowType still works, because getAccessToken checks refreshToken
		// before flowType.
		assertTrue(header(oauth2(null, "refreshToken", md.refreshToken)).startsWith("Bearer ey"));
		assertTrue(lastTokenRequest().getBody().readUtf8().startsWith("grant_type=refresh_token&refresh_token="));

	}

	@Test
	void unknownRefreshTokenFailsWithServersError() {
		// mock-oauth2-server answers any refresh token, so the JDK server refuses this one
		Exception e = assertThrows(Exception.class,
				() -> header(oauth2(null, "refreshToken", "not-issued", "tokenEndpoint", jdkUrl("/token"))));
		assertTrue(e.getMessage().contains("HTTP 400: {\"error\":\"invalid_grant\",\"error_description\":\"unknown refresh token\"}"),
				e.getMessage());
	}

	@Test
	void givenAccessTokenIsUsedWithoutRequest() throws Exception {
		// With a 3600-second lifetime the given token is returned as is, so the unusable
		// tokenEndpoint is never contacted.
		Map<String, Object> map = oauth2(OAuth2Metadata.GRANT_TYPE_4_4, "accessToken", "given", "expiresIn", "3600");
		map.put("tokenEndpoint", "http://127.0.0.1:1/unused");
		assertEquals("Bearer given", header(map));
	}

	@Test
	void implicitGrantReadsTokenFromFragment() throws Exception {
		jdkRequests.clear();
		assertEquals("Bearer implicit-token", header(oauth2(OAuth2Metadata.GRANT_TYPE_4_2,
				"authorizationEndpoint", jdkUrl("/authorize"), "redirectionEndpoint", "http://127.0.0.1/cb")));
		// Only one request was made, because the token came from the fragment. Null scope and
		// state were left out, and no X-Tenant header was sent.
		assertEquals(List.of("GET response_type=token&client_id=client&redirect_uri=http%3A%2F%2F127.0.0.1%2Fcb null"),
				jdkRequests);
	}

	@Test
	void getTokenRequestCarriesAdditionalParametersAndHeaders() throws Exception {
		jdkRequests.clear();
		Map<String, Object> map = oauth2(OAuth2Metadata.GRANT_TYPE_4_4, "tokenEndpoint", jdkUrl("/token"),
				"tokenEndpointHttpMethod", "GET", "sendClientCredentialsPolicy", "clientId");
		map.put("authorizationParameter", Map.of("audience", "api"));
		map.put("additionalHttpHeaders", Map.of("X-Tenant", "t1"));
		assertEquals("Bearer jdk-token", header(map));
		assertEquals(List.of("GET grant_type=client_credentials&client_id=client&audience=api t1"), jdkRequests);
	}

	@Test
	void failedTriesAreRetriedAndLogged() throws Exception {
		List<String> log = new ArrayList<>();
		OAuth2Metadata md = new OAuth2Metadata();
		OAuth2Utils.setLog4JLogger(md, new ILogger() {
			public void debug(String message) {
				log.add("debug " + message);
			}

			public void warn(String message, Exception e) {
				log.add("warn " + e.getMessage());
			}

			public void warn(String message) {
				log.add("warn " + message);
			}
		});
		md.flowType = OAuth2Metadata.GRANT_TYPE_4_4;
		md.tokenEndpoint = jdkUrl("/token");
		// Two attempts against one planned 503: the first fails and is logged as a warning, and
		// the retry gets the token.
		md.numberOfAttempts = 2;
		failuresLeft = 1;
		assertEquals("jdk-token", OAuth2.getAccessToken(md));
		// No tokenEndpointHttpMethod is set, so the request goes out as POST, and its debug line
		// is the first entry logged.
		assertTrue(log.get(0).startsWith("debug OAuth2 POST " + md.tokenEndpoint), log.toString());
		assertTrue(log.contains("warn OAuth2 request to " + md.tokenEndpoint + " failed with HTTP 503: "
				+ "{\"access_token\":\"jdk-token\",\"expires_in\":60}"), log.toString());

		failuresLeft = 2;
		// Clearing the token forces a new request, since the refreshTime from the last answer
		// still lies ahead. Two planned failures use up both attempts, and the IOException reaches
		// the caller.
		md.accessToken = null;
		assertThrows(java.io.IOException.class, () -> OAuth2.getAccessToken(md));
		// Still without a token and with no refresh token stored, an unknown flowType reaches the
		// final branch of getAccessToken.
		md.flowType = "Device Grant";
		assertThrows(IllegalArgumentException.class, () -> OAuth2.getAccessToken(md));
		assertThrows(IllegalArgumentException.class, () -> OAuth2.CredentialMode.fromLabel("bogus"));
	}

}
