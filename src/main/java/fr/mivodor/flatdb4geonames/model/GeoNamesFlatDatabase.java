package fr.mivodor.flatdb4geonames.model;

import java.io.File;

/**
 * A FlatDB4GeoNames database, held in a directory of flat files.
 */
public class GeoNamesFlatDatabase {
	private final File directory;

	/**
	 * Keeps the directory as given; nothing is read or checked here.
	 */
	public GeoNamesFlatDatabase(final File directory) {
		this.directory = directory;
	}
}
