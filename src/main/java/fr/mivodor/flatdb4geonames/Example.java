/*
 * Picks a job from the first argument and runs it. The database and geonames jobs show a download
 * dialog and then end the process. The statistics job opens the database in DIR and shows the
 * remaining arguments as report lines in a window that ends the process when closed. Any other
 * argument list prints the usage and exits with status 2.
 */
package fr.mivodor.flatdb4geonames;

import fr.mivodor.flatdb4geonames.gui.views.buildindexes.DownloadingGeoNamesFilesDialog;
import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNames;
import fr.mivodor.flatdb4geonames.swing.FlatDB4GeoNamesStatisticsPanel;
import fr.mivodor.flatdb4geonames.swing.downloaddatabase.DownloadDatabaseCriteria;
import fr.mivodor.flatdb4geonames.swing.downloaddatabase.DownloadDatabaseDialog;
import fr.mivodor.util.StringList;

import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 * Starts one job as a calling program would: "database", "geonames DIR" or "statistics DIR LINE...".
 */
public class Example {

	public static void main(final String[] args) {
		// With no arguments the job is empty, so it falls through to the usage message.
		String job = (args.length > 0) ? args[0] : "";

		if (job.equals("database")) {
			DownloadDatabaseDialog.showDialog();
			System.exit(0);
		} else if (job.equals("geonames") && (args.length == 2)) {
			// Only the target directory is set; the source repository is left as the criteria's
			// default.
			DownloadDatabaseCriteria criteria = new DownloadDatabaseCriteria();
			criteria.setTargetDirectory(args[1]);
			DownloadingGeoNamesFilesDialog.showDialog(criteria);
			System.exit(0);
		} else if (job.equals("statistics") && (args.length >= 2)) {
			// Opened before the panel is built, because the panel test shows that a panel made
			// while no database is open renders an empty page.
			FlatDB4GeoNames.open(new File(args[1]));
			JFrame frame = new JFrame("FlatDB4GeoNames statistics");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// Arguments after DIR become the report lines. With exactly two arguments, copyOfRange
			// returns an empty array, so the report is empty.
			frame.add(new FlatDB4GeoNamesStatisticsPanel(new StringList(Arrays.copyOfRange(args, 2, args.length))));
			frame.setSize(600, 400);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		} else {
			System.err.println("usage: database | geonames DIR | statistics DIR LINE...");
			System.exit(2);
		}
	}
}
