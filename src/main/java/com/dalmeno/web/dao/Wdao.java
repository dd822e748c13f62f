package com.dalmeno.web.dao;

import com.dalmeno.web.Request;
import com.dalmeno.web.Response;

/**
 * Base of the web data access objects: keeps the last request and response as the DAO's state.
 */
public abstract class Wdao {

	private Request lastRequest;
	private Response<?> lastResponse;

	public Request getLastRequest() {
		return lastRequest;
	}

	protected void setLastRequest(Request lastRequest) {
		this.lastRequest = lastRequest;
	}

	public Response<?> getLastResponse() {
		return lastResponse;
	}

	protected void setLastResponse(Response<?> lastResponse) {
		this.lastResponse = lastResponse;
	}
}
