// Part of the stand-in for Dalmeno's servers: what clients post (ratings, speeds, saved routes) and the accounts it ships.
package com.dalmeno.standin;

import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Store {

    /** One rating of a road, by a signed-in user (token) or anonymous (null). */
    static class Assessment {
        final int value;
        final String token;
        final Date time = new Date();

        Assessment(int value, String token) {
            this.value = value;
            this.token = token;
        }
    }

    /** A user of the accounts file: first name, last name, e-mail. */
    static class Account {
        final String firstName, lastName, email;

        Account(String firstName, String lastName, String email) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }
    }

    final Map<Long, List<Assessment>> assessments = new LinkedHashMap<>();
    final Map<Long, List<Double>> velocities = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> savedRoutes = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    private long nextRouteId = 1;

    /** Reads lines of {@code token=first name,last name,e-mail}; # starts a comment. */
    Store(File accountsFile) throws Exception {
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] values = line.substring(line.indexOf('=') + 1).split(",");
            accounts.put(line.substring(0, line.indexOf('=')).trim(), new Account(values[0].trim(), values[1].trim(), values[2].trim()));
        }
    }

    synchronized void rate(long osmId, int value, String token) {
        assessments.computeIfAbsent(osmId, id -> new ArrayList<>()).add(new Assessment(value, token));
    }

    synchronized void addVelocity(long osmId, double value) {
        velocities.computeIfAbsent(osmId, id -> new ArrayList<>()).add(value);
    }

    synchronized List<Assessment> assessmentsOf(long osmId) {
        return new ArrayList<>(assessments.getOrDefault(osmId, new ArrayList<>()));
    }

    /** @return the road's rating, its ratings' mean rounded to whole stars, or 0 when unrated */
    synchronized int rating(long osmId) {
        return (int) Math.round(assessments.getOrDefault(osmId, new ArrayList<>()).stream().mapToInt(a -> a.value).average().orElse(0));
    }

    /** @return the mean of the speeds posted for the road in m/s, rounded, or 0 */
    synchronized int velocity(long osmId) {
        return (int) Math.round(velocities.getOrDefault(osmId, new ArrayList<>()).stream().mapToDouble(v -> v).average().orElse(0));
    }

    /**
     * Rated lengths and rating counts per rating 1 to 5 over the given roads: each road counts in the bucket of its
     * rating, or, for one user, in the bucket of that user's last rating of it.
     */
    synchronized JSONObject statistic(List<MapData.Road> roads, String userToken, boolean withLength) throws Exception {
        double[] lengths = new double[5];
        int[] counts = new int[5];
        double total = 0;
        for (MapData.Road road : roads) {
            total += road.length;
            int bucket = 0;
            int count = 0;
            for (Assessment a : assessments.getOrDefault(road.osmId, new ArrayList<>()))
                if (userToken == null || userToken.equals(a.token)) {
                    count++;
                    bucket = a.value;
                }
            if (count == 0)
                continue;
            if (userToken == null)
                bucket = rating(road.osmId);
            lengths[bucket - 1] += road.length;
            counts[bucket - 1] += count;
        }
        JSONObject json = new JSONObject();
        if (withLength)
            json.put("roadsLength", total);
        for (int i = 0; i < 5; i++)
            json.put(String.valueOf(i + 1), new JSONObject().put("length", lengths[i]).put("assessmentsNumber", counts[i]));
        return json;
    }

    static boolean intersects(MapData.Road road, Envelope area) {
        return road.envelope().intersects(area);
    }

    synchronized JSONObject saveRoute(String token, JSONObject route) throws Exception {
        route.put("id", nextRouteId++);
        savedRoutes.computeIfAbsent(token, t -> new ArrayList<>()).add(route);
        return route;
    }

    synchronized JSONArray routes(String token) {
        return new JSONArray(savedRoutes.getOrDefault(token, new ArrayList<>()));
    }

    synchronized boolean deleteRoute(String token, long id) {
        List<JSONObject> list = savedRoutes.getOrDefault(token, new ArrayList<>());
        return list.removeIf(route -> route.optLong("id") == id);
    }
}
