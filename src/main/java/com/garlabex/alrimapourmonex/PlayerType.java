/*
 * A single-value enum; STREAM is also the fallback type in the preferences.
 */
package com.garlabex.alrimapourmonex;

/** How the player gets its audio; its ordinal travels as the PLAYER_TYPE extra. */
public enum PlayerType {
	STREAM
}
