/*
 * Drives the database download dialog on the event thread with a local folder as repository, then
 * checks the copied zip and its extracted entry. It also checks the missing-zip error of the model
 * call and the timer format.
 */
package fr.mivodor.flatdb4geonames.swing.downloaddatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.mivodor.TestTools;
import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNames;
import fr.mivodor.flatdb4geonames.util.Chronometer;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Downloads the database through the dialog, from a local source folder.
 */
public class DownloadDatabaseDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsAndUnzipsTheDatabase() throws Exception {
		File source = this.folder.newFolder("source");
		File target = this.folder.newFolder("target");
		// The entry sits under index/, so unzip must create that subdirectory in the target.
		TestTools.zip(new File(source, "FlatDB4GeoNames-database.zip"), "index/names.idx", "Paris\nLyon\n");

		DownloadDatabaseDialog dialog = new DownloadDatabaseDialog();
		// The field changes and the click run on the event dispatch thread, as Swing requires.
		// invokeAndWait returns once the click is handled while the download keeps running, hence
		// the wait for Done below.
		SwingUtilities.invokeAndWait(() -> {
			// The combo value must end with a separator, because downloadDatabase appends the zip
			// name directly to it.
			dialog.setTargetDirectory(target);
			((JComboBox<?>) TestTools.find(dialog, component -> component instanceof JComboBox)).setSelectedItem(source.getPath() + File.separator);
			TestTools.button(dialog, "Download").doClick();
		});
		TestTools.waitEnabled(TestTools.button(dialog, "Done"));
		dialog.dispose();

		assertTrue(new File(target, "FlatDB4GeoNames-database.zip").isFile());
		assertEquals("Paris\nLyon\n", TestTools.read(new File(target, "index/names.idx")));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingZipIsNotFound() throws Exception {
		// The temporary root holds no zip, so the local copy fails before any target file is
		// created.
		FlatDB4GeoNames.downloadDatabase(this.folder.getRoot().getPath() + File.separator, this.folder.newFolder("target"));
	}

	@Test
	public void timerShowsHoursMinutesSeconds() {
		// 3723 s splits as 3723 / 3600 = 1 hour, 3723 / 60 % 60 = 2 minutes and 3723 % 60 = 3
		// seconds.
		assertEquals("01:02:03", Chronometer.toTimer(3723000));
	}
}
