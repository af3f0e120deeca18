/*
 * Downloads run one at a time on the IntentService's worker thread, while CANCEL requests are
 * recorded straight away on the main thread in onStartCommand. Each request's timestamp is
 * compared with the cancel map between reads and again once the transfer ends. Data goes into a
 * temporary file, which replaces the target only after a complete transfer that was not cancelled,
 * so a failure or cancel never leaves a partial file at TO_PATH. Results go out as local
 * broadcasts whose action is the BROADCAST prefix plus the event name.
 */
package com.garlabex.alrimapourmonex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches one URI per request into TO_PATH, through a temporary file next to it, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast echoes FROM_URI and
 * AUDIO_CACHE_FILENAME. A CANCEL is seen at once in onStartCommand: it stops the running download
 * of that URI and any queued request for it made before the cancel.
 */
public class FileDownloader extends IntentService {

	private static final String PKG = "com.garlabex.alrimapourmonex";
	static final String ACTION_CANCEL = PKG + ".FileDownloader.action.CANCEL";
	private static final String BROADCAST = PKG + ".FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PKG + ".extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PKG + ".extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PKG + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = PKG + ".extra.TIMESTAMP";
	private static final String EXTRA_AUTOPLAY = PKG + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PKG + ".extra.AUTOPLAY_INTENT";

	/**
	 * Time of the last cancel for each URI.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recording the cancel here, before the queue, lets it reach a download that is already
		// running. The CANCEL intent is still passed on to the queue, where onHandleIntent drops
		// it because it has an action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
			// A cancel without a TIMESTAMP is dated at the current time.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));
		// Example: a request stamped 1000 is cancelled by a cancel stamped 1500, but a request
		// stamped 2000 after that cancel still runs. A request without a timestamp counts as 0, so
		// any cancel ever made for its URI stops it.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() != null || intent.getStringExtra(EXTRA_FROM_URI) == null) {
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		File file = new File(toPath);
		File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		// Without OVERWRITE, an existing file counts as already downloaded and no connection is
		// made.
		if (!intent.getBooleanExtra(PKG + ".extra.OVERWRITE", false) && file.exists()) {
			broadcast(intent, "DOWNLOADED");
			return;
		}
		HttpURLConnection connection = null;
		try {
			broadcast(intent, "DOWNLOADING");
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(PKG + ".extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(PKG + ".extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String mime : refused) {
					// The content type is lowercased but the refused entries are not, so only
					// lowercase prefixes such as "text/html" can match.
					if (type.toLowerCase().startsWith(mime)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			// Is -1 when the server sends no length; progress broadcasts then report a total of 0.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			// mkdirs creates the cache folder on first use.
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Checked before each write, so a cancel stops the transfer within one 16 KB
					// buffer.
					if (isCancelled(intent)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Progress goes out at most once every 250 ms, plus once when done reaches a
					// known total.
					if (now - lastReport >= 250 || done == total) {
						lastReport = now;
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra(PKG + ".extra.PROGRESS_BYTES", done);
						progress.putExtra(PKG + ".extra.TOTAL_BYTES", Math.max(total, 0));
						broadcastManager.sendBroadcast(progress);
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			// Checked again so that a cancel arriving after the last read also discards the file.
			if (isCancelled(intent)) {
				temp.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			// The old target is removed first, because renameTo may fail while the destination
			// exists.
			file.delete();
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException | RuntimeException e) {
			// Any failure removes the partial temporary file.
			temp.delete();
			Intent error = broadcastIntent(intent, "ERROR");
			error.putExtra(PKG + ".extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			broadcastManager.sendBroadcast(error);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcastIntent(Intent request, String what) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		// Only DOWNLOADED carries the autoplay flag and intent, so a listener can start playback
		// once the file is in place.
		if ("DOWNLOADED".equals(what)) {
			intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		return intent;
	}

	private void broadcast(Intent request, String what) {
		broadcastManager.sendBroadcast(broadcastIntent(request, what));
	}
}
