package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web data access object for an access token and the profile of its user.
 * 
 * @see Token
 */
public class TokenWdao extends Wdao {

	private Token token;

	public TokenWdao(Token token) {
		this.token = token;
	}

	/**
	 * Checks a saved access token with the server and loads its user's profile.
	 * 
	 * @return the token with its user on 200; 401 when the token is unknown
	 */
	public Response<Token> load(String accessToken) {
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("api/token");
		request.setHeader("Authorization", "Bearer " + accessToken);

		Response<Token> response = InternalWebClient.makeRequest(request, new Response<Token>());

		if (response.getStatusCode() == Response.OK) {
			try {
				// A body without access_token, user or the user's firstName throws here; the
				// response then keeps its 200 status but has no token bound.
				JSONObject json = new JSONObject(response.getStringBody());
				// The token given to the constructor is filled in place, and that same object is
				// bound to the response.
				token.setAccessToken(json.getString("access_token"));
				JSONObject userJson = json.getJSONObject("user");
				User user = new User();
				user.setFirstName(userJson.getString("firstName"));
				// These three may be missing or JSON null; isNull is true for both, so either
				// leaves the field unset.
				if (!userJson.isNull("lastName")) user.setLastName(userJson.getString("lastName"));
				if (!userJson.isNull("email")) user.setEmail(userJson.getString("email"));
				if (!userJson.isNull("avatar")) user.setAvatar(userJson.getString("avatar"));
				token.setUser(user);
				response.bindDomain(token);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Recorded for every status, not only for 200.
		setLastRequest(request);
		setLastResponse(response);
		return response;
	}
}
