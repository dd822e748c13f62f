/*
 * Builds an HTTP request from scheme, host, port, path, query parameters, method, headers and
 * body, and renders it as a URL string. Each instance starts with a copy of a class-wide default
 * header map, plus a bearer token when a user is signed in. Choosing a method rewrites the Accept
 * and Content-Type headers. getUrl appends an encoded query string only once a parameter has been
 * set.
 */
package com.dalmeno.web;

import com.dalmeno.domain.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	public static enum Method {
		GET, HEAD, POST, PUT, DELETE
	}

	/**
	 * Static and shared by every Request, so a header added here reaches only requests constructed
	 * afterwards. The serialVersionUID is there because this anonymous subclass inherits HashMap's
	 * Serializable.
	 */
	private static Map<String, String> defaultHeaders = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("Accept", "application/json");
		}
	};

	public static void addDefaultHeader(String name, String value) {
		defaultHeaders.put(name, value);
	}

	/**
	 * Adds custom deviceId to default headers
	 */
	public static void addPhoneId(String id) {
		addDefaultHeader("X-device-id", id);
	}

	/**
	 * Created lazily by setParam and null until the first parameter; getUrl checks that null to
	 * leave out the query string.
	 */
	private Map<String, Object> params;
	private String scheme = "http";
	private String domain = "mapsvc.example";
	private int port = 80;
	private String path = "";
	private Method method = Method.GET;
	private byte[] body = null;

	private Map<String, String> headers = new HashMap<String, String>();

	public Request() {
		headers.putAll(defaultHeaders);

		if (User.isSignedIn())
			headers.put("Authorization", "Bearer " + User.getCurrentAccessToken());

	}

	public void setParam(String name, String value) {
		if (params == null)
			params = new HashMap<String, Object>();
		params.put(name, value);
	}

	/**
	 * A list value expands into one key=value pair per element. Setting the same name again
	 * replaces the earlier value.
	 */
	public void setParam(String name, List<String> value) {
		if (params == null)
			params = new HashMap<String, Object>();
		params.put(name, value);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	public String getHeader(String name) {
		return headers.get(name);
	}
	
	public Object removeHeader(String name) { 
		return headers.remove(name); 
	}
	
	public Object getParam(String name) { 
		return (params != null) ? params.get(name) : "";  
	}

	@SuppressWarnings("unchecked")
	public String getParamsString() {
		// Each pair is appended with a trailing '&', and the last character is deleted afterwards.
		// {lang: en} gives "?lang=en&" and then "?lang=en", and a list k=[a,b] gives "?k=a&k=b".
		// An empty non-null map deletes the '?' itself and gives "".
		StringBuilder sb = new StringBuilder("?");
		
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			try {
				if (entry.getValue() instanceof List) {
					for (Object o : (List<Object>)entry.getValue()) {
						sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
						sb.append('=');
						sb.append(URLEncoder.encode(o.toString(), "UTF-8"));
						sb.append('&');
					}
						
				} else {
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					sb.append('=');
					sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
					sb.append('&');
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		// The headers change now, so a custom Content-Type or Accept must be set after this call
		// to survive. HEAD and DELETE drop both headers, GET keeps only a JSON Accept, and POST
		// and PUT set both to JSON.
		switch (method) {
		case HEAD:
			removeHeader("Content-Type");
			removeHeader("Accept");
			break;
			
		case GET:
			setResponseType("application/json");
			removeHeader("Content-Type");
			break;
			
		case DELETE:
			removeHeader("Accept");
			removeHeader("Content-Type");
			break;
		
		case POST:
		case PUT:
		    setResponseType("application/json");
			setContentType("application/json");
			break;
		default:
			break;
		}
		this.method = method;
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public void setContentType(String contentType) {
		setHeader("Content-Type", contentType);
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setStringBody(String body) {
		setStringBody(body, "UTF-8");
	}

	/**
	 * If the charset is unsupported, the exception is only printed and the previous body stays.
	 */
	public void setStringBody(String body, String charset) {
		try {
			this.body = body.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getResponseType() {
		return getHeader("Accept");
	}

	public void setResponseType(String responseType) {
		setHeader("Accept", responseType);

	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
	    
		StringBuilder sb = new StringBuilder();
		sb.append(getScheme());
		sb.append("://");
		sb.append(getDomain());
		
		// Port 80 is left out whatever the scheme, so an https request with the default port field
		// gets no port suffix.
		if (getPort() != 80) {
			sb.append(":");
			sb.append(getPort());
		}

		sb.append("/");
		sb.append(getPath());

		if (params != null)
			sb.append(getParamsString());

		return sb.toString();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
