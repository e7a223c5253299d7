/*
 * Holds the two inputs of a database download, the source repository and the target directory, as
 * plain strings that start as null. DownloadDatabaseDialog.getCriteria fills one from its fields
 * and its download workers read it. toString renders it as "[source, target]".
 */
package fr.mivodor.flatdb4geonames.swing.downloaddatabase;

public class DownloadDatabaseCriteria {
	private String sourceRepository;
	private String targetDirectory;

	public DownloadDatabaseCriteria() {
		this.sourceRepository = null;
		this.targetDirectory = null;
	}

	public String getSourceRepository() {
		return this.sourceRepository;
	}

	public String getTargetDirectory() {
		return this.targetDirectory;
	}

	public void setSourceRepository(final String source) {
		this.sourceRepository = source;
	}

	public void setTargetDirectory(final String directory) {
		this.targetDirectory = directory;
	}

	@Override
	public String toString() {
		String result = String.format("[%s, %s]", this.sourceRepository, this.targetDirectory);

		return result;
	}

}
