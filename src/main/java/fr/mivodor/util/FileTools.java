package fr.mivodor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads, copies and extracts files.
 */
public class FileTools {

	/**
	 * The text behind the URL, read as UTF-8.
	 */
	public static String load(final URL url) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream input = url.openStream()) {
			transfer(input, buffer);
		}

		// The whole content is held in memory before decoding.
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the source, an http URL when it starts with "http", else a local file path, into the
	 * target file. A missing source throws FileNotFoundException before the target is created.
	 */
	public static void copy(final String source, final File target) throws IOException {
		URL url;
		// https sources take this branch too.
		if (source.startsWith("http")) {
			url = new URL(source);
		} else {
			url = new File(source).toURI().toURL();
		}

		// The input opens first, so a source that cannot be opened leaves no target file behind;
		// an existing target is overwritten.
		try (InputStream input = url.openStream(); OutputStream output = new FileOutputStream(target)) {
			transfer(input, output);
		}
	}

	/**
	 * Extracts every entry of the zip file into the directory.
	 */
	public static void unzip(final File zipFile, final File directory) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names may hold folders, e.g. "index/names.idx", whose parents are made
				// first.
				File target = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					try (InputStream input = zip.getInputStream(entry); OutputStream output = new FileOutputStream(target)) {
						transfer(input, output);
					}
				}
			}
		}
	}

	/**
	 * Stops with an InterruptedIOException when the thread is interrupted, as the dialogs' Cancel
	 * does to their download worker.
	 */
	private static void transfer(final InputStream input, final OutputStream output) throws IOException {
		byte[] buffer = new byte[65536];
		int count;
		while ((count = input.read(buffer)) != -1) {
			// Checked once per read of up to 64 KiB: a blocked read delays cancelling, the chunk
			// just read is dropped, and the interrupt flag stays set.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException("Download cancelled");
			}
			output.write(buffer, 0, count);
		}
	}
}
