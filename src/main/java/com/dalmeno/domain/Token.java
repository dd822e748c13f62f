package com.dalmeno.domain;

import com.dalmeno.web.dao.TokenWdao;

/**
 * An access token to Dalmeno's API, with the profile of the user it was issued to.
 */
public class Token {

	private String accessToken;
	private User user;

	public Token(String accessToken) {
		this.accessToken = accessToken;
	}

	public static TokenWdao web() {
		return new TokenWdao(new Token(null));
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
