package fr.mivodor.flatdb4geonames.util;

/**
 * Measures the time elapsed from its creation to its last stop, in milliseconds.
 */
public class Chronometer {
	private final long start;
	private long end;

	public Chronometer() {
		this.start = System.currentTimeMillis();
		// Before any stop the interval is 0; each stop moves the end.
		this.end = this.start;
	}

	public Chronometer stop() {
		this.end = System.currentTimeMillis();

		return this;
	}

	public long interval() {
		return this.end - this.start;
	}

	/**
	 * Formats a duration as "HH:MM:SS", e.g. 3,723,000 ms gives "01:02:03".
	 */
	public static String toTimer(final long milliseconds) {
		long seconds = milliseconds / 1000;

		// Hours don't wrap: 90,000,000 ms gives "25:00:00"; leftover milliseconds are dropped.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
