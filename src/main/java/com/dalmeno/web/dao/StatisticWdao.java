/*
 * Fetches rating statistics for a map area, an iso2 code, or the token holder, and writes them
 * into the one Statistic the DAO holds. All overloads reduce to the four-argument statistic. It
 * chooses query parameters by which of iso2 and the envelope is given, then fills five rating
 * slots from keys "1" to "5" of the JSON body.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Statistic;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticWdao extends Wdao {

	/**
	 * Filled in place by every call. Values a later call does not overwrite stay from earlier
	 * calls, such as the road length after a personal request.
	 */
	private Statistic statistic;

	public StatisticWdao(Statistic statistic) {
		this.statistic = statistic;
	}
	
	public Response<Statistic> statistic(int zoom, double minLng, double minLat, double maxLng, double maxLat) {
		// Envelope takes x1, x2, y1, y2, so the longitudes come before the latitudes.
		return statistic(zoom, new Envelope(minLng, maxLng, minLat, maxLat), null, null);
	}
	public Response<Statistic> statistic(int zoom, Coordinate min, Coordinate max) {
		return statistic(zoom, new Envelope(min, max), null, null);
	}
	public Response<Statistic> statistic(int zoom, Envelope e) {
		return statistic(zoom, e, null, null);
	}
	/**
	 * ww is passed as iso2, so it becomes the iso2 parameter and the path is not extended.
	 */
	public Response<Statistic> statistic() {
		return statistic(0, null, "ww", null);
	}	
	public Response<Statistic> statistic(String iso2) {
		return statistic(0, null, iso2, null);
	}	
	public Response<Statistic> personalStatistic() {
		return personalStatistic(User.getCurrentAccessToken());
	}
	/**
	 * The empty iso2 is non-null, so the iso2 branch runs and no envelope is sent. The token makes
	 * the call skip roadsLength.
	 */
	public Response<Statistic> personalStatistic(Token token) {
		return statistic(0, null, "", token.getAccessToken());
	}
	public Response<Statistic> personalStatistic(String accessToken) {
		return statistic(0, null, "", accessToken);
	}
	
	public Response<Statistic> statistic(int zoom, Envelope e, String iso2, String accessToken) {
		Request request = new Request();
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		String path = "api/roads/statistic/";
		// iso2 wins over the envelope. Only when both are null, as in statistic(5, null), does the
		// path get ww appended.
		if(iso2 != null){
			request.setParam("iso2", iso2);
		}else if(e != null){
			request.setParam("zoom", String.valueOf(zoom));
			request.setParam("minLon", String.valueOf(e.getMinX()));
			request.setParam("minLat", String.valueOf(e.getMinY()));
			request.setParam("maxLon", String.valueOf(e.getMaxX()));
			request.setParam("maxLat", String.valueOf(e.getMaxY()));
		}else{
			path = path + "ww";
		}
		if(accessToken != null){
			request.setHeader("Authorization", "Bearer " + accessToken);
		}
		request.setPath(path);
		request.setParam("type", "json");

		System.out.println(request.getUrl());
		
		Response<Statistic> response = new Response<>();
		response = InternalWebClient.makeRequest(request, response);
		
		if(response.getStatusCode() == Response.OK){
			try {
				JSONObject stat = new JSONObject(response.getStringBody());

				// roadsLength is read only without a token, so personal results keep the previous
				// road length.
				if(accessToken == null){
					statistic.setRoadlength(stat.getDouble("roadsLength"));
				}
				// Slot i takes key i+1, and a missing key sets the slot to zero. A body with only
				// key "3" fills slot 2 and zeroes the other four.
				for (int i = 0; i < 5; i++) {
					JSONObject ratingObject = null;
					if(!stat.isNull(String.valueOf(i + 1)))
						ratingObject = stat.getJSONObject(String.valueOf(i + 1));
					if(ratingObject == null){
						statistic.setStatistic(i, 0, 0);
					}else{
						statistic.setStatistic(i, ratingObject.getDouble("length"), ratingObject.getInt("assessmentsNumber"));
					}
					
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
        // Bound even when the status is not OK, in which case the Statistic keeps its previous
        // values.
        response.bindDomain(statistic);

        setLastRequest(request);
        setLastResponse(response);
        return response;
	}
	
}
