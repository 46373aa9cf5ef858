package com.zenriza.connector.httprest.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
		Map<String, Object> map = OAuth2Utils.convertPropertiesToMap(props);
		assertEquals(Map.of("type", "oauth2", "scope", List.of("openid", "profile"),
				"additionalHttpHeaders", Map.of("X-Tenant", "t1", "Accept", "json")), map);
	}

}
