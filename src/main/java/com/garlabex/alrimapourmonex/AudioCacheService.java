/*
 * Runs an Android service that owns the active audio cache map, starts the download, load and save
 * worker services by intent, and reacts to their local broadcasts. Callers reach it through
 * onStartCommand action strings or through the binder, and both paths end in downloadFile,
 * startLoader, startSaver or setCurrentFile. Each started download increments activeDownloads and
 * raises a foreground notification. The receivers lower the count as downloads finish, and at zero
 * they save the map if it changed and leave the foreground. Maps live in a static name-keyed
 * registry (caches), with currentFile naming the active one. lastChangeTime against lastSaveTime
 * decides whether the active map is dirty.
 */
package com.garlabex.alrimapourmonex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands this instance out through AbsServiceBinder, so bound callers use the public final
 * methods directly. onStartCommand maps action strings onto the same methods.
 */
public class AudioCacheService extends Service implements AsyncAction {

	/**
	 * Each receiver field is non-null only between its registration in onCreate and its
	 * unregistration in onDestroy, and the null checks in both keep registration single.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the map file the active cache belongs to, empty until a switch. New downloads are
	 * tagged with it so their broadcasts can be matched back to this map.
	 */
	private String currentFile = "";

	/**
	 * Name the saver is currently writing. It blocks a second save of the same name and is cleared
	 * by SAVED, CANCELLED or ERROR for that name.
	 */
	private String savingFile;

	/**
	 * Wall-clock millis of the last successful save. Example: a change stamped at 1000 with a save
	 * at 900 means dirty, and a SAVED at 1200 makes it clean again.
	 */
	private long lastSaveTime;

	/**
	 * Stamped by statusCallback and by successful loads; isChangedSinceSave compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Name handed to the loader. startLoader skips a repeat for this name, and loader results for
	 * other names are ignored.
	 */
	private String loadingFile;

	/**
	 * Load to start once the running save ends: each saver outcome starts it and clears it.
	 */
	private String pendingFile = "";

	/**
	 * Extra receiver of item state changes, called after the STATUS_CHANGE broadcast when it is
	 * set.
	 */
	private AsyncAction.StatusCallback statusListener;

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * URIs of downloads this service waits on. Created lazily and reset to null when emptied, so
	 * null means none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Downloads counted under the foreground notification. Every finish path decrements it and
	 * clamps at zero, which triggers a save-if-dirty and stopForeground.
	 */
	private int activeDownloads;

	private static final int DEFAULT_CAPACITY = 1024;

