/*
 * Tests that OAuth2Utils.convertPropertiesToMap turns flat dotted property keys into a nested map.
 * A plain key stays a string value, "name.N" keys become a list ordered by N, and "name.N" paired
 * with "name.N.key" become a map from the key to the value.
 */
package com.zenriza.connector.httprest.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OAuth2UtilsTest {

	@Test
	void convertsPlainKeysListsAndMaps() {
		Properties props = new Properties();
		props.setProperty("type", "oauth2");
		props.setProperty("scope.0", "openid");
		props.setProperty("scope.1", "profile");
		props.setProperty("additionalHttpHeaders.0", "t1");
		props.setProperty("additionalHttpHeaders.0.key", "X-Tenant");
		props.setProperty("additionalHttpHeaders.1", "json");
		props.setProperty("additionalHttpHeaders.1.key", "Accept");
		// "additionalHttpHeaders.0.key" gives the map key and "additionalHttpHeaders.0" its value,
		// so X-Tenant maps to t1.
		Map<String, Object> map = OAuth2Utils.convertPropertiesToMap(props);
		assertEquals(Map.of("type", "oauth2", "scope", List.of("openid", "profile"),
				"additionalHttpHeaders", Map.of("X-Tenant", "t1", "Accept", "json")), map);

		// lists keep their index order however the properties are hashed, past index 9 too
		props = new Properties();
		// Twelve indices reach 10 and 11, which sort before 2 as strings, so the expected lists
		// only match if indices are compared as numbers.
		for (int i = 0; i < 12; i++) {
			props.setProperty("scope." + i, "s" + i);
			props.setProperty("additionalHttpHeaders." + i, "v" + i);
			props.setProperty("additionalHttpHeaders." + i + ".key", "X-H" + i);
		}
		map = OAuth2Utils.convertPropertiesToMap(props);
		List<String> scopes = new ArrayList<>();
		Map<String, String> headers = new HashMap<>();
		for (int i = 0; i < 12; i++) {
			scopes.add("s" + i);
			headers.put("X-H" + i, "v" + i);
		}
		assertEquals(scopes, map.get("scope"));
		assertEquals(headers, map.get("additionalHttpHeaders"));
	}

}
