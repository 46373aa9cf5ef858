/*
 * Contract for sending a described request and returning its response.
 */
package com.zenriza.connector.httprest.core;

public interface WebServiceInvoker {

	WebServiceExchange.WebServiceResponse handleRequest(WebServiceMetaData wsInfo, WebServiceExchange request) throws Exception;

}
