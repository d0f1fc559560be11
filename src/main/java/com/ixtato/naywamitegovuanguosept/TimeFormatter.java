/*
 * Formats playback times for display, with Locale.US so the digits do not vary with the device's
 * locale.
 */
package com.ixtato.naywamitegovuanguosept;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values give "0:00".
	 */
	public static String format(int ms) {
		if (ms < 0)
			ms = 0;
		int totalSeconds = ms / 1000;
		int hours = totalSeconds / 3600;
		// Example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so the result
		// is 1:02:05; 65000 ms gives 1:05.
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
