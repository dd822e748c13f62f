// Part of the stand-in for Dalmeno's servers: the offline-data server. It builds the package of the map extract's
// country from the extract with served tools: the mapsforge map file with osmosis and the mapsforge map writer
// (Debian's osmosis and libmapsforge-java), the routing graph with GraphHopper, the POI file in mapsforge-poi's own
// schema (SQLite), the road ratings clients posted, and list.md5sum; then zips it.
package com.dalmeno.standin;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.PointList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mapsforge.poi.storage.DbConstants;

class Packages {
    /** The map file, as the app's map templates open it. */
    static final String MAP_FILE = "map";
    private static final String JARS = "/usr/share/osmosis/*:/usr/share/java/mapsforge-map-writer.jar:/usr/share/java/mapsforge-core.jar"
            + ":/usr/share/java/guava.jar:/usr/share/java/trove4j.jar:/usr/share/java/jts-core.jar:/usr/share/java/jpf.jar"
            + ":/usr/share/java/commons-compress.jar:/usr/share/java/protobuf.jar:/usr/share/java/osmpbf.jar:/usr/share/java/commons-codec.jar";

    private final File osm;
    private final MapData map;
    private final Store store;
    private byte[] zip;

    Packages(File osm, MapData map, Store store) {
        this.osm = osm;
        this.map = map;
        this.store = store;
    }

    /** @return the packages offered: the extract's country */
    List<String> codes() {
        return Arrays.asList(MapData.COUNTRY_CODE);
    }

    /** @return the zipped package of the code, built once, or null for a code not offered */
    synchronized byte[] zip(String code) throws Exception {
        if (!codes().contains(code))
            return null;
        if (zip == null)
            zip = build();
        return zip;
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private byte[] build() throws Exception {
        File dir = Files.createTempDirectory("stand-in-package").toFile();
        writeMap(dir);
        writeGraph(dir);
        writePois(new File(dir, "poi"));
        writeRatings(new File(dir, "ratings"));

        StringBuilder list = new StringBuilder();
        for (File file : dir.listFiles())
            list.append(md5(Files.readAllBytes(file.toPath()))).append(' ').append(file.getName()).append('\n');
        Files.write(new File(dir, "list.md5sum").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void writeMap(File dir) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", JARS,
                "org.openstreetmap.osmosis.core.Osmosis", "-q", "--rx", "file=" + osm.getAbsolutePath(),
                "--mapfile-writer", "file=" + new File(dir, MAP_FILE).getAbsolutePath(), "type=ram").inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException("osmosis could not write the map file");
    }

    /** The graph, and the configuration the app's GraphHopper loads it with. */
    private void writeGraph(File dir) throws Exception {
        GraphHopper hopper = new GraphHopperOSM().forMobile();
        hopper.setDataReaderFile(osm.getAbsolutePath());
        hopper.setGraphHopperLocation(dir.getAbsolutePath());
        hopper.setEncodingManager(new EncodingManager("car,foot"));
        // GraphHopper prepares contraction hierarchies by default; with CH off the graph holds no
        // CH data, which matches prepare.ch.weightings=no in the written configuration.
        hopper.setCHEnabled(false);
        // Zero keeps every subnetwork in the graph, however small, whereas GraphHopper by default
        // removes components below 200 nodes; the same zero values go into config.properties
        // below.
        hopper.setMinNetworkSize(0, 0);
        hopper.importOrLoad();
        hopper.close();
        Files.write(new File(dir, "config.properties").toPath(), ("graph.flag_encoders=car,foot\n"
                + "prepare.ch.weightings=no\nprepare.min_network_size=0\nprepare.min_one_way_network_size=0\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The extract's places and named streets as points of interest, all in the root category. */
    private void writePois(File file) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement statement = db.createStatement()) {
            for (String create : new String[] {DbConstants.CREATE_CATEGORIES_STATEMENT, DbConstants.CREATE_CATEGORY_MAP_STATEMENT,
                    DbConstants.CREATE_DATA_STATEMENT, DbConstants.CREATE_INDEX_STATEMENT, DbConstants.CREATE_METADATA_STATEMENT})
                statement.execute(create);
            statement.execute("INSERT INTO poi_categories VALUES (1, 'root', NULL);");
            com.vividsolutions.jts.geom.Envelope bounds = map.bounds();
            try (PreparedStatement metadata = db.prepareStatement(DbConstants.INSERT_METADATA_STATEMENT)) {
                String[][] values = {{DbConstants.METADATA_BOUNDS, bounds.getMinY() + "," + bounds.getMinX() + "," + bounds.getMaxY() + "," + bounds.getMaxX()},
                        {DbConstants.METADATA_DATE, String.valueOf(System.currentTimeMillis())}, {DbConstants.METADATA_LANGUAGE, "en"},
                        {DbConstants.METADATA_VERSION, "2"}, {DbConstants.METADATA_WAYS, "false"}, {DbConstants.METADATA_WRITER, "dalmeno-stand-in"}};
                for (String[] value : values) {
                    metadata.setString(1, value[0]);
                    metadata.setString(2, value[1]);
                    metadata.execute();
                }
            }
            List<Object[]> pois = new ArrayList<>();
            for (MapData.Place place : map.places)
                pois.add(new Object[] {place.location, "name=" + place.name + "\rplace=" + place.type});
            for (MapData.Road road : map.roads)
                if (road.name != null)
                    pois.add(new Object[] {road.coordinates[road.coordinates.length / 2], "name=" + road.name + "\rhighway=" + road.type});
            try (PreparedStatement index = db.prepareStatement(DbConstants.INSERT_INDEX_STATEMENT);
                 PreparedStatement data = db.prepareStatement(DbConstants.INSERT_DATA_STATEMENT);
                 PreparedStatement category = db.prepareStatement(DbConstants.INSERT_CATEGORY_MAP_STATEMENT)) {
                for (int id = 1; id <= pois.size(); id++) {
                    com.vividsolutions.jts.geom.Coordinate c = (com.vividsolutions.jts.geom.Coordinate) pois.get(id - 1)[0];
                    index.setLong(1, id);
                    index.setDouble(2, c.y);
                    index.setDouble(3, c.x);
                    index.execute();
                    data.setLong(1, id);
                    data.setString(2, (String) pois.get(id - 1)[1]);
                    data.execute();
                    category.setLong(1, id);
                    category.setLong(2, 1);
                    category.execute();
                }
            }
        }
    }

    /** Lines of a rated road's rating and its encoded polyline. */
    private void writeRatings(File file) throws Exception {
        StringBuilder ratings = new StringBuilder();
        for (MapData.Road road : map.roads) {
            int rating = store.rating(road.osmId);
            if (rating == 0)
                continue;
            PointList points = new PointList();
            for (com.vividsolutions.jts.geom.Coordinate c : road.coordinates)
                points.add(c.y, c.x);
            ratings.append(rating).append(' ').append(Routing.encode(points)).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ratings.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
