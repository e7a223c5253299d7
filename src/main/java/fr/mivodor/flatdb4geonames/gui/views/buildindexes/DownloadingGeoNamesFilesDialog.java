/*
 * Shows a modal dialog that downloads the GeoNames dump files into a target directory and reports
 * progress while the download runs. The constructor builds the form and fills the read-only fields
 * from the criteria. It then starts two SwingWorkers: one deletes earlier files and calls the
 * factory download, and the other wakes each second to refresh the free disk space and three
 * progress bars from the files on disk. Between starting them, it asks the server for the size of
 * allCountries.zip, which the polling worker uses to turn the partial file's size into a
 * percentage. When the download worker finishes, it cancels the poller, enables Done and, on
 * success, fills the bars; Cancel stops both workers and deletes the three target files.
 */
package fr.mivodor.flatdb4geonames.gui.views.buildindexes;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNamesFactory;
import fr.mivodor.flatdb4geonames.swing.downloaddatabase.DownloadDatabaseCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both workers are started from the constructor, so the download begins before the dialog is made
 * visible; showDialog is the entry point that sizes and displays it.
 */
public class DownloadingGeoNamesFilesDialog extends JDialog
{
    private static final long serialVersionUID = 2320545249835089493L;
    private static final Logger logger = LoggerFactory.getLogger(DownloadingGeoNamesFilesDialog.class);

    private final JPanel contentPanel = new JPanel();
    /**
     * Holds the target path as displayed; updateFreeDiskSpace reads the path back from this field
     * rather than from the criteria.
     */
    private JTextField txtfldTargetDirectory;
    private JTextField txtfldFreeDiskSpace;
    private JTextField txtfldSourceRepository;
    /**
     * The bars keep the JProgressBar default range of 0 to 100, so the percentages computed by the
     * poller are set on them directly.
     */
    private JProgressBar progressBarFeatureCodesEnTxt;
    private JProgressBar progressBarAllCountriesUnzip;
    private JProgressBar progressBarAllCountriesZip;

