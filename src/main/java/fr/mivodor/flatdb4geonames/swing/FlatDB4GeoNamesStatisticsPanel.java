/*
 * Displays a report as HTML inside a read-only, scrollable editor pane. The constructor builds the
 * pane and calls refreshReport once. refreshReport loads an HTML template resource, splices the
 * report text in near its end and shows the page. When FlatDB4GeoNames.instance() returns null it
 * clears the pane instead.
 */
package fr.mivodor.flatdb4geonames.swing;

import fr.mivodor.flatdb4geonames.gui.views.help.TutorialDialog;
import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNames;
import fr.mivodor.flatdb4geonames.model.GeoNamesFlatDatabase;
import fr.mivodor.util.FileTools;
import fr.mivodor.util.StringList;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FlatDB4GeoNamesStatisticsPanel extends JPanel {

	private static final long serialVersionUID = -3689363226086057052L;
	private JEditorPane editorPane;

	/**
	 * Create the panel.
	 */
	public FlatDB4GeoNamesStatisticsPanel(final StringList report) {
		setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);

		this.editorPane = new JEditorPane();
		this.editorPane.setEditable(false);
		this.editorPane.setContentType("text/html");
		scrollPane.setViewportView(this.editorPane);

		try {
			// A template that cannot be loaded does not abort construction: the stack trace is
			// printed and the pane shows "ERROR: " followed by the exception message.
			refreshReport(report);
		} catch (final IOException exception) {
			exception.printStackTrace();
			this.editorPane.setText("ERROR: " + exception.getMessage());
		}
	}

	public void refreshReport(final StringList report) throws IOException {
		final GeoNamesFlatDatabase database = FlatDB4GeoNames.instance();

		// With no database instance the report argument is ignored and the pane is left empty.
		if (database == null) {
			this.editorPane.setText("");
		} else {
			// The template is read again on every refresh and split into lines so the report can
			// be inserted by line index.
			final StringList page = new StringList(
					FileTools.load(TutorialDialog.class.getResource("/fr/mivodor/flatdb4geonames/swing/default.html")).split("\n"));
			// Insert the report before the two closing lines of the template.
			page.add(page.size() - 2, report.toString());

			this.editorPane.setText(page.toString());
			// After setText the caret is moved back to the start so the view opens at the top of
			// the page.
			this.editorPane.setCaretPosition(0);
		}
	}

}
