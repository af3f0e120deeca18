/*
 * The background step reads the tag of the first descriptor with readTag. It then hands the result
 * to the listener, or null when reading failed.
 */
package com.garlabex.alrimapourmonex;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tag of an audio file shipped in the assets, from its descriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		// Only files[0] is read. Try-with-resources closes the stream even when readTag throws.
		try (InputStream in = files[0].createInputStream())
		{
			return readTag(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		listener.onTrackInfo(trackInfo);
	}
}
