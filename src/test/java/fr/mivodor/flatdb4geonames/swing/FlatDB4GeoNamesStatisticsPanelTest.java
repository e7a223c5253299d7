/*
 * Checks that the statistics panel renders its report lines as an HTML page only once a database
 * is open, finding the panel's editor pane by type.
 */
package fr.mivodor.flatdb4geonames.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.mivodor.TestTools;
import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNames;
import fr.mivodor.util.StringList;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shows a report in the statistics panel, before and after a database is opened.
 */
public class FlatDB4GeoNamesStatisticsPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static JEditorPane pane(final FlatDB4GeoNamesStatisticsPanel panel) {
		return (JEditorPane) TestTools.find(panel, component -> component instanceof JEditorPane);
	}

	@Test
	public void showsTheReportInThePageOnceADatabaseIsOpen() throws Exception {
		StringList report = new StringList(new String[] { "<h1>Statistics</h1>", "<p>Countries: 252</p>" });

		// Built before any open in this method. The pane shows no text only if no earlier test in
		// the JVM opened a database, since FlatDB4GeoNames keeps a static instance.
		Document empty = pane(new FlatDB4GeoNamesStatisticsPanel(report)).getDocument();
		assertEquals("", empty.getText(0, empty.getLength()).trim());

		FlatDB4GeoNames.open(this.folder.getRoot());
		JEditorPane pane = pane(new FlatDB4GeoNamesStatisticsPanel(report));
		// The page source carries the template's title, while the document text below drops the
		// tags, leaving the h1 and p text on separate lines.
		assertTrue(pane.getText(), pane.getText().contains("<title>FlatDB4GeoNames statistics</title>"));
		Document page = pane.getDocument();
		assertEquals("Statistics\nCountries: 252", page.getText(0, page.getLength()).trim());
	}
}