    /**
     * Shared by the Cancel handler, which cancels both, and by the download worker's done(), which
     * cancels the poller; either may still be null if the constructor's try block failed before
     * creating it, hence the null checks.
     */
    private SwingWorker<Boolean, Integer> downloadWorker;
    private SwingWorker<Boolean, Integer> progressWorker;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * Create the dialog.
     */
    public DownloadingGeoNamesFilesDialog(DownloadDatabaseCriteria criteria)
    {
        {
            setModal(true);
            setTitle("Downloading GeoNames dump files");
            // The dialog is centred right after these fixed bounds are set; showDialog later calls
            // pack, which replaces this size with the preferred one.
            setBounds(100, 100, 780, 350);
            setLocationRelativeTo(null);
            getContentPane().setLayout(new BorderLayout());
            this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            getContentPane().add(this.contentPanel, BorderLayout.CENTER);
            this.contentPanel.setLayout(new BoxLayout(this.contentPanel, BoxLayout.Y_AXIS));
        }
        {
            JPanel introPanel = new JPanel();
            this.contentPanel.add(introPanel);
            {
                JLabel lblNewLabel = new JLabel("<html>\nFlatDB4GeoNames is downloading GeoNames official dump files.\n</html>");
                introPanel.add(lblNewLabel);
            }
        }
        {
            Component verticalStrut = Box.createVerticalStrut(10);
            this.contentPanel.add(verticalStrut);
        }
        {
            JPanel inputPanel = new JPanel();
            this.contentPanel.add(inputPanel);
            // Seven columns and fourteen rows, with gap specs between them; constraints such as
            // "4, 10" address column 4 and row 10, and only column 4 grows with the dialog width.
            inputPanel.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, ColumnSpec.decode("default:grow"), FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, }, new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, }));
            {
                JLabel lblSource = new JLabel("Source repository:");
                inputPanel.add(lblSource, "2, 2, right, default");
            }
            {
                this.txtfldSourceRepository = new JTextField();
                this.txtfldSourceRepository.setEditable(false);
                inputPanel.add(this.txtfldSourceRepository, "4, 2, fill, default");
                this.txtfldSourceRepository.setColumns(10);
            }
            {
                JLabel lblTarget = new JLabel("Target directory:");
                inputPanel.add(lblTarget, "2, 4, right, default");
            }
            {
                this.txtfldTargetDirectory = new JTextField();
                this.txtfldTargetDirectory.setText(" ");
                this.txtfldTargetDirectory.setEditable(false);
                inputPanel.add(this.txtfldTargetDirectory, "4, 4, fill, default");
                this.txtfldTargetDirectory.setColumns(10);
            }
            {
                JLabel lblSpaceDisk = new JLabel("Free disk space:");
                inputPanel.add(lblSpaceDisk, "2, 6, right, default");
            }
            {
                this.txtfldFreeDiskSpace = new JTextField();
                this.txtfldFreeDiskSpace.setHorizontalAlignment(SwingConstants.RIGHT);
                this.txtfldFreeDiskSpace.setEditable(false);
                inputPanel.add(this.txtfldFreeDiskSpace, "4, 6");
                this.txtfldFreeDiskSpace.setColumns(10);
            }
            {
                // Row 8 is left empty, which separates the information fields above from the
                // progress rows below.
                JLabel lblNewLabel_1 = new JLabel("allCountries.zip:");
                inputPanel.add(lblNewLabel_1, "2, 10, right, default");
            }
            {
                this.progressBarAllCountriesZip = new JProgressBar();
                inputPanel.add(this.progressBarAllCountriesZip, "4, 10");
            }
            {
                JLabel lblUnzipAllcountrieszip = new JLabel("unzip allCountries.zip:");
                inputPanel.add(lblUnzipAllcountrieszip, "2, 12, right, default");
            }
            {
                this.progressBarAllCountriesUnzip = new JProgressBar();
                inputPanel.add(this.progressBarAllCountriesUnzip, "4, 12");
            }
            {
                JLabel lblFeaturetxt = new JLabel("featureCodes_en.txt:");
                inputPanel.add(lblFeaturetxt, "2, 14, right, default");
            }
            {
                this.progressBarFeatureCodesEnTxt = new JProgressBar();
                inputPanel.add(this.progressBarFeatureCodesEnTxt, "4, 14");
            }
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                this.cancelButton = new JButton("Cancel");
                this.cancelButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Cancelling with true interrupts the worker threads; for the poller, this
                        // breaks its Thread.sleep and so ends its loop.
                        if (DownloadingGeoNamesFilesDialog.this.downloadWorker != null)
                        {
                            DownloadingGeoNamesFilesDialog.this.downloadWorker.cancel(true);
                        }
                        if (DownloadingGeoNamesFilesDialog.this.progressWorker != null)
                        {
                            DownloadingGeoNamesFilesDialog.this.progressWorker.cancel(true);
                        }

                        // The three target files are deleted once the user abandons the download,
                        // after both workers have been told to stop.
                        clearTarget(criteria.getTargetDirectory());

                        dispose();
                    }
                });
                this.cancelButton.setActionCommand("Cancel");
                buttonPane.add(this.cancelButton);
            }
            {
                Component horizontalStrut = Box.createHorizontalStrut(20);
                buttonPane.add(horizontalStrut);
            }
            {
                this.okButton = new JButton("Done");
                // Stays disabled until the download worker's done() enables it, which happens
                // whether the download succeeded or failed.
                this.okButton.setEnabled(false);
                this.okButton.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        dispose();
                    }
                });
                this.okButton.setActionCommand("OK");
                buttonPane.add(this.okButton);
                // Enter presses Done, which does nothing while the button is still disabled.
                getRootPane().setDefaultButton(this.okButton);
            }
        }

        try
        {
            // A caller that sets no source repository gets the test repository.
            if (criteria.getSourceRepository() == null)
            {
                criteria.setSourceRepository("http://downloads.example/Public/GeoTest/");
            }

            this.txtfldSourceRepository.setText(criteria.getSourceRepository());
            this.txtfldTargetDirectory.setText(criteria.getTargetDirectory());
            // This must come after the target directory text is set, because updateFreeDiskSpace
            // reads the path from that field.
            updateFreeDiskSpace();

            {
                // Runs the whole download off the event thread and returns true only when
                // downloadGeoNamesFiles completes without throwing. Every Exception is caught
                // here, so get() in done() yields false rather than an ExecutionException for
                // these failures.
                this.downloadWorker = new SwingWorker<Boolean, Integer>()
                {
                    @Override
                    protected Boolean doInBackground() throws Exception
                    {
                        Boolean result;

                        try
                        {
                            // Earlier copies are deleted first, so the poller cannot report 100
                            // from an allCountries.txt or featureCodes_en.txt left by a previous
                            // run.
                            clearTarget(criteria.getTargetDirectory());

                            File targetFile = new File(criteria.getTargetDirectory());

                            FlatDB4GeoNamesFactory.downloadGeoNamesFiles(criteria.getSourceRepository(), targetFile);
                            result = true;
                        }
                        catch (FileNotFoundException exception)
                        {
                            exception.printStackTrace();
                            String title = "Error";
                            String message = "File not found: " + exception.getMessage();
                            // doInBackground runs on a worker thread, so the message box is posted
                            // to the event thread; the lambda captures the effectively final title
                            // and message.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
                            result = false;
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();

                            String title = "Error";
                            String message = "Download error: " + exception.getMessage();
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));

                            result = false;
                        }

                        return result;
                    }

                    @Override
                    protected void done()
                    {
                        logger.debug("download progress done");

                        // Cancel is disabled because it would call clearTarget and delete the
                        // files just downloaded, leaving Done as the way to close.
                        DownloadingGeoNamesFilesDialog.this.cancelButton.setEnabled(false);
                        DownloadingGeoNamesFilesDialog.this.okButton.setEnabled(true);

                        // Stops the polling loop so that it no longer overwrites the bars.
                        if (DownloadingGeoNamesFilesDialog.this.progressWorker != null)
                        {
                            DownloadingGeoNamesFilesDialog.this.progressWorker.cancel(true);
                        }

                        // Only a download that returned true fills the bars.
                        boolean succeeded;
                        try
                        {
                            // isCancelled() is tested first because get() on a cancelled worker
                            // throws CancellationException, which the catch below does not cover.
                            succeeded = !isCancelled() && get();
                        }
                        catch (InterruptedException | ExecutionException exception)
                        {
                            // A failed or interrupted get() counts as no success, so the bars keep
                            // the last values the poller set.
                            succeeded = false;
                        }
                        if (succeeded)
                        {
                            DownloadingGeoNamesFilesDialog.this.progressBarAllCountriesZip.setValue(100);
                            DownloadingGeoNamesFilesDialog.this.progressBarAllCountriesUnzip.setValue(100);
                            DownloadingGeoNamesFilesDialog.this.progressBarFeatureCodesEnTxt.setValue(100);
                        }
                    }
                };

                // Started before the size probe below, so the download does not wait for that
                // extra network request.
                this.downloadWorker.execute();
            }

            // Probes the server size of allCountries.zip so the poller can compare it with the
            // growing local file; getContentLength returns -1 when the size is unknown. The probe
            // runs on the constructing thread, and if it throws, the catch below is reached with
            // the download already running and no poller created, so the bars only change in
            // done().
            URL allCountriesZipURL = new URL(criteria.getSourceRepository() + "/allCountries.zip");
            URLConnection allCountriesZipConnection = allCountriesZipURL.openConnection();
            long allCountriesZipLength = allCountriesZipConnection.getContentLength();
            // Only the headers were needed for the length, so the HTTP connection is released
            // straight away.
            if (allCountriesZipConnection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) allCountriesZipConnection).disconnect();
            }
            // Logged once here; allCountriesZipLength is effectively final and is captured by the
            // poller's process().
            logger.debug("allCountriesZipLength=" + allCountriesZipLength);

            {
                // Polls the target directory instead of receiving counts from the download.
                // publish() carries no values, so process() ignores its chunks and treats each
                // call as a cue to re-read file state on the event thread.
                this.progressWorker = new SwingWorker<Boolean, Integer>()
                {

                    @Override
                    protected Boolean doInBackground() throws Exception
                    {
                        // The loop exits only when cancel(true) interrupts Thread.sleep, making
                        // doInBackground end with InterruptedException rather than reaching the
                        // return.
                        boolean ended = false;

                        // Ticks every second until the worker is cancelled.
                        while (!ended)
                        {
                            Thread.sleep(1000);

                            publish();
                        }

                        return true;
                    }

                    @Override
                    protected void done()
                    {
                        logger.debug("progressworker done");
                    }

                    @Override
                    protected void process(List<Integer> chunks)
                    {
                        logger.debug("progress worker process");

                        // File free space.
                        updateFreeDiskSpace();

                        // Bars value
                        // AllCountries.zip
                        {
                            // An extracted allCountries.txt means the zip was both fully
                            // downloaded and unzipped, so both of its bars go to 100.
                            if (new File(criteria.getTargetDirectory() + "/" + "allCountries.txt").exists())
                            {
                                DownloadingGeoNamesFilesDialog.this.progressBarAllCountriesZip.setValue(100);
                                DownloadingGeoNamesFilesDialog.this.progressBarAllCountriesUnzip.setValue(100);
                            }
                            else
                            {
                                File targetAllCountriesZipFile = new File(criteria.getTargetDirectory() + "/" + "allCountries.zip");
                                int percentage;
                                // A missing local file, or a server length that is unknown (-1) or
                                // zero, gives 0 %, which also keeps the division below from
                                // dividing by zero.
                                if (targetAllCountriesZipFile.exists() && (allCountriesZipLength > 0))
                                {
                                    // Example: 50,000,000 bytes on disk of a 200,000,000-byte zip
                                    // gives 5,000,000,000 / 200,000,000 = 25. The product is
                                    // computed in long, so it cannot overflow before the division.
                                    percentage = (int) (targetAllCountriesZipFile.length() * 100 / allCountriesZipLength);
                                }
                                else
                                {
                                    percentage = 0;
                                }
                                DownloadingGeoNamesFilesDialog.this.progressBarAllCountriesZip.setValue(percentage);

                                // Unzipping has no partial measure here: its bar stays at 0 until
                                // allCountries.txt appears.
                                DownloadingGeoNamesFilesDialog.this.progressBarAllCountriesUnzip.setValue(0);
                            }
                        }

                        // FeatureCodes_en.txt
                        {
                            int percentage;
                            // No size is probed for featureCodes_en.txt, so its bar is either 0 or
                            // 100, depending only on whether the file exists.
                            if (new File(criteria.getTargetDirectory() + "/" + "featureCodes_en.txt").exists())
                            {
                                percentage = 100;
                            }
                            else
                            {
                                percentage = 0;
                            }
                            DownloadingGeoNamesFilesDialog.this.progressBarFeatureCodesEnTxt.setValue(percentage);
                        }
                    }
                };

                // Polling starts only after allCountriesZipLength is known, because process()
                // depends on it from the first tick.
                this.progressWorker.execute();
            }
        }
        catch (Exception exception)
        {
            // Catches any exception from filling the fields, starting the download worker or
            // running the size probe; a download worker already started before the failure keeps
            // running.
            String title = "Error computerum est";
            String message = "Error occured during working: " + exception.getMessage();
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes the three files the download produces under path. File.delete returns false for a
     * missing file and that result is ignored, so a first run into an empty directory is
     * unaffected. Called before each download and from Cancel.
     */
    public void clearTarget(final String path)
    {
        // Erase previous files if any.
        new File(path + "/allCountries.zip").delete();
        new File(path + "/allCountries.txt").delete();
        new File(path + "/featureCodes_en.txt").delete();
    }

    /**
     * Shows the usable space of the partition holding the path in the target field, truncated
     * twice by integer division: 5,000,000,000 bytes gives 4,882,812 and then 4768 MB.
     * getUsableSpace returns 0 when the path names no partition, so a missing directory shows 0
     * MB. Called from the constructor and on every poll tick.
     */
    public void updateFreeDiskSpace()
    {
        this.txtfldFreeDiskSpace.setText(new File(this.txtfldTargetDirectory.getText()).getUsableSpace() / 1024 / 1024 + " MB");
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args)
    {
        try
        {
            DownloadingGeoNamesFilesDialog dialog = new DownloadingGeoNamesFilesDialog(null);
            // Closing the window disposes the dialog without going through the Cancel handler, so
            // clearTarget is not called and the workers are not cancelled on this path.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The constructor has already started both workers by the time the dialog appears. Because the
     * dialog is modal, setVisible blocks the caller until Done or Cancel disposes it.
     */
    public static void showDialog(DownloadDatabaseCriteria criteria)
    {
        DownloadingGeoNamesFilesDialog dialog = new DownloadingGeoNamesFilesDialog(criteria);
        dialog.setLocationRelativeTo(null);
        // Sizes the dialog to its preferred layout, replacing the fixed bounds set in the
        // constructor.
        dialog.pack();
        dialog.setVisible(true);
    }
}
