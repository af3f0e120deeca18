/*
 * Works on the first url given: it opens an HTTP connection with 15-second timeouts, hands the
 * input stream to readTag(), then closes the stream and disconnects. Any IOException yields null,
 * and the result, null or not, is passed to the listener in onPostExecute().
 */
package com.garlabex.alrimapourmonex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tag of a remote audio file from the start of the file over HTTP; the rest of the file
 * is not downloaded.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	StreamInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (InputStream in = connection.getInputStream())
			{
				return readTag(in);
			}
			finally
			{
				connection.disconnect();
			}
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
