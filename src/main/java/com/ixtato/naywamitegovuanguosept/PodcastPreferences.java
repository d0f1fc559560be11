/*
 * Reads the player type from the app's default shared preferences, where it is stored as the enum
 * constant's name.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	/**
	 * Key under which the PlayerType name is stored.
	 */
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The player type stored in the default shared preferences; STREAM when unset or unknown.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
