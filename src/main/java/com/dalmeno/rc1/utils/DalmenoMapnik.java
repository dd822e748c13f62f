/*
 * Supplies mapsforge with PNG tile URLs for one of three layer paths on a fixed HTTP host and
 * port. The shared BOTH, FOREGROUND and BACKGROUND instances differ only in path and cache
 * time-to-live. Only the "fg" path reports transparency, so it can be drawn over another layer.
 */
package com.dalmeno.rc1.utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource;

public class DalmenoMapnik extends AbstractTileSource {

	private static final String[] HOSTS = {"maptiles.example"};
	private String path = "";

	private static final String PROTOCOL = "http";
	private static final int PORT = 8080;

	public static final int TILE_SIZE = 256;
	private static final int ZOOM_LEVEL_MIN = 4;
	private static final int ZOOM_LEVEL_MAX = 18;
	private static final int PARALLEL_REQUESTS_LIMIT = 8;

	public static final DalmenoMapnik BOTH = new DalmenoMapnik("osm", 120000);
	public static final DalmenoMapnik FOREGROUND = new DalmenoMapnik("fg", 120000);
	public static final DalmenoMapnik BACKGROUND = new DalmenoMapnik("bg");

	public DalmenoMapnik(String path) {
		// Without an explicit time-to-live, the constant here becomes the default; BACKGROUND is
		// built this way.
		this(path, 8279000);
	}

	public DalmenoMapnik(String path, long defaultTimeToLive) {
		super(HOSTS, PORT);
		this.defaultTimeToLive = defaultTimeToLive;
		this.path = path;
	}


	@Override
	public URL getTileUrl(Tile tile) throws MalformedURLException {
		// For example, FOREGROUND with zoom 12, x 2345 and y 1400 gives "/fg/12/2345/1400.png".
		String urlContent = "/" + path + "/" + tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY + ".png";
		return new URL(PROTOCOL, HOSTS[0], PORT, urlContent);
	}

	@Override
	public boolean hasAlpha() {
		return "fg".equals(path);
	}

	@Override
	public int getParallelRequestsLimit() {
		return PARALLEL_REQUESTS_LIMIT;
	}

	@Override
	public byte getZoomLevelMax() {
		return ZOOM_LEVEL_MAX;
	}
	
	@Override
	public byte getZoomLevelMin() {
		return ZOOM_LEVEL_MIN;
	}

}
