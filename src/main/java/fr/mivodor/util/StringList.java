package fr.mivodor.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of strings, read and written as lines of text.
 */
public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = -2954175406843124640L;

	public StringList(final String[] strings) {
		super(Arrays.asList(strings));
	}

	/**
	 * The strings joined by newlines.
	 */
	@Override
	public String toString() {
		// An empty list gives an empty string; no newline follows the last string.
		return String.join("\n", this);
	}
}
