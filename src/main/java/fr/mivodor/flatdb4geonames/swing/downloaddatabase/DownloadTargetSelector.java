package fr.mivodor.flatdb4geonames.swing.downloaddatabase;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Lets the user choose the directory that the database is downloaded into.
 */
public class DownloadTargetSelector {

	/**
	 * Returns the chosen directory, or null when none is chosen; starts in directory when given.
	 */
	public static File showSelectorDialog(final Component parent, final File directory) {
		File result;

		// A null directory starts the chooser in the user's default directory.
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setDialogTitle("Target directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Cancel or closing the dialog leaves the result null.
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			result = chooser.getSelectedFile();
		} else {
			result = null;
		}

		return result;
	}
}
