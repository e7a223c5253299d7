/*
 * Tests the GeoNames download dialog end to end against a separate server process that serves a
 * temporary folder over HTTP. Setup builds two repositories, Public/GeoTest and Caller, with
 * different allCountries.txt content so each test can tell which one was read. It then starts the
 * server on a free port, waits until it accepts connections, and routes Java's HTTP traffic
 * through it as a proxy. Each dialog test waits for Done to become enabled before checking the
 * files written to its own target folder.
 */
package fr.mivodor.flatdb4geonames.gui.views.buildindexes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.mivodor.TestTools;
import fr.mivodor.flatdb4geonames.model.FlatDB4GeoNamesFactory;
import fr.mivodor.flatdb4geonames.swing.downloaddatabase.DownloadDatabaseCriteria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Downloads the GeoNames files through the dialog from the stub server in stubs/, reached as the
 * HTTP proxy of the dialog's fixed host.
 */
public class DownloadingGeoNamesFilesDialogTest {

	private static final String ALL_COUNTRIES = "2988507\tParis\n2996944\tLyon\n";
	private static final String FEATURE_CODES = "A.ADM1\tfirst-order administrative division\n";
	/**
	 * Differs from ALL_COUNTRIES so the caller's repository test proves that the criteria's
	 * repository was used instead of the default one.
	 */
	private static final String CALLER_COUNTRIES = "3017382\tFrance\n";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// newFolder with two names creates the nested path Public/GeoTest under the folder root,
		// which is the request path the server maps to it.
		File geoTest = folder.newFolder("Public", "GeoTest");
		TestTools.zip(new File(geoTest, "allCountries.zip"), "allCountries.txt", ALL_COUNTRIES);
		Files.write(new File(geoTest, "featureCodes_en.txt").toPath(), FEATURE_CODES.getBytes(StandardCharsets.UTF_8));
		File caller = folder.newFolder("Caller");
		TestTools.zip(new File(caller, "allCountries.zip"), "allCountries.txt", CALLER_COUNTRIES);
		// Caller gets the same feature codes file, since only the allCountries content is compared
		// for it.
		Files.copy(new File(geoTest, "featureCodes_en.txt").toPath(), new File(caller, "featureCodes_en.txt").toPath());

		// Binding port 0 yields a free port, which is then released so the server process can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Launched as a single-file source program relative to the working directory, so the tests
		// must run where stubs/ is reachable; the folder root is the served directory.
		server = new ProcessBuilder(java, "stubs/DownloadServer.java", folder.getRoot().getPath(), String.valueOf(port)).inheritIO().start();
		long deadline = System.currentTimeMillis() + 60000;
		// Polls for a connection every 200 ms until one is accepted, failing if the process has
		// died or a minute has passed.
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (final IOException exception) {
				assertTrue("stub server did not start", server.isAlive() && (System.currentTimeMillis() < deadline));
				Thread.sleep(200);
			}
		}

		// Set only once the server answers, so plain http requests to the dialog's fixed host
		// reach this server, whose handler serves by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void downloadsTheDumpFiles() throws Exception {
		File target = folder.newFolder("target");
		DownloadDatabaseCriteria criteria = new DownloadDatabaseCriteria();
		criteria.setTargetDirectory(target.getPath());

		DownloadingGeoNamesFilesDialog dialog = new DownloadingGeoNamesFilesDialog(criteria);
		// The dialog is not clicked: constructing it starts the download, and Done becoming
		// enabled marks the end.
		TestTools.waitEnabled(TestTools.button(dialog, "Done"));
		dialog.dispose();

		assertTrue(new File(target, "allCountries.zip").isFile());
		// allCountries.txt exists only inside the zip, so this proves the extraction step ran.
		assertEquals(ALL_COUNTRIES, TestTools.read(new File(target, "allCountries.txt")));
		assertEquals(FEATURE_CODES, TestTools.read(new File(target, "featureCodes_en.txt")));
	}

	@Test
	public void downloadsFromTheCallersRepository() throws Exception {
		File target = folder.newFolder("caller-target");
		DownloadDatabaseCriteria criteria = new DownloadDatabaseCriteria();
		// Reaches the same server, whose handler maps the path /Caller/ to the Caller folder.
		criteria.setSourceRepository("http://127.0.0.1:" + port + "/Caller/");
		criteria.setTargetDirectory(target.getPath());

		DownloadingGeoNamesFilesDialog dialog = new DownloadingGeoNamesFilesDialog(criteria);
		TestTools.waitEnabled(TestTools.button(dialog, "Done"));
		dialog.dispose();

		assertEquals(CALLER_COUNTRIES, TestTools.read(new File(target, "allCountries.txt")));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsNotFound() throws Exception {
		// Calls the factory without a dialog. The server answers 404 for the missing folder, which
		// HttpURLConnection reports as FileNotFoundException when its input stream is opened.
		FlatDB4GeoNamesFactory.downloadGeoNamesFiles("http://downloads.example/Public/Missing/", folder.newFolder("missing"));
	}
}
