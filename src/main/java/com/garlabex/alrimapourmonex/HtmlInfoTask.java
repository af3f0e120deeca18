/*
 * Runs one lookup per execute. doInBackground resolves the status page against the stream URL,
 * reads a bounded amount of it and hands the text to parse. Any failure is reported to the
 * listener's onLoadError with a code and turned into StreamStatus.empty(), so onTrackLoaded
 * receives a status object rather than null.
 */
package com.garlabex.alrimapourmonex;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page a SHOUTcast-style server keeps beside a live stream, "/7.html" on the
 * stream's host, whose body reads "current listeners,stream status,peak listeners,max listeners,
 * unique listeners,bitrate,song title", and parses it into a StreamStatus.
 */
final class HtmlInfoTask extends TrackInfoTask<String, StreamStatus>
{
	interface DownloadListener
	{
		/** On the UI thread: the status read, or StreamStatus.empty() when there is none. */
		void onTrackLoaded(StreamStatus result);

		/** On the task's thread, before onTrackLoaded: the stream URL and one of the ERROR codes. */
		void onLoadError(String url, int error);
	}

	/** The status page could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The task was cancelled while fetching. */
	static final int ERROR_CANCELLED = -2;
	/** The page is not a status page. */
	static final int ERROR_NOT_STATUS = -3;

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadListener listener;

	HtmlInfoTask(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... urls)
	{
		int error;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// SHOUTcast servers give 7.html only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				// Only a 200 response is parsed; any other status counts as unreadable.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					StreamStatus status = parse(read(connection.getInputStream()));
					if (status != null)
						return status;
					error = ERROR_NOT_STATUS;
				}
				else
					error = ERROR_UNREADABLE;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			error = ERROR_UNREADABLE;
		}
		// A cancelled task reports ERROR_CANCELLED, whatever the failure was.
		listener.onLoadError(urls[0], isCancelled() ? ERROR_CANCELLED : error);
		return StreamStatus.empty();
	}

	@Override
	protected void onPostExecute(StreamStatus result)
	{
		listener.onTrackLoaded(result);
	}

	/** Reads at most 64 KB, so a URL that streams endlessly cannot hold the task. */
	private static String read(InputStream in) throws IOException
	{
		StringBuilder page = new StringBuilder();
		Reader reader = new InputStreamReader(in, "UTF-8");
		try
		{
			char[] buffer = new char[4096];
			int n;
			// The limit is checked before each read, so the page can run up to one buffer past 64
			// KB, at most 65535 + 4096 characters.
			while (page.length() < 65536 && (n = reader.read(buffer)) > 0)
				page.append(buffer, 0, n);
		}
		finally
		{
			reader.close();
		}
		return page.toString();
	}

	/** Null when the page does not hold six numbers and a title, comma-separated, in its body. */
	static StreamStatus parse(String page)
	{
		Matcher body = BODY.matcher(page);
		// Uses the body element's contents when there is one, otherwise the whole page; fromHtml
		// strips the tags and decodes entities.
		String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
		// The limit of 7 keeps commas inside the song title: "12,1,40,100,30,128,A, B" keeps "A,
		// B" as the seventh value.
		String[] values = text.split(",", 7);
		if (values.length < 6)
			return null;
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(values[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// The constructor gets the values in a new order: numbers 12,1,40,100,30,128 are passed as
		// 1, 12, 30, 40, 100, 128, followed by the title, or "" when only six values are present.
		return new StreamStatus(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
				values.length > 6 ? values[6].trim() : "");
	}
}
