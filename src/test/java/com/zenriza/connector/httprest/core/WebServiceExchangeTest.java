/*
 * Checks that WebServiceExchange keeps one response per status code in its responses map, with the
 * last one added winning. It also checks that addException stores the exception's message and its
 * stack trace text under two keys of that same map.
 */
package com.zenriza.connector.httprest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WebServiceExchangeTest {

	@Test
	void keepsResponsesByCodeAndExceptions() {
		WebServiceExchange exchange = new WebServiceExchange();
		WebServiceExchange.WebServiceResponse first = new WebServiceExchange.WebServiceResponse();
		WebServiceExchange.WebServiceResponse second = new WebServiceExchange.WebServiceResponse();
		exchange.addResponseExchange("200", first);
		exchange.addResponseExchange("404", first);
		// A second response for "200" replaces the first, while one object may sit under several
		// codes.
		exchange.addResponseExchange("200", second);
		assertSame(second, exchange.responses.get("200"));
		assertSame(first, exchange.responses.get("404"));

		exchange.addException(new IllegalStateException("connection reset"));
		assertEquals("connection reset", exchange.responses.get("technicalErrorMessage"));
		String trace = (String) exchange.responses.get("technicalErrorException");
		assertTrue(trace.startsWith("java.lang.IllegalStateException: connection reset"), trace);
		assertTrue(trace.contains("at com.zenriza.connector.httprest.core.WebServiceExchangeTest"), trace);
	}

}
