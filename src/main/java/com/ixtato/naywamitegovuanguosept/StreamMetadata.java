/*
 * Holds one status reading from a server. parse builds it from the 7.html body, and empty returns
 * one shared instance, with zero counts and an empty title, for failed lookups.
 */
package com.ixtato.naywamitegovuanguosept;

/**
 * A stream server's status, as its 7.html page gives it:
 * {@code <body>current,status,peak,max,unique,bitrate,title</body>}.
 */
public class StreamMetadata {
	/**
	 * Returned by every empty() call, so a change to its public fields would show in all of them.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String streamTitle = "";

	public String getStreamTitle() {
		return streamTitle;
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** Parses a 7.html reply; null when it holds no status line. */
	static StreamMetadata parse(String html) {
		// Only the tag search ignores case; the fields are cut from the original text, so the
		// title keeps its case.
		String lower = html.toLowerCase(java.util.Locale.US);
		int start = lower.indexOf("<body>");
		// The closing tag is searched for after the opening one; if either is missing the result
		// is null.
		int end = lower.indexOf("</body>", start + 1);
		if (start < 0 || end < 0)
			return null;
		// The title is the rest of the line and may hold commas
		String[] parts = html.substring(start + "<body>".length(), end).split(",", 7);
		// The limit of 7 keeps commas inside the title. Example: 1,1,5,10,3,128,Rock, Pop splits
		// into six numbers and the title Rock, Pop.
		if (parts.length < 7)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(parts[0].trim());
			metadata.status = Integer.parseInt(parts[1].trim());
			metadata.peakListeners = Integer.parseInt(parts[2].trim());
			metadata.maxListeners = Integer.parseInt(parts[3].trim());
			metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
			metadata.bitrate = Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException e) {
			// A single non-numeric field makes the whole line count as missing.
			return null;
		}
		metadata.streamTitle = parts[6].trim();
		return metadata;
	}
}
