/*
 * Carries the data of one web-service call. The request body and parameters are read in. A
 * responses map is written out, keyed by response code. An exception can be recorded in that same
 * map as its message and its stack-trace text.
 */
package com.zenriza.connector.httprest.core;

import com.zenriza.engine.core.json.annotation.JsonElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class WebServiceExchange {
	@JsonElement(name="responses",serialiazeOnly=true)
	public Map<String,Object> responses=new HashMap<String, Object>();
	@JsonElement(name="requestbody",deserialiazeOnly=true)
	public Map<String,Object> request;
	@JsonElement(name="parameters",deserialiazeOnly=true)
	public Map<String,String> params;
	
	public static class WebServiceResponse{
		@JsonElement(name="headers")
		public Map<String,String> headers=new HashMap<String,String>();
		@JsonElement(name="cookies")
		public Map<String,String> cookies=new HashMap<String,String>();
		@JsonElement(name="content")
		public Object content;
		@JsonElement(name="respinfos")
		public ResponseInformation respInfos;
		@JsonElement(name="rawContent")
		public String rawContent;
	}
	
	public static class ResponseInformation{
		@JsonElement(name="statusCode")
		public String statusCode;//number
		@JsonElement(name="reasonPhrase")
		public String reasonPhrase;
		@JsonElement(name="protocolVersion")
		public String protocolVersion;
	}
	
	public static class WebServiceMultipartContent{
		
	}
	
	public static class WebServiceRequest{

		@JsonElement(name="multipart")
		public Object multipart;
		@JsonElement(name="content")
		public Object content;
		
	}

	public void addResponseExchange(String code, WebServiceResponse resp) {
		// A later response with the same code replaces the earlier one in the HashMap.
		responses.put(code,resp);
		
	}

	/**
	 * Both entries use fixed keys, so a second exception overwrites the first; a null message is
	 * stored as a null value.
	 */
	public void addException(Exception e) {
		responses.put("technicalErrorMessage", e.getMessage());
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Printing into a StringWriter captures the whole trace as a string instead of writing it
		// to standard error.
		e.printStackTrace(pw);
		responses.put("technicalErrorException", sw.toString());
	}
}
