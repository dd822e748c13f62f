package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.domain.User;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web data access object representing a single offline data file.
 * 
 * @see OfflineData
 *
 */
public class OfflineDataWdao extends Wdao {

	/**
	 * The file this DAO stands for. Overloads without a data code or hash read them from here, and
	 * successful HEAD checks overwrite its hash with the returned ETag.
	 */
	private OfflineData offlineData;
	
	/**
	 * The file is stored as given. With null, every overload that reads its code or hash throws
	 * NullPointerException.
	 */
	public OfflineDataWdao(OfflineData offlineData){
		this.offlineData = offlineData;
	}

	/**
	 * Retrieves offline data files available for current user. <br>
	 * If no user is logged in, the request is sent without authorization.
	 * 
	 * @see OfflineData#setAvailable(List)
	 * @return retrieved list of {@link OfflineData} objects
	 */
	public Response<List<OfflineData>> loadAvailable(){

		// 1) build request
		Request request = new Request();
		// Offline data file requests go to the offline data server, while every ratings request in
		// this class goes to the API server.
		request.setDomain(Dalmeno.getDefaultOfflineDataServerHost());
		request.setPort(Dalmeno.getDefaultOfflineDataServerPort());
		request.setPath("api/data");
		// Without a signed-in user no Authorization header is added at all, rather than an empty
		// bearer value.
		if(User.isSignedIn()){
			request.setHeader("Authorization", "Bearer " + User.getCurrentAccessToken());
		}
		
		// 2) prepare retrieved data
		List<OfflineData> available = new ArrayList<OfflineData>();

		// 3) run request
		Response<List<OfflineData>> response = InternalWebClient.makeRequest(request, new Response<List<OfflineData>>());

		// 4) parse fetched data
		if(response.getStatusCode() == Response.OK){
			// A non-OK status leaves the list empty, and a JSON error keeps the entries parsed
			// before it. In both cases the list still reaches OfflineData.setAvailable and the
			// response.
			try {
				JSONArray array = new JSONArray(response.getStringBody());
				for(int i=0; i < array.length(); i++){	
					JSONObject json = array.getJSONObject(i);
					OfflineData offlineData = new OfflineData();
					// Each element must carry "name" and "md5". A missing key throws JSONException
					// and ends the loop.
					offlineData.setDataCode(json.getString("name"));
					offlineData.setHash(json.getString("md5"));	
					available.add(offlineData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// 5) cache fetched data in OfflineData model
		OfflineData.setAvailable(available);
		
		// 6) bind loaded data to Response object
		response.bindDomain(available);
		
		// 7) cache last web request & response data as DAO state
		setLastRequest(request);
		setLastResponse(response);
		
		// 8) return response
		return response;
	}
	
	/**
	 * Generates direct download link for offline data file with specific <code>dataCode</code>.
	 * Generated link has <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @param dataCode
	 * @return generated link
	 */
	public String generateDownloadLinkFor(String dataCode){
		// The token is read once, when the link is built, so the link keeps the token current at
		// that moment.
		return generateDownloadLinkFor(dataCode, User.getCurrentAccessToken());
	}
	
	/**
	 * Generates direct download link for current offline data file.
	 * Generated link has <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @return generated link
	 */
	public String generateDownloadLink(){
		return generateDownloadLink(User.getCurrentAccessToken());
	}
	
	/**
	 * Generates direct download link for current offline data file.
	 * Generated link has <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @param accessToken <i>access_token</i> which will be attached to generated link
	 * @return generated link
	 */
	public String generateDownloadLink(String accessToken){
		// Needs a DAO file with a data code, because the code becomes the last path segment.
		return generateDownloadLinkFor(offlineData.getDataCode(), accessToken);
	}
	
	/**
	 * Generates direct download link for offline data file with specific <code>dataCode</code>.
	 * Generated link has specified <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @param accessToken <i>access_token</i> which will be attached to generated link
	 * @return generated link
	 */
	public String generateDownloadLinkFor(String dataCode, String accessToken){
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultOfflineDataServerHost());
		request.setPort(Dalmeno.getDefaultOfflineDataServerPort());
		request.setPath("api/data/" + dataCode);
		// The token is a query parameter rather than a header, so the URL works on its own as a
		// direct download link.
		request.setParam("access_token", accessToken);
		return request.getUrl();
	}
	
	/**
	 * Generates direct download link for current offline data file ratings.
	 * Generated link has <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @return generated link
	 */
	public String generateDownloadRatingsLink(){
		return generateDownloadRatingsLink(User.getCurrentAccessToken());
	}
	
	/**
	 * Generates direct download link for current offline data file ratings.
	 * Generated link has specified <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @param accessToken <i>access_token</i> which will be attached to generated link
	 * @return generated link
	 */
	public String generateDownloadRatingsLink(String accessToken){
		// This file's data code is passed as the country parameter.
		return generateDownloadRatingsLinkFor(offlineData.getDataCode(),accessToken);
	}
	
	/**
	 * Generates direct download link for offline data file ratings with specific <code>country</code> iso2 code.
	 * Generated link has <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @param country
	 * @return generated link
	 */
	public String generateDownloadRatingsLinkFor(String country){
		return generateDownloadRatingsLinkFor(country, User.getCurrentAccessToken());
	}
	
	/**
	 * Generates direct download link for offline data file ratings with specific <code>country</code> iso2 code.
	 * Generated link has specified  <i>access_token</i> attached to it.<br>
	 * If user is not logged in, generated link does not work.
	 * 
	 * @param country
	 * @param accessToken <i>access_token</i> which will be attached to generated link
	 * @return generated link
	 */
	public String generateDownloadRatingsLinkFor(String country, String accessToken){
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		// Ratings paths start with a slash, unlike the offline data paths "api/data".
		request.setPath("/api/countries/roads");
		request.setParam("country", country);
		request.setParam("access_token", accessToken);
		return request.getUrl();
	}
	
	/**
	 * Checks if offline data file with given <code>dataCode</code> and <code>hash</code> is up-to
	 * date.<br>
	 * 
	 * @param dataCode
	 * @param hash
	 * @return <code>true</code> if update is available for given data file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isUpdateAvailableFor(String dataCode, String hash){
		return isUpdateAvailableFor(dataCode, hash, User.getCurrentAccessToken());
	}
	
	/**
	 * Checks if offline data file represented by this DAO is up-to
	 * date.<br>
	 * 
	 * @throws RuntimeException if no DAO data file is set
	 * @return <code>true</code> if update is available for given data file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isUpdateAvailable(){
		return isUpdateAvailable(offlineData.getHash());
	}
	
	/**
	 * Checks if offline data file represented by this DAO is up-to
	 * date.<br>
	 * 
	 * @throws RuntimeException if no DAO data file is set
	 * @param hash
	 * @return <code>true</code> if update is available for given data file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isUpdateAvailable(String hash){
		return isUpdateAvailable(hash, User.getCurrentAccessToken());
	}
	
	/**
	 * Checks if offline data file represented by this DAO is up-to
	 * date.<br>
	 * 
	 * @throws RuntimeException if no DAO data file is set
	 * @param hash
	 * @param accessToken
	 * @return <code>true</code> if update is available for given data file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isUpdateAvailable(String hash, String accessToken){
		return isUpdateAvailableFor(offlineData.getDataCode(), hash, accessToken);
	}
	
	/**
	 * Checks if offline data file with given <code>dataCode</code> and <code>hash</code> is up-to
	 * date.<br>
	 * 
	 * @param dataCode
	 * @param hash
	 * @param accessToken
	 * @return <code>true</code> if update is available for given data file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isUpdateAvailableFor(String dataCode, String hash, String accessToken){
		
		// 1) build request
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultOfflineDataServerHost());
		request.setPort(Dalmeno.getDefaultOfflineDataServerPort());
		request.setPath("api/data/" + dataCode);
		// The header is always set, so a null token is sent as the text "Bearer null".
		request.setHeader("Authorization", "Bearer " + accessToken);
		// With the known hash in If-None-Match, a 200 means the server's ETag differs, so an
		// update exists. A 304 Not Modified reads as false.
		request.setHeader("If-None-Match", hash);
		// HEAD returns headers only, so the check never downloads the file body.
		request.setMethod(Request.Method.HEAD);

		// 2) run request
		Response<Boolean> response = InternalWebClient.makeRequest(request, new Response<Boolean>());
		
		// 3) bind response to domain value
		if(response.getStatusCode() == Response.OK){
			response.bindDomain(true);
			// The new ETag replaces the DAO hash before anything is downloaded. Later
			// isUpdateAvailable() calls compare against that ETag.
			offlineData.setHash(response.getHeaderField("ETag"));
		}else{
			// Every non-200 outcome, including 304 and server errors, is reported as "no update".
			response.bindDomain(false);
		}
		
		// 4) cache last web request & response data as DAO state
		setLastRequest(request);
		setLastResponse(response);
		
		// 5) return response
		return response;
		
	}

	/**
	 * Retrieves hash for offline data file with given code.
	 * 
	 * @param dataCode
	 * @return returned response will have retrieved hash stored in bounded domain object
	 */
	public Response<String> loadHashFor(String dataCode){
		return loadHashFor(dataCode, User.getCurrentAccessToken());
	}
	
	/**
	 * Retrieves hash for offline data file from this DAO.
	 * 
	 * @return returned response will have retrieved hash stored in bounded domain object
	 * @throws RuntimeException if no offline data file is set for this dao
	 */
	public Response<String> loadHash(){
		return loadHashFor(offlineData.getDataCode(), User.getCurrentAccessToken());
	}
	
	/**
	 * Retrieves hash for offline data file with given code.
	 * 
	 * @param dataCode
	 * @param accessToken
	 * @return returned response will have retrieved hash stored in bounded domain object
	 */
	public Response<String> loadHashFor(String dataCode, String accessToken){
		
		// 1) build request
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultOfflineDataServerHost());
		request.setPort(Dalmeno.getDefaultOfflineDataServerPort());
		request.setPath("api/data/" + dataCode);
		// No If-None-Match is sent, so a 200 returns the current ETag whatever hash the caller
		// holds.
		request.setHeader("Authorization", "Bearer " + accessToken);
		request.setMethod(Request.Method.HEAD);
		
		// 2) run request
		Response<String> response = InternalWebClient.makeRequest(request, new Response<String>());
		
		// 3) bind response to domain value
		if(response.getStatusCode() == Response.OK){
			// The ETag is both bound to the response and stored as the DAO file's hash.
			String hash = response.getHeaderField("ETag");
			response.bindDomain(hash);
			offlineData.setHash(response.getHeaderField("ETag"));;
		}else{
			// A non-OK status binds null, so callers must null-check the domain value.
			String hash = null;
			response.bindDomain(hash);
		}
		
		// 4) cache last web request & response data as DAO state
		setLastRequest(request);
		setLastResponse(response);
		
		// 5) return response
		return response;
	}
	
	/**
	 * Checks if offline data file ratings with given <code>country</code> iso2 code and <code>hash</code> are up-to
	 * date.<br>
	 * 
	 * @param country
	 * @param hash
	 * @return <code>true</code> if update is available for given data ratings file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isRatingsUpdateAvailableFor(String country, String hash){
		return isRatingsUpdateAvailableFor(country, hash, User.getCurrentAccessToken());
	}
	
	/**
	 * Checks if offline data file ratings represented by this DAO are up-to
	 * date.<br>
	 * 
	 * @throws RuntimeException if no DAO data file is set
	 * @return <code>true</code> if update is available for given data ratings file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isRatingsUpdateAvailable(){
		return isRatingsUpdateAvailable(offlineData.getHash());
	}
	
	/**
	 * Checks if offline data file ratings represented by this DAO are up-to
	 * date.<br>
	 * 
	 * @throws RuntimeException if no DAO data file is set
	 * @param hash
	 * @return <code>true</code> if update is available for given data ratings file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isRatingsUpdateAvailable(String hash){
		return isRatingsUpdateAvailable(hash, User.getCurrentAccessToken());
	}
	
	/**
	 * Checks if offline data file ratings represented by this DAO are up-to
	 * date.<br>
	 * 
	 * @throws RuntimeException if no DAO data file is set
	 * @param hash
	 * @param accessToken
	 * @return <code>true</code> if update is available for given data ratings file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isRatingsUpdateAvailable(String hash, String accessToken){
		// Like generateDownloadRatingsLink(String), this passes the data code as the country.
		return isRatingsUpdateAvailableFor(offlineData.getDataCode(), hash, accessToken);
	}
	
	/**
	 * Checks if offline data file with given <code>country</code> <code>hash</code> is up-to
	 * date.<br>
	 * 
	 * @param country
	 * @param hash
	 * @param accessToken
	 * @return <code>true</code> if update is available for given data ratings file and <code>false</code>
	 *         otherwise
	 */
	public Response<Boolean> isRatingsUpdateAvailableFor(String country, String hash, String accessToken){
		
		// 1) build request
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("/api/countries/roads");
		request.setParam("country", country);
		request.setHeader("Authorization", "Bearer " + accessToken);
		request.setHeader("If-None-Match", hash);
		request.setMethod(Request.Method.HEAD);

		// 2) run request
		Response<Boolean> response = InternalWebClient.makeRequest(request, new Response<Boolean>());
		
		// 3) bind response to domain value
		if(response.getStatusCode() == Response.OK){
			response.bindDomain(true);
			// The ratings ETag goes into the same hash field as data file ETags, so ratings and
			// data checks overwrite each other's stored value.
			offlineData.setHash(response.getHeaderField("ETag"));
		}else{
			
			response.bindDomain(false);
		}
		
		// 4) cache last web request & response data as DAO state
		setLastRequest(request);
		setLastResponse(response);
		
		// 5) return response
		return response;
		
	}
	
	/**
	 * Retrieves hash for offline data file with given <code>country</code>.
	 * 
	 * @param country
	 * @return returned response will have retrieved hash stored in bounded domain object
	 */
	public Response<String> loadRatingsHashFor(String country){
		return loadRatingsHashFor(country, User.getCurrentAccessToken());
	}
	
	/**
	 * Retrieves hash for offline data file ratings represented by this DAO.
	 * 
	 * @return returned response will have retrieved hash stored in bounded domain object
	 * @throws RuntimeException if no offline data file is set for this dao
	 */
	public Response<String> loadRatingsHash(){
		// The DAO file's data code is used as the country parameter.
		return loadRatingsHashFor(offlineData.getDataCode(), User.getCurrentAccessToken());
	}
	
	/**
	 * Retrieves hash for offline data file with given <code>country</code>.
	 * 
	 * @param country
	 * @param accessToken
	 * @return returned response will have retrieved hash stored in bounded domain object
	 */
	public Response<String> loadRatingsHashFor(String country, String accessToken){
		
		// 1) build request
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("/api/countries/roads");
		request.setParam("country", country);
		request.setHeader("Authorization", "Bearer " + accessToken);
		request.setMethod(Request.Method.HEAD);
		
		// 2) run request
		Response<String> response = InternalWebClient.makeRequest(request, new Response<String>());
		
		// 3) bind response to domain value
		if(response.getStatusCode() == Response.OK){
			String hash = response.getHeaderField("ETag");
			response.bindDomain(hash);
			offlineData.setHash(response.getHeaderField("ETag"));;
		}else{
			String hash = null;
			response.bindDomain(hash);
		}
		
		// 4) cache last web request & response data as DAO state
		setLastRequest(request);
		setLastResponse(response);
		
		// 5) return response
		return response;
	}
}
