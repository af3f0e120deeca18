/*
 * An immutable value holding listener counts, the bitrate, an online value and the song title,
 * with package-visible final fields for the numbers.
 */
package com.garlabex.alrimapourmonex;

/**
 * The state a stream server reports on its status page. empty() is the one instance that stands
 * for "no status"; the screens compare with it by identity.
 */
final class StreamStatus
{
	/**
	 * empty() always returns this same object, so comparing with == detects "no status". A status
	 * built elsewhere with the same values is a different object and would not match.
	 */
	private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	final int online;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	private final String title;

	StreamStatus(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String title)
	{
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	static StreamStatus empty()
	{
		return EMPTY;
	}

	/** The song now playing on the stream, "" when the server names none. */
	String getTitle()
	{
		return title;
	}
}
