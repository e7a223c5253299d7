package fr.mivodor;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

/**
 * Helpers of the tests: finding a component in a window, waiting for a button, text and zip files.
 */
public class TestTools {

	/**
	 * Depth-first in component order; the first match wins, a matching container is not searched
	 * inside, and none gives null. The container itself is never tested.
	 */
	public static Component find(final Container container, final Predicate<Component> test) {
		Component result = null;
		for (Component component : container.getComponents()) {
			if (test.test(component)) {
				result = component;
			} else if (component instanceof Container) {
				result = find((Container) component, test);
			}
			if (result != null) {
				break;
			}
		}

		return result;
	}

	public static JButton button(final Container container, final String text) {
		// Text must match exactly; null when no such button.
		return (JButton) find(container, component -> (component instanceof JButton) && text.equals(((JButton) component).getText()));
	}

	/**
	 * Waits at most a minute for the button to be enabled, as the dialogs do with Done at the end.
	 */
	public static void waitEnabled(final JButton button) throws InterruptedException {
		// Polls every 100 ms and fails the test after a minute.
		long deadline = System.currentTimeMillis() + 60000;
		while (!button.isEnabled()) {
			assertTrue(button.getText() + " is still disabled", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	/**
	 * Writes a zip with exactly one entry holding the text in UTF-8.
	 */
	public static void zip(final File zipFile, final String entry, final String text) throws IOException {
		try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipFile))) {
			output.putNextEntry(new ZipEntry(entry));
			output.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static String read(final File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
