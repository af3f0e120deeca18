/*
 * Plain holder that TrackInfoTask.readTag fills field by field from the tag's frames.
 */
package com.garlabex.alrimapourmonex;

/**
 * What a track info task read from the tag of an audio file. Fields the tag lacks stay "".
 */
final class TrackInfo
{
	String title = "";
	String artist = "";
	String album = "";
	String year = "";
	String description = "";
}
