/*
 * Modal dialog that downloads the database into a writable directory the user picks, showing
 * progress as it goes. Choosing a directory with the "..." button validates it, shows its usable
 * space and enables Download. Download snapshots the inputs into a DownloadDatabaseCriteria and
 * starts two SwingWorkers. downloadWorker clears the target and calls
 * FlatDB4GeoNames.downloadDatabase. progressWorker ticks each second, comparing the partial zip's
 * size with an expected length fetched up front, and updates the first bar and the timer. When the
 * download finishes its done() cancels the ticker and leaves only Done enabled; Cancel stops both
 * workers, deletes the target files and closes the dialog.
 */
package fr.mivodor.flatdb4geonames.swing.downloaddatabase;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNames;
import fr.mivodor.flatdb4geonames.util.Chronometer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadDatabaseDialog extends JDialog {

	private static final long serialVersionUID = 2320545249835089493L;

	private static final Logger logger = LoggerFactory.getLogger(DownloadDatabaseDialog.class);

	public static void main(final String[] args) {
		try {
			new DownloadDatabaseDialog();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until the dialog is disposed by
	 * Cancel or Done.
	 */
	public static void showDialog() {
		DownloadDatabaseDialog dialog = new DownloadDatabaseDialog();
		dialog.setLocationRelativeTo(null);
		dialog.pack();
		dialog.setVisible(true);
	}

	private final JPanel contentPanel = new JPanel();
	private JTextField txtfldTargetDirectory;
	private JTextField txtfldFreeDiskSpace;
	private JButton btnDownload;
	private JComboBox cmbxSourceRepository;
	/**
	 * Both workers stay null until the first Download click, which is why Cancel and done() test
	 * them before cancelling.
	 */
	private SwingWorker<Boolean, Integer> downloadWorker;
	private SwingWorker<Boolean, Integer> progressWorker;
	private JButton btnCancel;
	private JButton btnDone;
	private JProgressBar progressBarDatabaseZip;
	private JProgressBar progressBarDatabaseUnzip;
	private JLabel lblAllDatabaseZip;
	private JLabel lblAllDatabaseUnzip;
	/**
	 * Created at each Download click and read by every progress tick to show the elapsed time.
	 */
	private Chronometer chrono;
	private JLabel lblTimer;
	private JButton btnSelector;

	/**
	 * Create the dialog.
	 */
	public DownloadDatabaseDialog() {
		setModal(true);
		setTitle("Download Datbase");
		setBounds(100, 100, 630, 420);
		setLocationRelativeTo(null);
		getContentPane().setLayout(new BorderLayout());
		this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(this.contentPanel, BorderLayout.CENTER);
		this.contentPanel.setLayout(new BoxLayout(this.contentPanel, BoxLayout.Y_AXIS));

		JPanel introPanel = new JPanel();
		this.contentPanel.add(introPanel);

		JLabel lblNewLabel = new JLabel(
				"<html>\nFlatDB4GeoNames provides quick and easy access to GeoNames data as local files.<br/>\nFlatDB4GeoNames requires GeoNames files and dedicated indexes.<br/>\nThis panel will download them for you in the directory of your choice.\n</html>");
		introPanel.add(lblNewLabel);

		Component verticalStrut = Box.createVerticalStrut(10);
		this.contentPanel.add(verticalStrut);

		JPanel inputPanel = new JPanel();
		this.contentPanel.add(inputPanel);
		inputPanel.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"), FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, },
				new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, }));

		JLabel lblSource = new JLabel("Source repository:");
		inputPanel.add(lblSource, "2, 2, right, default");

		this.cmbxSourceRepository = new JComboBox<String>();
		this.cmbxSourceRepository.setEditable(true);
		this.cmbxSourceRepository.setModel(new DefaultComboBoxModel<String>(new String[] { "http://www.repository.example/Puck/Repository/" }));
		inputPanel.add(this.cmbxSourceRepository, "4, 2, fill, default");

		JLabel lblTarget = new JLabel("Target directory:");
		inputPanel.add(lblTarget, "2, 4, right, default");

		this.txtfldTargetDirectory = new JTextField();
		// The field is read-only, so its text only ever comes from setTargetDirectory, which
		// checks it first.
		this.txtfldTargetDirectory.setEditable(false);
		inputPanel.add(this.txtfldTargetDirectory, "4, 4, fill, default");
		this.txtfldTargetDirectory.setColumns(10);

		this.btnSelector = new JButton("...");
		this.btnSelector.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				File target = DownloadTargetSelector.showSelectorDialog(null, null);

				// A null result, when nothing is chosen, leaves the current target and the button
				// states unchanged.
				if (target != null) {
					setTargetDirectory(target);
				}
			}
		});
		inputPanel.add(this.btnSelector, "6, 4");

		JLabel lblSpaceDisk = new JLabel("Free disk space:");
		inputPanel.add(lblSpaceDisk, "2, 6, right, default");

		this.txtfldFreeDiskSpace = new JTextField();
		this.txtfldFreeDiskSpace.setEditable(false);
		this.txtfldFreeDiskSpace.setHorizontalAlignment(SwingConstants.RIGHT);
		inputPanel.add(this.txtfldFreeDiskSpace, "4, 6, fill, default");
		this.txtfldFreeDiskSpace.setColumns(10);

		JLabel lblfreeDiskSpace = new JLabel("(Free disk space required: 3 GB)");
		inputPanel.add(lblfreeDiskSpace, "4, 8, center, default");

		JPanel panel = new JPanel();
		inputPanel.add(panel, "4, 9, fill, fill");
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		this.lblAllDatabaseZip = new JLabel("database.zip:");
		this.lblAllDatabaseZip.setEnabled(false);
		inputPanel.add(this.lblAllDatabaseZip, "2, 12, right, default");

		this.progressBarDatabaseZip = new JProgressBar();
		this.progressBarDatabaseZip.setEnabled(false);
		inputPanel.add(this.progressBarDatabaseZip, "4, 12");

		this.lblAllDatabaseUnzip = new JLabel("unzip database.zip:");
		this.lblAllDatabaseUnzip.setEnabled(false);
		inputPanel.add(this.lblAllDatabaseUnzip, "2, 14, right, default");

		this.progressBarDatabaseUnzip = new JProgressBar();
		this.progressBarDatabaseUnzip.setEnabled(false);
		inputPanel.add(this.progressBarDatabaseUnzip, "4, 14");

		this.lblTimer = new JLabel("00:00:00");
		inputPanel.add(this.lblTimer, "4, 16, center, default");

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// cancel(true) interrupts the worker threads; for progressWorker this breaks its
				// sleep, which is the only way its loop ends.
				if (downloadWorker != null) {
					downloadWorker.cancel(true);
				}
				if (progressWorker != null) {
					progressWorker.cancel(true);
				}
				// This runs even when no download was started, so the four known files are deleted
				// from whichever directory is shown.
				clearTarget(txtfldTargetDirectory.getText());
				dispose();
			}
		});
		btnCancel.setActionCommand("Cancel");
		buttonPane.add(btnCancel);

		Component horizontalStrut = Box.createHorizontalStrut(20);
		buttonPane.add(horizontalStrut);

		btnDownload = new JButton("Download");
		buttonPane.add(btnDownload);
		// Download stays disabled until setTargetDirectory accepts a writable directory.
		btnDownload.setEnabled(false);
		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The inputs are captured once on the event thread; both workers read only this
				// object, never the Swing fields.
				DownloadDatabaseCriteria criteria = getCriteria();

				try {
					updateFreeDiskSpace();
					// Disabling Download and the selector keeps a second click from replacing the
					// worker fields while the first pair is still running.
					btnDownload.setEnabled(false);
					btnSelector.setEnabled(false);
					lblAllDatabaseZip.setEnabled(true);
					lblAllDatabaseUnzip.setEnabled(true);
					progressBarDatabaseZip.setEnabled(true);
					progressBarDatabaseUnzip.setEnabled(true);
					chrono = new Chronometer();

					downloadWorker = new SwingWorker<Boolean, Integer>() {
						@Override
						protected Boolean doInBackground() throws Exception {
							Boolean result;

							try {
								// Clearing first means a leftover zip from an earlier run cannot
								// make the progress bar jump ahead, because each tick measures
								// whatever zip file exists in the target.
								clearTarget(criteria.getTargetDirectory());
								File targetFile = new File(criteria.getTargetDirectory());
								FlatDB4GeoNames.downloadDatabase(criteria.getSourceRepository(), targetFile);
								result = true;
							} catch (FileNotFoundException exception) {
								exception.printStackTrace();
								String title = "Error";
								String message = "File not found: " + exception.getMessage();
								SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
								result = false;
							} catch (Exception exception) {
								exception.printStackTrace();
								String title = "Error";
								String message = "Download error: " + exception.getMessage();
								SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
								result = false;
							}

							return result;
						}

						@Override
						protected void done() {
							logger.debug("download progress done");

							// Whatever the outcome, only Done stays usable and the ticker is
							// stopped; only a download that returned true fills both bars.
							btnCancel.setEnabled(false);
							btnDownload.setEnabled(false);
							btnDone.setEnabled(true);

							if (progressWorker != null) {
								progressWorker.cancel(true);
							}

							boolean succeeded;
							try {
								// get() on a cancelled worker throws CancellationException, which
								// the catch below does not handle; checking isCancelled first
								// short-circuits past that call.
								succeeded = !isCancelled() && get();
							} catch (InterruptedException | ExecutionException exception) {
								succeeded = false;
							}
							if (succeeded) {
								// The unzip bar is otherwise held at 0 by every tick, so it only
								// reaches 100 here, after a successful download.
								progressBarDatabaseZip.setValue(100);
								progressBarDatabaseUnzip.setValue(100);
							}
						}
					};

					// The download starts before the expected length is fetched. That fetch runs
					// on the event thread, and if it fails control jumps to the catch below while
					// the download keeps running.
					downloadWorker.execute();

					long databaseZipLength;
					// The "http" prefix also matches https. getContentLength gives -1 when the
					// server sends no length, and File.length gives 0 for a missing file; either
					// value keeps the percentage at 0 through the guard in process.
					if (criteria.getSourceRepository().startsWith("http")) {
						URL databaseZipURL = new URL(criteria.getSourceRepository() + "FlatDB4GeoNames-database.zip");
						HttpURLConnection databaseZipConnection = (HttpURLConnection) databaseZipURL.openConnection();
						databaseZipLength = databaseZipConnection.getContentLength();
						databaseZipConnection.disconnect();
					} else {
						databaseZipLength = (new File(criteria.getSourceRepository() + "FlatDB4GeoNames-database.zip")).length();
					}
					logger.debug("databaseZipLength=" + databaseZipLength);

					// Ticks once a second to refresh the progress display until cancelled.
					progressWorker = new SwingWorker<Boolean, Integer>() {
						@Override
						protected Boolean doInBackground() throws Exception {
							// The flag is never set, so the loop runs until cancel(true)
							// interrupts the sleep and doInBackground ends with
							// InterruptedException.
							boolean ended = false;

							while (!ended) {
								Thread.sleep(1000);
								// publish() with no values still schedules process on the event
								// thread, where every Swing update of a tick is done.
								publish();
							}

							return true;
						}

						@Override
						protected void done() {
							logger.debug("progressworker done");
						}

						@Override
						protected void process(final List<Integer> chunks) {
							logger.debug("progress worker process");

							updateFreeDiskSpace();
							int percentage;
							File targetFile = new File(criteria.getTargetDirectory() + File.separator + "FlatDB4GeoNames-database.zip");
							if (targetFile.exists() && (databaseZipLength > 0)) {
								// The sum is done in long, multiplying before dividing. For
								// example, 500,000,000 bytes written out of an expected
								// 2,000,000,000 gives 100 * 500,000,000 / 2,000,000,000 = 25.
								percentage = (int) (100 * targetFile.length() / databaseZipLength);
							} else {
								percentage = 0;
							}
							progressBarDatabaseZip.setValue(percentage);
							progressBarDatabaseUnzip.setValue(0);

							String timerValue = Chronometer.toTimer(chrono.stop().interval());
							lblTimer.setText(timerValue);
						}
					};

					progressWorker.execute();

				} catch (Exception exception) {
					// This catches failures from the free-space update and from the length fetch,
					// for example a malformed URL. It runs on the event thread, so the dialog is
					// shown directly, and Download and the selector stay disabled.
					String title = "Error computerum est";
					String message = "Error occured during working: " + exception.getMessage();
					JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				}

			}
		});
		btnDownload.setActionCommand("OK");
		// Enter triggers Download, but only once the button has been enabled.
		getRootPane().setDefaultButton(btnDownload);

		Component horizontalStrut_1 = Box.createHorizontalStrut(20);
		buttonPane.add(horizontalStrut_1);

		btnDone = new JButton("Done");
		btnDone.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				dispose();
			}
		});
		// Done is enabled only by downloadWorker's done(), whatever the download's outcome.
		btnDone.setEnabled(false);
		btnDone.setActionCommand("OK");
		buttonPane.add(btnDone);
	}

	/**
	 * Deletes only these four files; a blank path is ignored so nothing is deleted relative to
	 * the working directory. Missing files and failed deletes are not reported.
	 */
	public void clearTarget(final String path) {

		if (StringUtils.isNotBlank(path)) {
			(new File(path + "/FlatDB4GeoNames-database.zip")).delete();
			(new File(path + "/allCountries.zip")).delete();
			(new File(path + "/allCountries.txt")).delete();
			(new File(path + "/featureCodes_en.txt")).delete();
		}
	}

	/**
	 * The cast assumes the combo holds only strings, which its model and editor supply.
	 */
	private DownloadDatabaseCriteria getCriteria() {
		DownloadDatabaseCriteria result = new DownloadDatabaseCriteria();

		result.setSourceRepository((String) this.cmbxSourceRepository.getSelectedItem());
		result.setTargetDirectory(this.txtfldTargetDirectory.getText());

		return result;
	}

	public void setTargetDirectory(final File target) {
		// A null, missing or non-directory choice is ignored silently; a directory that cannot be
		// written only raises a warning and keeps the previous target.
		if ((target != null) && (target.exists()) && (target.isDirectory())) {
			if (target.canWrite()) {
				this.txtfldTargetDirectory.setText(target.getAbsolutePath());
				updateFreeDiskSpace();
				this.btnDownload.setEnabled(true);
			} else {
				String title = "Warning";
				String message = "This directory is not writable.";
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void updateFreeDiskSpace() {
		// getUsableSpace returns bytes, so two divisions by 1024 give whole megabytes:
		// 5,368,709,120 bytes becomes "5,120 MB", grouped by the default locale.
		String value = String.format("%,d MB", (new File(this.txtfldTargetDirectory.getText()).getUsableSpace()) / 1024 / 1024);
		this.txtfldFreeDiskSpace.setText(value);
	}

}
