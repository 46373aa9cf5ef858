/*
 * Describes one HTTP endpoint through fields filled from JSON: verb, base URL and resource,
 * parameters, request body and response formats, plus retry, timeout, proxy and TLS settings.
 * init() must run after those fields are set; until then getUrl and getUrlParts return null. init
 * picks the response whose code is "default" and joins baseUrl and resource into one URL. It then
 * splits that URL into literal text and {name} placeholders, storing in each named Parameter the
 * index of its placeholder.
 */
package com.zenriza.connector.httprest.core;

import com.zenriza.engine.core.json.annotation.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceMetaData {

	public enum ParameterLocation{
		path,header,query,cookie;
	}
	
	public enum ContentType{
		JSON,XML,TEXT,BINARY,FORM,AUTO;
	}
	
	public static final class Parameter{
		@JsonElement(name="type")
		public String type;
		@JsonElement(name="location")
		public ParameterLocation location;
		@JsonElement(name="required")
		public boolean required;
		@JsonElement(name="allowEmptyValue")
		public boolean allowEmptyValue;
		@JsonElement(name="default")
		public String defaultValue;
		/**
		 * Not mapped from JSON; init sets it to the index of this parameter's placeholder in
		 * getUrlParts(), and it stays 0 for parameters absent from the path.
		 */
		public int urlPosition;
	}
	
	public static final class WebServiceResponseMetaData{
		@JsonElement(name="name")
		public String name;
		@JsonElement(name="code")
		public String code;
		@JsonElement(name="content")
		public ContentMetadata content;
		@JsonElement(name="headers")
		public Map<String, Object> headers;

		@JsonElement(name="cookies")
		public Map<String,CookieMetadata> cookies=new HashMap<String, CookieMetadata>();
	}
	
	public static final class CookieMetadata{
		@JsonElement(name="cookieName")
		public String cookieName;
		@JsonElement(name="valueFormat")
		public String valueFormat;
		@JsonElement(name="valueSelectorRegexp")
		public String valueSelectorRegexp;

	}
	
	public static final class ContentMetadata{
		@JsonElement(name="mediaType")
		public ContentType mediaType;
		@JsonElement(name="contentType")
		public String contentType;
		@JsonElement(name="id")
		public String id;

	}
	
	public static final class MultipartMetadata{
		@JsonElement(name="boundary")
		public String boundary;
		@JsonElement(name="id")
		public String id;
		@JsonElement(name="partName")
		public String partName;
		@JsonElement(name="contentType")
		public String contentType;
		@JsonElement(name="parts")
		public List<PartMetadata> parts;

	}
	
	public static final class PartMetadata{
		@JsonElement(name="partName")
		public String partName;
		@JsonElement(name="partFilename")
		public String partFilename;
		@JsonElement(name="part")
		public ContentMetadata part;
		@JsonElement(name="multipart")
		public MultipartMetadata multipart;

	}
	
	public static final class RequestBody{
		@JsonElement(name="content")
		public ContentMetadata content;
		@JsonElement(name="multipart")
		public MultipartMetadata multipart;
	}
	
	@JsonElement(name="parameters")
	public Map<String, Parameter> parameterByKey;
	
	@JsonElement(name="responses")
	public List<WebServiceResponseMetaData> responseByKey=new ArrayList<WebServiceResponseMetaData>();
	
	
	
	 @JsonElement(name="method")
	public String verb;

	@JsonElement(name="requestbody")
	public RequestBody request;
	

	private String fullUrl;

	
	@JsonElement(name="baseUrl")
	public String baseUrl;
	
	
	@JsonElement(name="resource")
	public String resource;

	@JsonElement(name="outputFileFolder")
	public String outFolder;
	
	@JsonElement(name="logReqRes")
	public String logReqRes;
	
	@JsonElement(name="delayBetweenInvocations")
	public String delayBetweenInvocations;
	
	@JsonElement(name="functionalErrorAcceptanceNumber")
	public String functionalErrorAcceptanceNumber;
	
	@JsonElement(name="functionalErrorRetryNumber")
	public String functionalErrorRetryNumber;
	
	@JsonElement(name="functionalErrorRetryDelay")
	public String functionalErrorRetryDelay;
	
	@JsonElement(name="technicalErrorAcceptanceNumber")
	public String technicalErrorAcceptanceNumber;
	
	@JsonElement(name="technicalErrorRetryNumber")
	public String technicalErrorRetryNumber;
	
	@JsonElement(name="technicalErrorRetryDelay")
	public String technicalErrorRetryDelay;
	
	@JsonElement(name="timeout")
	public String readTimeout;
	
	@JsonElement(name="connectionTimeout")
	public String connectionTimeout;
	
	@JsonElement(name="security")
	public Map<String, Object> securityParams;

	@JsonElement(name="proxy")
	public Map<String, Object> proxyParams;

	@JsonElement(name="keyStore")
	public Map<String, Object> keyStoreParams;

	@JsonElement(name="trustStore")
	public Map<String, Object> trustStoreParams;

	
	@JsonElement(name="enableHostnameVerification")
	public Boolean enableHostnameVerification;
	
	@JsonElement(name="enableCertificateVerification")
	public Boolean enableCertificateVerification;
	
	/**
	 * Literal segments and placeholders in URL order, rebuilt on each init; a placeholder at the
	 * start, or right after another, is preceded by an empty literal entry.
	 */
	private List<String> urlParts;

	/**
	 * Stays null when no response has code "default"; when several do, the last one in the list
	 * wins.
	 */
	public WebServiceResponseMetaData defaultResponse;

	public String getUrl(){
		return fullUrl;
	}

	public void init() {
		for(WebServiceResponseMetaData resp:responseByKey){
			if(resp.code!=null && resp.code.equals("default"))
				defaultResponse=resp;
		}
		
		
		StringBuilder resourceBuilder= new StringBuilder();
		
		// Each space-separated piece gets a leading "/" unless it has one, so "users {id}" becomes
		// "/users/{id}"; a doubled space yields an empty piece and thus "//". Both resource and
		// baseUrl must be non-null here.
		for(String s:resource.split(" ")){
			if(s.startsWith("/"))
				resourceBuilder.append(s);
			else{
				resourceBuilder.append("/");
				resourceBuilder.append(s);
			}
		}
		String r=resourceBuilder.toString();
		this.fullUrl="";
		boolean baseEndWithSlash=baseUrl.endsWith("/");
		boolean resourceStartWithSlash=r.startsWith("/");
		
		if((baseEndWithSlash && !resourceStartWithSlash) || (!baseEndWithSlash && resourceStartWithSlash)){
			this.fullUrl=baseUrl+r;
		}else if(baseEndWithSlash && resourceStartWithSlash){
			this.fullUrl=baseUrl+r.substring(1,r.length());
		}else if(!baseEndWithSlash && !resourceStartWithSlash){
			this.fullUrl=baseUrl+"/"+r;
		}
		
		// split the URL into literal parts and {parameter} placeholders
		String regexp="\\{([^\\}]*)\\}";
		// Group 1 is the text between the braces, which may be empty; a match cannot contain "}".
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(this.fullUrl);
		int start=0;
		urlParts=new ArrayList<String>();
		
		while(m.find()){
			
			int matchStart = m.start();
			urlParts.add(fullUrl.substring(start, matchStart));
			int end = m.end();
			urlParts.add(fullUrl.substring(matchStart, end));
			start=end;
			// Without a parameter map, placeholders are still split out, but no names are checked
			// and no positions are recorded.
			if (this.parameterByKey != null) {
				String parameterName=m.group(1);
				if(parameterName!=null){
					Parameter parameter=this.parameterByKey.get(parameterName);
					if(parameter==null){
						// Every placeholder name must be a key of parameterByKey, or init fails
						// before urlParts is complete.
						throw new RuntimeException("Missing path parameter : "+parameterName+". Please add the parameter to the metadata.");
					}
					else{
						// size()-1 is the index of the placeholder just appended.
						parameter.urlPosition=urlParts.size()-1;
					}
				}

			} 

			
		}
		// The tail is added only when non-empty, so a URL ending in a placeholder ends the list
		// with that placeholder.
		if(start<this.fullUrl.length()){
			urlParts.add(this.fullUrl.substring(start,this.fullUrl.length()));
		}
	}

	public List<String> getUrlParts() {
		return urlParts;
	}

}