	/**
	 * Static, so the registered maps belong to the class rather than one service instance; created
	 * as a ConcurrentHashMap on the first setCache.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Turns a map's removal result into a DELETED broadcast on success, or into an ERROR broadcast
	 * naming the file path on failure.
	 */
	private AudioCacheMap.FileRemovalListener deleteCallback = new AudioCacheMap.FileRemovalListener() {
		@Override
		public final void onRemoved(final String key, final String filePath, boolean result) {
			if (result) {
				broadcastDeleted(key, filePath);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Must stay below deleteCallback: Java runs field initialisers in textual order, so a
	 * reference placed above it would pass null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

	/**
	 * Used both to receive worker results and to publish AudioCache events. It is set in onCreate,
	 * so every broadcast method needs onCreate to have run.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE result means another file's map was
	 * loaded to be folded into the active one. Any other result counts only if it names
	 * currentFile or loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.garlabex.alrimapourmonex.extra.MERGE_AND_DELETE", false);
					// On a successful merge, a change is stamped so the combined map gets saved
					// later.
					if (mergeAndDelete) {
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile)) {
						switchCache(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
					else if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				// Only the load in progress reports a cancel; stale ones are dropped.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.garlabex.alrimapourmonex.extra.MERGE_AND_DELETE", false);
				// A missing merge source is remembered in preferences so loadAndMerge never asks
				// for it again. A missing normal load becomes a generic error.
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.garlabex.alrimapourmonex.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently; only the load in progress reports.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for savingFile. Each of the three outcomes ends the save and
	 * starts any load queued behind it, but only SAVED stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only success marks the map clean; a cancelled or failed save leaves
					// isChangedSinceSave true, so a later save-if-changed retries.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					// Starting the queued load here, after the save has ended, keeps a load and a
					// save from running side by side.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Tracks FileDownloader broadcasts. One is handled for the active map when its
	 * AUDIO_CACHE_FILENAME equals currentFile, or when the active map already holds the URI. A
	 * DOWNLOADED for another map file is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(
					"com.garlabex.alrimapourmonex.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while currentFile was "a" reports "a". After switching
			// to "b", forCurrent is false, and only hasItem can still accept it.
			boolean forCurrent = audioCacheFilename != null &&
					audioCacheFilename.equals(currentFile);
			if ("com.garlabex.alrimapourmonex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.TO_PATH");
						// The URI is marked DOWNLOADING and recorded as pending, so its later
						// finish broadcast counts down activeDownloads.
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}

			}
			if ("com.garlabex.alrimapourmonex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.TO_PATH");
						// The item is marked cached and DOWNLOADED before the autoplay intent is
						// sent and listeners are told, so a getCacheItem query from either already
						// sees it ready.
						cache.setCached(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(
									"com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// A cancelled PendingIntent is ignored; the download still
									// counts as finished.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Computed before the URI leaves pendingDownloads, because isPending would
						// be false afterwards.
						boolean decrement = forCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Reaching zero ends the batch: a dirty map is saved and the foreground
						// notification removed. The clamp keeps a forCurrent finish for a URI that
						// was never counted from driving the counter negative.
						if (decrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!forCurrent){
						// the download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							// The updater gets the original extras, including AUTOPLAY and
							// AUTOPLAY_INTENT, plus the map name, key and path. Its result comes
							// back through AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent(
									"com.garlabex.alrimapourmonex.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(
									"com.garlabex.alrimapourmonex.extra.AUDIO_CACHE_FILENAME",
									audioCacheFilename);
							updaterIntent.putExtra(
								"com.garlabex.alrimapourmonex.extra.KEY",
								fromUri);
							updaterIntent.putExtra(
								"com.garlabex.alrimapourmonex.extra.PATH",
								toPath);
							// ContextCompat uses startForegroundService from Android O on and
							// plain startService below.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || cache.hasItem(fromUri)) {
						long progress = intent.getLongExtra(
								"com.garlabex.alrimapourmonex.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
								"com.garlabex.alrimapourmonex.extra.TOTAL_BYTES", 0);

						String info = "";
						String toPath = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.TO_PATH");
						if (toPath != null) {
							// Shows the name after the last '/' or, failing that, the last
							// backslash. Example: "/x/cache/a.mp3" gives "a.mp3", and a path
							// without separators is shown whole.
							int separator = toPath.lastIndexOf('/');
							if (separator < 0)
								separator = toPath.lastIndexOf('\\');
							info = (separator >= 0) ? toPath.substring(separator + 1) : toPath;
						}

						// The builder is shared, so text and progress set here persist until the
						// next update overwrites them.
						Notification notification = getNotificationBuilder()
								.setContentText(info)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Posting under the same id that startForeground used replaces the
						// foreground notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || cache.hasItem(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
						// A pending URI is always counted, so it is always removed from
						// pendingDownloads here as well.
						boolean decrement = forCurrent || isPending(fromUri);
						if (decrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || cache.hasItem(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheState.ERROR);
						String msg = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE");
						// A message from the downloader is forwarded with the URI. Without one,
						// the generic error with an empty FILE is sent instead.
						if (msg != null && msg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE", msg);
							errorIntent.putExtra("com.garlabex.alrimapourmonex.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}
						boolean decrement = forCurrent || isPending(fromUri);
						if (decrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished under another map file.
	 * Counter handling mirrors the downloader receiver but relies on isPending alone, since there
	 * is no map name to compare.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garlabex.alrimapourmonex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.garlabex.alrimapourmonex.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra(
							"com.garlabex.alrimapourmonex.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra(
						"com.garlabex.alrimapourmonex.extra.AUTOPLAY", false);
					// Autoplay fires here because the forwarded intent carried the downloader's
					// AUTOPLAY extras.
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(
								"com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast either way; only a pending URI moves the counter.
					boolean decrement = isPending(fromUri);
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}

				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.garlabex.alrimapourmonex.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean decrement = isPending(fromUri);
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.garlabex.alrimapourmonex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.garlabex.alrimapourmonex.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean decrement = isPending(fromUri);
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound and started clients share this one instance.
		return new AbsServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The two managers are set first because the receivers, channel and notifications below
		// all use them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is required from Android O on. It uses low importance, is hidden on the lock
		// screen and shows no badge, light or vibration, and its id matches the builder's
		// "audio_cache".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Recreates the map if onDestroy left it null or it is AudioCacheMap.EMPTY, then attaches
		// statusCallback so item state changes stamp lastChangeTime.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
		}
		cache.statusCallback = statusCallback;
		// Each receiver is created and registered only while its field is null, so a repeated
		// onCreate on the same instance cannot register twice. The loader and saver slots are
		// reset along with them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garlabex.alrimapourmonex.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garlabex.alrimapourmonex.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garlabex.alrimapourmonex.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garlabex.alrimapourmonex.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garlabex.alrimapourmonex.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go first so no worker result reaches a service being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFile was cleared just above, so even a running save of the same name cannot block
		// this final save, and it must run before cache is nulled because startSaver needs the
		// map.
		saveCurrentIfChanged();
		// The map stays in the static registry, so its callbacks into this instance are detached.
		if (cache != null) {
			cache.statusCallback = null;
			cache.removalListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		// START and SET_ITEM do nothing beyond keeping the service started. An empty FILENAME
		// falls back to currentFile. START_NOT_STICKY stops the system from recreating the service
		// after a kill unless intents are still pending.
		String action = intent.getAction();

		if (action.equals("com.garlabex.alrimapourmonex.AudioCache.action.START")) {
		}
		else if (action.equals("com.garlabex.alrimapourmonex.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED true, the save is skipped unless isChangedSinceSave holds.
			boolean onlyIfChanged =
					intent.getBooleanExtra("com.garlabex.alrimapourmonex.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.garlabex.alrimapourmonex.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoader(filename);
		}
		else if (action.equals("com.garlabex.alrimapourmonex.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
			boolean autoPlay = intent.getBooleanExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", false);
			PendingIntent pendingIntent =
					intent.getParcelableExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT");
			boolean forceOverwrite =  intent.getBooleanExtra("com.garlabex.alrimapourmonex.extra.OVERWRITE", false);
			downloadFile(fromUri, forceOverwrite, autoPlay, pendingIntent);
		}
		else if (action.equals("com.garlabex.alrimapourmonex.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.FROM_URI");
			deleteCacheFile(fromUri);
		}


		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Folds a side map into the active one. The loaded map absorbs the previous active map,
	 * becomes active and is registered under currentFile, and the side file is deleted, marked not
	 * found and dropped from the registry. Returns false, changing nothing, when the name is
	 * empty, equals currentFile or has no registered map.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap cache = getCache(filename);
			if (cache != null) {
				cache.removalListener = deleteCallback;
				cache.statusCallback = statusCallback;
				if (cache != this.cache && this.cache != null) {
					cache.merge(this.cache);
				}
				this.cache = cache;
				setCache(currentFile, this.cache);
				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = getFileStreamPath(filename);
				String filePath = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(final boolean result) {
							// the outcome of removing the merged file is not reported
						}
					}).execute(filePath);
				}
				// Marked not found so loadAndMerge does not request this file again.
				setNotFound(this, filename);
				deleteCache(filename);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts AudioCacheLoader unless the same name is already loading. The name is recorded as
	 * loadingFile so only its result is accepted. Null or empty names are ignored.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.garlabex.alrimapourmonex.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Asks the loader to read another map file with MERGE_AND_DELETE, whose LOADED result reaches
	 * mergeAndDelete. filename must be non-null. The current file and names marked not found are
	 * skipped, so a file already merged or missing is not asked for again.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.garlabex.alrimapourmonex.extra.FILENAME", filename);
			intent.putExtra("com.garlabex.alrimapourmonex.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * filename must be non-null; empty is ignored and the same name does nothing. When switching
	 * away from no file, the active map merges into the new one. When switching away from another
	 * file, the old map is registered and saved first, and the new one replaces it without
	 * merging.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				saveCurrent();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Saves currentFile only when something changed since the last successful save.
	 */
	private void saveCurrentIfChanged() {
		if (isChangedSinceSave()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void saveCurrent() {
		// Registers here as well, because startSaver skips everything, registration included,
		// while that name is already being saved.
		setCache(currentFile, cache);
		saveCache(currentFile);
	}

	/**
	 * An unknown name gets a fresh map, which absorbs the active one when saveCurrent is true, and is
	 * registered at once and loaded in the background.
	 * When the load completes, LOADED calls back here with saveCurrent true. A known map only
	 * absorbs the active one when saveCurrent is true and they differ.
	 */
	private void switchCache(String filename, boolean saveCurrent) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
			if (saveCurrent && this.cache != null) {
				cache.merge(this.cache);
			}
			this.cache = cache;
			this.cache.statusCallback = statusCallback;
			setCache(filename, this.cache);
			// The fresh map is registered before the load starts, so the LOADED handler's
			// switchCache finds it and does not take this branch and restart the loader.
			startLoader(filename);
		}
		else {
			cache.removalListener = deleteCallback;
			cache.statusCallback = statusCallback;
			if (saveCurrent && this.cache != null && cache != this.cache) {
				cache.merge(this.cache);
			}
			this.cache = cache;
		}
		// currentFile changes only after the new map is active, so broadcasts tagged with the new
		// name match the right map.
		currentFile = filename;
	}

	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The map is registered under filename before the saver starts, so getCache(filename) returns
	 * it while the save runs. A save for the name already being saved is not started again.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null &&
				!filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			setCache(filename, cache);
			intent.putExtra("com.garlabex.alrimapourmonex.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A set, so adding a URI twice (once at queue time, once on DOWNLOADING) keeps one entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused by every notification. The channel id matches the one created in
		// onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true) // Can't dismiss by swiping
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call counts one download. While already in the foreground, startForeground with the
	 * same id just updates the notification.
	 */
	private void startForegroundNotification(Notification notif) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notif);
	}

	/**
	 * Returns true when the URI is already pending, cached with its file present, or newly
	 * started. A cached entry whose file is present is set READY and ALREADY_IN_CACHE is
	 * broadcast. Returns false with no active map, an empty URI or no storage. A cached entry
	 * whose file has gone is downloaded again.
	 */
	public final boolean downloadFile(final String fromUri, boolean forceOverwrite,
								boolean autoPlay, PendingIntent pendingIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!forceOverwrite && cache.isCached(fromUri)) {
				String filePath = cache.getPath(fromUri);
				if (new File(filePath).exists()) {
					cache.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}
			if (CacheSettings.isStorageAvailable()) {
				cache.setState(fromUri, CacheItem.CacheState.QUEUED); // pending
				File directory = new File(cache.getDirectory());
				directory.mkdirs();
				// The path is created and stored on the map first, then read back for TO_PATH, so
				// the downloader and the map agree on the target.
				String path = cache.createPath(fromUri);
				cache.setPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", fromUri);
				intent.putExtra("com.garlabex.alrimapourmonex.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.garlabex.alrimapourmonex.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.garlabex.alrimapourmonex.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.garlabex.alrimapourmonex.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The downloader always gets OVERWRITE false; forceOverwrite only decides whether
				// the cached-file shortcut above is skipped.
				intent.putExtra("com.garlabex.alrimapourmonex.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.garlabex.alrimapourmonex.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				// The counter and foreground start before the downloader does, and the URI is
				// recorded as pending afterwards, so its finish broadcast counts it down.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	public final boolean download(final String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL request. Counters change only when a CANCELLED
	 * broadcast comes back through FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED ||
					state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.garlabex.alrimapourmonex.FileDownloader.action.CANCEL",
						null,
						this.getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", fromUri);
				intent.putExtra("com.garlabex.alrimapourmonex.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.garlabex.alrimapourmonex.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once a cached item is found, before the asynchronous removal reports by
	 * broadcast. A file already missing just clears the flag without a DELETED broadcast. Returns
	 * false with no map, an empty URI, no storage or an uncached item.
	 */
	public final boolean deleteCacheFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isStorageAvailable()) {
				if (cache.isCached(fromUri)) {
					final String filePath = cache.getPath(fromUri);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							FileDeleteTask deleteTask =
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(final boolean result) {
									if (result) {
										cache.setCached(fromUri, false);
										cache.setState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, filePath);
									}
									else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							deleteTask.execute(filePath);
						}
						else {
							cache.setCached(fromUri, false);
							cache.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each name gets its own "notfound_" key.
	 */
	private static boolean isNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			return prefs != null && prefs.getBoolean(
					"notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * apply updates the in-process preferences at once and writes to disk in the background, so
	 * isNotFound sees the flag immediately.
	 */
	private static void setNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * A null map removes the entry and an empty name is ignored. The registry is created on first
	 * use.
	 */
	public static void setCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for empty names and before any map was registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Drops only the registry entry; the map file on disk is not touched here.
	 */
	private void deleteCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			caches.remove(filename);
		}
	}

	/**
	 * Each state change a map reports through this callback marks the cache dirty, publishes
	 * STATUS_CHANGE and then notifies statusListener.
	 */
	private AsyncAction.StatusCallback statusCallback =
			new AsyncAction.StatusCallback() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {

			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(fromUri, state);
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, state);
			}
		}
	};

	public final CacheItem getCacheItem(String fromUri) {
		// These getters fall back to empty values while no map is active, for example after
		// onDestroy.
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		return cache != null && cache.hasItem(fromUri);
	}

	public final boolean isInCache(String fromUri) {
		return cache != null && cache.isCached(fromUri);
	}

	public final String getItemPath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}

	public final String getItemTempPath(String fromUri) {
		return (cache != null) ? cache.getTempPath(fromUri) : "";
	}

	public final String getCacheDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}


	/**
	 * Setters are ignored while no map is active.
	 */
	public final void setItemFlag(String fromUri, boolean isCached) {
		if (cache != null) {
			cache.setCached(fromUri, isCached);
		}
	}

	public final void setItemState(String fromUri, int progress, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(fromUri, progress, state);
		}
	}

	public final void setItemState(String fromUri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(fromUri, state);
		}
	}

	public final void setItemSize(String fromUri, int total) {
		if (cache != null) {
			cache.setSize(fromUri, total);
		}
	}

	/**
	 * Every AudioCache broadcast is local and carries CATEGORY_DEFAULT, like the worker broadcasts
	 * this service listens for.
	 */
	private void broadcastAlreadyInCache(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", fromUri);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastStatusChanged(String fromUri, CacheItem.CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name, so a receiver turns it back with CacheState.valueOf.
		intent.putExtra("com.garlabex.alrimapourmonex.extra.STATUS", state.name());
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE and no message, telling listeners only that something failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.garlabex.alrimapourmonex.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlabex.alrimapourmonex.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

}
