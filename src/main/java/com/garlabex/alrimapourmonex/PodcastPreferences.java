/*
 * Reads the player type stored by enum name under the PLAYER_TYPE key. A missing or unrecognised
 * name falls back to STREAM instead of throwing, as valueOf() would.
 */
package com.garlabex.alrimapourmonex;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the app's default preferences. */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) return type;
		}
		return PlayerType.STREAM;
	}
}
