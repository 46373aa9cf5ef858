/*
 * Drives WebServiceMetaData.init, which builds the full URL from baseUrl and resource and splits
 * it into literal and {placeholder} parts. init also records each parameter's index among those
 * parts and picks the response coded "default". A placeholder with no matching parameter makes
 * init throw.
 */
package com.zenriza.connector.httprest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebServiceMetaDataTest {

	static WebServiceMetaData.WebServiceResponseMetaData response(String code) {
		WebServiceMetaData.WebServiceResponseMetaData response = new WebServiceMetaData.WebServiceResponseMetaData();
		response.code = code;
		return response;
	}

	@Test
	void initJoinsUrlAndSplitsPlaceholders() {
		WebServiceMetaData md = new WebServiceMetaData();
		WebServiceMetaData.Parameter user = new WebServiceMetaData.Parameter();
		WebServiceMetaData.Parameter order = new WebServiceMetaData.Parameter();
		md.parameterByKey = Map.of("user", user, "order", order);
		md.responseByKey = List.of(response("200"), response("default"), response("404"));
		md.baseUrl = "http://api.test/v1/";
		md.resource = "/users {user}/orders/{order}";
		md.init();

		// The doubled slash between base and resource collapses to one, and the space before
		// {user} comes out as a slash.
		assertEquals("http://api.test/v1/users/{user}/orders/{order}", md.getUrl());
		assertEquals(List.of("http://api.test/v1/users/", "{user}", "/orders/", "{order}"), md.getUrlParts());
		// urlPosition is the placeholder's index in getUrlParts: {user} is part 1 and {order} is
		// part 3.
		assertEquals(1, user.urlPosition);
		assertEquals(3, order.urlPosition);
		assertSame(md.responseByKey.get(1), md.defaultResponse);

		md.baseUrl = "http://api.test/v1";
		md.resource = "status";
		md.init();
		assertEquals("http://api.test/v1/status", md.getUrl());
		// A URL without placeholders stays a single part, and a missing slash between base and
		// resource is added.
		assertEquals(List.of("http://api.test/v1/status"), md.getUrlParts());

		md.resource = "items/{id}";
		RuntimeException e = assertThrows(RuntimeException.class, md::init);
		assertEquals("Missing path parameter : id. Please add the parameter to the metadata.", e.getMessage());
	}

}
