package fr.mivodor.flatdb4geonames.model;

import fr.mivodor.util.FileTools;

import java.io.File;
import java.io.IOException;

/**
 * Entry point to the database: the one that is open, and the download of a new one.
 */
public class FlatDB4GeoNames {
	private static GeoNamesFlatDatabase instance;

	/**
	 * The open database, null until one is opened.
	 */
	public static GeoNamesFlatDatabase instance() {
		return FlatDB4GeoNames.instance;
	}

	/**
	 * Replaces any open database; the directory is not checked here.
	 */
	public static void open(final File directory) {
		FlatDB4GeoNames.instance = new GeoNamesFlatDatabase(directory);
	}

	/**
	 * Copies FlatDB4GeoNames-database.zip from the repository (an http URL or a local folder path,
	 * ending with a separator) into the target directory, then extracts it there.
	 */
	public static void downloadDatabase(final String repository, final File targetDirectory) throws IOException {
		// The repository is joined by plain concatenation, so it must end with a separator; the
		// zip is kept after extraction.
		File zipFile = new File(targetDirectory, "FlatDB4GeoNames-database.zip");
		FileTools.copy(repository + zipFile.getName(), zipFile);
		FileTools.unzip(zipFile, targetDirectory);
	}
}
