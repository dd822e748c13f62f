/*
 * Lazily builds one shared GraphHopper engine over the offline directory and hands it out through
 * a single process-wide holder. The first getGH call reads the config file, forces the graph
 * location and memory-mapped storage, then imports or loads the graph. shoutDown closes the engine
 * and clears it, so the next getGH builds a fresh one.
 */
package com.dalmeno.gh.web.dao;

import com.graphhopper.GraphHopper;
import com.graphhopper.util.CmdArgs;
import com.dalmeno.domain.Dalmeno;
import com.dalmeno.graphhopper.fork.DalmenoGraphHopper;

import java.io.IOException;

public class DalmenoGraphhopper {

	private static DalmenoGraphhopper instance;
	private GraphHopper gh;

	private DalmenoGraphhopper() {
	}

	public static DalmenoGraphhopper getInstance() {
		if (instance == null)
			instance = new DalmenoGraphhopper();

		return instance;
	}

	public void shoutDown() {
		if (this.gh != null)
			this.gh.close();
		this.gh = null;
	}

	public GraphHopper getGH() {

		if (this.gh == null) {
			CmdArgs args = new CmdArgs();
			try {
				args = CmdArgs.readFromConfig(Dalmeno.getOfflineDirectoryPath()
						+ "/config.properties", "graphhopper.config");
			} catch (IOException e) {
				// When the config file cannot be read, args stays the empty CmdArgs, so only the
				// two settings put below configure the engine.
				e.printStackTrace();
			}

			args.put("graph.location", Dalmeno.getOfflineDirectoryPath());
			args.put("graph.dataaccess", "MMAP_STORE_SYNC");

			gh = new DalmenoGraphHopper().forMobile().init(args);
			gh.importOrLoad();
		}

		return gh;
	}

}
