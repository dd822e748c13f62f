package com.dalmeno.web;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class Response<T> {
	public static final int UNINITIALIZED = 0;
	public static final int OK = 200;
	public static final int CREATED = 201;
	public static final int NO_CONTENT = 204;
	public static final int NOT_MODIFIED = 304;
	public static final int NOT_FOUND = 404;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int CONFLICT = 409;
	public static final int UNPROCESSABLE_ENTITY = 422;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int TIMEOUT_ERROR = 1000;
	public static final int INTERNAL_WEB_CLIENT_ERROR = 1001;
	
	

	private int statusCode = UNINITIALIZED;
	private Exception internalWebClientException = null;
	private byte[] body;
	
	private T domain;
	
	private Map<String, List<String>> headerFields;

	/**
	 * Get status code of HTTP response usually you should compare returned
	 * status code with some of constants of this class
	 * 
	 * @return int status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	/**
	 * Exception thrown while making the request, if any
	 */
	public Exception getInternalWebClientException() {
		return internalWebClientException;
	}

	public void setInternalWebClientException(Exception internalWebClientException) {
		this.internalWebClientException = internalWebClientException;
	}

	/**
	 * Get byte[] body of HTTP response usually you use {@link #getStringBody} instead
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * Get body of HTTP response as {@link String}
	 */
	public String getStringBody() {
		try {
			return getBody() != null ? new String(getBody(), "UTF-8") : "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return getStringBody();
	}
	
	

	public T toDomain() {
		return domain;
	}

	public void bindDomain(T domain) { 
		this.domain = domain; 
	}
		
	
	public String getHeaderField(String name) {
		if (headerFields == null)
			return null;
		List<String> values = headerFields.get(name);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}
	
	public Map<String, List<String>> getHeaderFields() { 
		return headerFields; 
	}

	public void setHeaderFields(Map<String, List<String>> headerFields) {
		this.headerFields = headerFields;
	}
	
	
}
