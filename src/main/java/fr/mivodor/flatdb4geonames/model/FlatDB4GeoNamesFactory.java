package fr.mivodor.flatdb4geonames.model;

import fr.mivodor.util.FileTools;

import java.io.File;
import java.io.IOException;

/**
 * Gathers the GeoNames files that a database is built from.
 */
public class FlatDB4GeoNamesFactory {

	/**
	 * Downloads allCountries.zip, extracts allCountries.txt from it, then downloads
	 * featureCodes_en.txt, all from the repository into the target directory.
	 */
	public static void downloadGeoNamesFiles(final String repository, final File targetDirectory) throws IOException {
		File zipFile = new File(targetDirectory, "allCountries.zip");
		FileTools.copy(repository + zipFile.getName(), zipFile);
		FileTools.unzip(zipFile, targetDirectory);
		// Fetched only after extraction succeeds; a missing allCountries.zip throws before
		// anything is written, and the zip stays in place.
		FileTools.copy(repository + "featureCodes_en.txt", new File(targetDirectory, "featureCodes_en.txt"));
	}
}
