/*
 * Turns recorded velocity entries into per-road average velocities and posts them to the API
 * server in batches. calculate drops entries outside the velocity range and looks up a road from
 * the first usable entry of each pass. It collects the entries whose 5-unit circle intersects that
 * road and averages their velocities into one pair. sendData groups a batch by average value, and
 * saveVelocity posts the groups as JSON. Successive sends are spaced about two seconds apart, and
 * only entries from accepted batches are returned.
 */
package com.dalmeno.web.dao;

import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.Road;
import com.dalmeno.domain.RoadVelocityEntry;
import com.dalmeno.util.GeometryUtil;
import com.dalmeno.web.InternalWebClient;
import com.dalmeno.web.Request;
import com.dalmeno.web.Response;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web data access object representing a single road velocity.
 * 
 *
 */
public class RoadVelocityWdao extends Wdao {
	
	private RoadVelocityEntry entry;
	
	public RoadVelocityWdao(RoadVelocityEntry entry) {
		this.entry = entry;
	}

	
	public List<RoadVelocityEntry> save(List<RoadVelocityEntry> list){
		return calculate(list);
	}
	
	/**
	 * Matches entries to nearby roads, averages their velocities per road and sends
	 * the averages in batches.
	 * 
	 * @return entries whose data was sent successfully
	 */
	private List<RoadVelocityEntry> calculate(List<RoadVelocityEntry> list){
		if(list == null || list.isEmpty())
			return Collections.emptyList();
		
		GeometryUtil util = GeometryUtil.create();
		List<Object[]> velocities = new LinkedList<Object[]>();
		List<Object[]> data = new LinkedList<Object[]>();
		List<RoadVelocityEntry> send = new LinkedList<RoadVelocityEntry>();
		List<RoadVelocityEntry> toRemove = new LinkedList<RoadVelocityEntry>();

		int changeCounter = 0;
		boolean isNewRoadNeeded = true;
		Road road = null;
		long sended = 0l;
		
		while(list.size() != 0 || changeCounter == list.size()){
			for (int i = 0; i < list.size(); i++) {		
				if(list.get(i).getVelocity() < 2.73 || list.get(i).getVelocity() > 69){
					toRemove.add(list.remove(i));
					changeCounter++;
					continue;
				}
				
				Coordinate coord = list.get(i).getLocation();
				
				if(isNewRoadNeeded){
					// The road found at this coordinate, searched with the argument 18, is matched
					// against the rest of this pass. A status of 400 or above moves the entry to
					// toRemove without a road.
					Response<Road> response = Road.web().searchByLngLat(coord.x, coord.y, 18);
					if(response.getStatusCode() >= 400){
						toRemove.add(list.get(i));
						list.remove(i);
						changeCounter++;
						continue;
					}
					road = response.toDomain();
					velocities = new LinkedList<>();
					isNewRoadNeeded = false;
				}
				
				Geometry circle = util.expandToCircle(coord, 5);
				// Matching entries contribute a (token, velocity) pair and are consumed. The i--
				// keeps the entry shifted into index i from being skipped.
				if(road != null && road.getGeometry().intersects(circle)){
					velocities.add(new Object[] {road.getToken(), list.get(i).getVelocity()});
					toRemove.add(list.remove(i));
					i--;
				}
			}
	
			if(velocities != null && !velocities.isEmpty()){
				// Each pass collapses its pairs into one averaged pair, and the next pass looks up
				// a fresh road.
				data.add(calculateAvarageVelocity(velocities));
				velocities = null;
				changeCounter++;
				isNewRoadNeeded = true;
				
				// Once 30 averages accumulate they are sent. A failed send returns only the
				// entries from earlier successful batches.
				if(data.size() >= 30){
					try {
				    	// Waits out the rest of 2000 ms since the last send. Because sended starts
				    	// at 0, the first delay is negative and sleep returns at once.
				    	TimeUnit.MILLISECONDS.sleep(2000L-(System.currentTimeMillis() - sended));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if(sendData(data).getStatusCode() != HttpURLConnection.HTTP_OK){
						return send;
					}else{
						sended = System.currentTimeMillis();
						// toRemove holds every entry consumed since the last success, including
						// dropped ones, so all of them are reported as sent.
						send.addAll(toRemove);
						toRemove.clear();
						data.clear();
					}
				}
			}
		}

		// Fewer than 30 leftover averages are sent once more. If that send fails, the entries in
		// toRemove are not returned.
		if(data.size() != 0){
			try {
		    	TimeUnit.MILLISECONDS.sleep(2000L - (System.currentTimeMillis() - sended));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(sendData(data).getStatusCode() == HttpURLConnection.HTTP_OK){
				send.addAll(toRemove);
			}
		}
		
		return send;
	}

	private Response<RoadVelocityEntry> sendData(List<Object[]> data){
		Map<Double, List<String>> toSend = new HashMap<>();
		
		for(Object[] values : data){
			// Groups road tokens by identical average. For example, [(a,40.0),(b,40.0),(c,50.0)]
			// becomes {40.0:[a,b], 50.0:[c]}.
			if(toSend.get(((Double) values[1]).doubleValue()) == null)
				toSend.put(((Double) values[1]).doubleValue(), new ArrayList<String>());
			
			toSend.get(((Double) values[1]).doubleValue()).add((String) values[0]);
		}
		
		return new RoadVelocityEntry().web.saveVelocity(toSend);
		
	}
	
	private Object[] calculateAvarageVelocity(List<Object[]> velocities){
		// All pairs in one list come from the same road lookup, so the first token stands for them
		// all. For example, 30 and 50 average to 40.
		String token = (String) velocities.get(0)[0];
		
		double velocity = 0;
		for(Object[] velocityData : velocities){
			velocity += (Double) velocityData[1];
		}
		
		return new Object[] {token, velocity/velocities.size()};
	}
	
	
	/**
	 * SneakyThrows lets the checked JSONException from put propagate without a throws clause.
	 */
	@SneakyThrows
	private Response<RoadVelocityEntry> saveVelocity(Map<Double, List<String>> values) {
		Request request = new Request();
		
		request.setDomain(Dalmeno.getDefaultApiServerHost());
		request.setPort(Dalmeno.getDefaultApiServerPort());
		request.setPath("api/roads/velocities");
		request.setMethod(Request.Method.POST);
		
		System.out.println(request.getUrl());
		JSONArray array = new JSONArray();
		for (Map.Entry<Double, List<String>> entry : values.entrySet()) {
			JSONArray tokens = new JSONArray();
			JSONObject object = new JSONObject();
			
		    for (String val : entry.getValue()) {
		    	tokens.put(val);
		    }
		    
		    // Each map entry becomes one object holding the shared value and the array of tokens
		    // that share it.
		    object.put("value", entry.getKey());
		    object.put("tokens", tokens);
		    array.put(object);
		}


		request.setBody(array.toString().getBytes());
		
		Response<RoadVelocityEntry> response = InternalWebClient.makeRequest(request, new Response<RoadVelocityEntry>());

		setLastRequest(request);
		setLastResponse(response);
		
		System.out.println(response.getStatusCode());
		System.out.println(response.getStringBody());
		return response;
	}
}
