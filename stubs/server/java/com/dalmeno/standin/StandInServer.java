// The stand-in for every server the app calls, which can't be had here: Dalmeno's API (mapsvc.example and
// routes-api.example), the route server (routing.example), the offline-data server (mapdata.example), the tile server
// (maptiles.example:8080, plain PNG tiles: a tile server is a renderer) and the Nominatim, Photon and Google geocoders.
// It works on the map extract and the accounts it ships (stubs/server/data); what clients post is kept in memory.
// The hosts file stubs/server/hosts points the code's host names at this machine.
package com.dalmeno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    static final String DIR = "stubs/server";
    static final String KEYSTORE = "target/stand-in/keystore.p12";
    static final String TRUSTSTORE = "target/stand-in/truststore.p12";
    static final String PASSWORD = "stand-in";
    private static final String RUNNING = "dalmeno.standin.running";

    private final MapData map;
    private final Store store;
    private final Routing routing;
    private final Packages packages;
    private final byte[] tile;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server running; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (System.getProperty(RUNNING) != null)
            return;
        new StandInServer().listen();
        System.setProperty(RUNNING, "true");
    }

    private StandInServer() throws Exception {
        File osm = new File(DIR, "data/extract.osm");
        map = new MapData(osm);
        store = new Store(new File(DIR, "data/accounts.properties"));
        routing = new Routing(osm, map, store);
        packages = new Packages(osm, map, store);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xD9D4CA));
        g.drawRect(0, 0, 255, 255);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();
    }

    private void listen() throws Exception {
        for (int port : new int[] {80, 8080}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** The certificate for the https host names, made with keytool on first use and trusted through the trust store. */
    private static SSLContext sslContext() throws Exception {
        File keystore = new File(KEYSTORE);
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            File cert = new File(keystore.getParentFile(), "stand-in.cer");
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", "SAN=dns:nominatim.openstreetmap.org,dns:maps.googleapis.com",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "stand-in", "-keystore", KEYSTORE, "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", TRUSTSTORE, "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(java.util.Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + command);
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            switch (host) {
                case "mapsvc.example":
                case "routes-api.example":
                    api(exchange, path, query);
                    break;
                case "routing.example":
                    if (path.equals("/route"))
                        json(exchange, 200, routing.route(query));
                    else
                        send(exchange, 404, null, null);
                    break;
                case "mapdata.example":
                    offlineData(exchange, path, query);
                    break;
                case "maptiles.example":
                    send(exchange, path.matches("/(osm|fg|bg)/\\d+/\\d+/\\d+\\.png") ? 200 : 404, "image/png", tile);
                    break;
                case "nominatim.openstreetmap.org":
                    nominatim(exchange, path, query);
                    break;
                case "photon.komoot.de":
                    photon(exchange, query);
                    break;
                case "maps.googleapis.com":
                    google(exchange, query);
                    break;
                default:
                    send(exchange, 404, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    // Dalmeno's API

    private void api(HttpExchange exchange, String path, Map<String, List<String>> query) throws Exception {
        String method = exchange.getRequestMethod();
        String token = token(exchange, query);
        if (path.equals("/api/token")) {
            Store.Account account = store.accounts.get(token);
            if (account == null) {
                send(exchange, 401, null, null);
                return;
            }
            json(exchange, 200, new JSONObject().put("access_token", token).put("user", new JSONObject()
                    .put("firstName", account.firstName).put("lastName", account.lastName).put("email", account.email)
                    .put("avatar", "http://mapsvc.example/api/avatars/" + token + ".png")));
        } else if (path.matches("/api/avatars/.+\\.png")) {
            send(exchange, 200, "image/png", tile);
        } else if (path.equals("/api/roads") && method.equals("GET")) {
            double lon = number(query, "lon"), lat = number(query, "lat");
            MapData.Road road = map.nearestRoad(lon, lat, tolerance(lat, (int) number(query, "zoom")));
            if (road == null)
                send(exchange, 404, null, null);
            else
                json(exchange, 200, road(road, !"true".equals(first(query, "brief"))));
        } else if (path.matches("/api/roads/\\d+/history")) {
            JSONArray history = new JSONArray();
            double sum = 0;
            List<Store.Assessment> list = store.assessmentsOf(Long.parseLong(path.split("/")[3]));
            for (int i = 0; i < list.size(); i++) {
                sum += list.get(i).value;
                history.put(new JSONObject().put("rating", sum / (i + 1)).put("lastUpdated", date(list.get(i).time)).put("ratingCount", i + 1));
            }
            json(exchange, 200, history);
        } else if (path.equals("/api/roads/assessments") && method.equals("POST")) {
            JSONObject body = new JSONObject(body(exchange));
            List<MapData.Road> roads = roads(body.getJSONArray("tokens"));
            int value = body.getInt("value");
            if (value < 1 || value > 5 || roads == null) {
                send(exchange, 400, null, null);
                return;
            }
            for (MapData.Road road : roads)
                store.rate(road.osmId, value, token != null && store.accounts.containsKey(token) ? token : null);
            json(exchange, 200, new JSONObject());
        } else if (path.equals("/api/roads/velocities") && method.equals("POST")) {
            String body = body(exchange).trim();
            JSONArray items = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
            for (int i = 0; i < items.length(); i++) {
                List<MapData.Road> roads = roads(items.getJSONObject(i).getJSONArray("tokens"));
                if (roads == null) {
                    send(exchange, 400, null, null);
                    return;
                }
                for (MapData.Road road : roads)
                    store.addVelocity(road.osmId, items.getJSONObject(i).getDouble("value"));
            }
            json(exchange, 200, new JSONObject());
        } else if (path.startsWith("/api/roads/statistic")) {
            statistic(exchange, path, query, token);
        } else if (path.equals("/api/routes")) {
            if (!store.accounts.containsKey(token))
                send(exchange, 401, null, null);
            else if (method.equals("POST"))
                json(exchange, 200, store.saveRoute(token, new JSONObject(body(exchange))));
            else
                json(exchange, 200, store.routes(token));
        } else if (path.matches("/api/routes/\\d+") && method.equals("DELETE")) {
            send(exchange, store.accounts.containsKey(token) && store.deleteRoute(token, Long.parseLong(path.split("/")[3])) ? 200 : 404, null, null);
        } else if (path.equals("/api/i18n")) {
            json(exchange, 200, new JSONObject().put("app_name", "Dalmeno").put("lang", String.valueOf(first(query, "lang"))));
        } else if (path.equals("/api/location/fix")) {
            double lon = number(query, "lon"), lat = number(query, "lat");
            MapData.Road road = map.nearestRoad(lon, lat, 100);
            Coordinate fix = road != null ? map.snap(road, lon, lat) : null;
            json(exchange, 200, new JSONObject().put("coordinates", fix == null ? JSONObject.NULL : new JSONArray().put(fix.x).put(fix.y)));
        } else {
            send(exchange, 404, null, null);
        }
    }

    // the offline-data server

    private void offlineData(HttpExchange exchange, String path, Map<String, List<String>> query) throws Exception {
        if (path.equals("/api/data")) {
            JSONArray list = new JSONArray();
            for (String code : packages.codes())
                list.put(new JSONObject().put("name", code).put("md5", Packages.md5(packages.zip(code))));
            json(exchange, 200, list);
            return;
        }
        byte[] zip = path.startsWith("/api/data/") ? packages.zip(path.substring("/api/data/".length())) : null;
        if (zip == null || !store.accounts.containsKey(token(exchange, query))) {
            send(exchange, zip == null ? 404 : 401, null, null);
            return;
        }
        String hash = Packages.md5(zip);
        exchange.getResponseHeaders().set("ETag", hash);
        if (hash.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
            send(exchange, 304, null, null);
        else
            send(exchange, 200, "application/zip", zip);
    }

    /** Twelve pixels at the zoom level, in metres: how near a tap must be to a road. */
    private static double tolerance(double lat, int zoom) {
        return 12 * 156543.03 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
    }

    private JSONObject road(MapData.Road road, boolean withGeometry) throws Exception {
        List<Store.Assessment> list = store.assessmentsOf(road.osmId);
        JSONObject json = new JSONObject()
                .put("osmId", road.osmId)
                .put("lastUpdated", list.isEmpty() ? JSONObject.NULL : date(list.get(list.size() - 1).time))
                .put("name", road.name == null ? JSONObject.NULL : road.name)
                .put("ref", road.ref == null ? JSONObject.NULL : road.ref)
                .put("assessmentsNumber", list.size())
                .put("velocity", store.velocity(road.osmId))
                .put("token", road.token())
                .put("weight", 1)
                .put("rating", store.rating(road.osmId))
                .put("length", road.length)
                .put("type", road.type);
        if (withGeometry) {
            com.graphhopper.util.PointList points = new com.graphhopper.util.PointList();
            for (Coordinate c : road.coordinates)
                points.add(c.y, c.x);
            json.put("geometry", new JSONArray().put(Routing.encode(points)));
        }
        return json;
    }

    /** @return the roads the tokens name, or null when one names none */
    private List<MapData.Road> roads(JSONArray tokens) throws Exception {
        List<MapData.Road> roads = new ArrayList<>();
        for (int i = 0; i < tokens.length(); i++) {
            MapData.Road road = null;
            for (MapData.Road r : map.roads)
                if (r.token().equals(tokens.getString(i)))
                    road = r;
            if (road == null)
                return null;
            roads.add(road);
        }
        return roads;
    }

    private void statistic(HttpExchange exchange, String path, Map<String, List<String>> query, String token) throws Exception {
        String iso2 = path.endsWith("/ww") ? "ww" : first(query, "iso2");
        if (iso2 != null && iso2.isEmpty()) {
            // the signed-in user's own ratings
            if (!store.accounts.containsKey(token)) {
                send(exchange, 401, null, null);
                return;
            }
            json(exchange, 200, store.statistic(map.roads, token, true));
            return;
        }
        List<MapData.Road> roads = new ArrayList<>();
        if (iso2 == null) {
            double lon1 = number(query, "minLon"), lon2 = number(query, "maxLon"), lat1 = number(query, "minLat"), lat2 = number(query, "maxLat");
            Envelope area = new Envelope(lon1, lon2, lat1, lat2);
            for (MapData.Road road : map.roads)
                if (Store.intersects(road, area))
                    roads.add(road);
        } else if (iso2.equalsIgnoreCase("ww") || iso2.equalsIgnoreCase(MapData.COUNTRY_CODE)) {
            roads.addAll(map.roads);
        }
        json(exchange, 200, store.statistic(roads, null, true));
    }

    // geocoders

    private void nominatim(HttpExchange exchange, String path, Map<String, List<String>> query) throws Exception {
        if (path.startsWith("/reverse")) {
            // Nominatim's zoom and accept-language parameters are not read; the answer is always
            // one JSON place from map.reverse.
            json(exchange, 200, nominatimPlace(map.reverse(number(query, "lon"), number(query, "lat"))));
            return;
        }
        String codes = first(query, "countrycodes");
        JSONArray result = new JSONArray();
        // Nominatim's limit, viewbox and format parameters are not read, so the search always asks
        // for 10 matches and filters only by countrycodes.
        if (codes == null || codes.isEmpty() || java.util.Arrays.asList(codes.split(",")).contains(MapData.COUNTRY_CODE))
            for (MapData.Found found : map.search(String.valueOf(first(query, "q")), 10))
                result.put(nominatimPlace(found));
        json(exchange, 200, result);
    }

    private static JSONObject nominatimPlace(MapData.Found found) throws Exception {
        JSONObject address = new JSONObject();
        if (found.isRoad())
            address.put("road", found.name).put("city", MapData.CITY);
        else
            address.put(found.kind.equals("city") || found.kind.equals("village") ? found.kind : "city",
                    found.kind.equals("suburb") ? MapData.CITY : found.name);
        address.put("state", MapData.STATE).put("country", MapData.COUNTRY).put("country_code", MapData.COUNTRY_CODE);
        // Nominatim places also carry place_id, osm_type and osm_id, but these carry only lat,
        // lon, display_name, boundingbox and address.
        return new JSONObject()
                .put("lat", String.valueOf(found.location.y))
                .put("lon", String.valueOf(found.location.x))
                .put("display_name", displayName(found))
                .put("boundingbox", new JSONArray().put(String.valueOf(found.box.getMinY())).put(String.valueOf(found.box.getMaxY()))
                        .put(String.valueOf(found.box.getMinX())).put(String.valueOf(found.box.getMaxX())))
                .put("address", address);
    }

    private static String displayName(MapData.Found found) {
        return found.name + (found.name.equals(MapData.CITY) ? "" : ", " + MapData.CITY) + ", " + MapData.STATE + ", " + MapData.COUNTRY;
    }

    private void photon(HttpExchange exchange, Map<String, List<String>> query) throws Exception {
        JSONArray features = new JSONArray();
        // Photon's limit and lang parameters are not read, so the search always asks for 10
        // matches.
        for (MapData.Found found : map.search(String.valueOf(first(query, "q")), 10)) {
            JSONObject properties = new JSONObject().put("name", found.name).put("state", MapData.STATE).put("country", MapData.COUNTRY);
            if (!found.name.equals(MapData.CITY))
                properties.put("city", MapData.CITY);
            // Photon's GeoJSON gives each feature type Feature, its geometry type Point and the
            // collection type FeatureCollection, but none of these type members are set here.
            features.put(new JSONObject().put("geometry", new JSONObject().put("coordinates", new JSONArray().put(found.location.x).put(found.location.y)))
                    .put("properties", properties));
        }
        json(exchange, 200, new JSONObject().put("features", features));
    }

    private void google(HttpExchange exchange, Map<String, List<String>> query) throws Exception {
        List<MapData.Found> found = new ArrayList<>();
        // No key parameter is checked, while Google's Geocoding API answers REQUEST_DENIED without
        // a valid key.
        if (query.containsKey("latlng")) {
            // A malformed latlng throws here and ends in the 500 from handle, while Google answers
            // INVALID_REQUEST.
            String[] latLng = first(query, "latlng").split(",");
            MapData.Found street = map.reverse(Double.parseDouble(latLng[1]), Double.parseDouble(latLng[0]));
            found.add(street);
            found.addAll(map.search(MapData.CITY, 1));
        } else {
            found.addAll(map.search(String.valueOf(first(query, "address")), 10));
        }
        JSONArray results = new JSONArray();
        for (MapData.Found f : found)
            results.put(new JSONObject().put("formatted_address", displayName(f)).put("geometry", new JSONObject()
                    .put("location", new JSONObject().put("lat", f.location.y).put("lng", f.location.x))
                    .put("viewport", new JSONObject()
                            .put("northeast", new JSONObject().put("lat", f.box.getMaxY()).put("lng", f.box.getMaxX()))
                            .put("southwest", new JSONObject().put("lat", f.box.getMinY()).put("lng", f.box.getMinX())))));
        json(exchange, 200, new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
    }

    // HTTP helpers

    /** The access token, from the Authorization header or the access_token parameter. */
    private static String token(HttpExchange exchange, Map<String, List<String>> query) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer "))
            return authorization.substring("Bearer ".length());
        return first(query, "access_token");
    }

    private static Map<String, List<String>> query(String raw) throws Exception {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    private static double number(Map<String, List<String>> query, String name) {
        return Double.parseDouble(first(query, name));
    }

    private static String date(java.util.Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void json(HttpExchange exchange, int status, Object json) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
    }
}
