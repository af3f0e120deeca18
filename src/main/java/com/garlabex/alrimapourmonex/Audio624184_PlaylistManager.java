/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll progress through readStatus and
 * the is... helpers. The last loaded or expanded playlist lives in a static field that expand and
 * save read, so one of those must have run before them. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader or expander that the worker is using.
 */
package com.garlabex.alrimapourmonex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624184_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.garlabex.alrimapourmonex.PlaylistManager.extra.";
	
	static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PREF_FILENAME = "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; set only when a load or expand broadcast
	 * is sent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread; a save also reuses loader.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 1 day
	/**
	 * Set by a cancel request and checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio624184_PlaylistManager() {
		super("Audio624184_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or other work on the loader is
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches the work already running
		// instead of waiting behind it; the cancel intent is still queued and does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String inputFilename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent passes 0 here, which turns the age check off; other callers get one
			// day.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			// A null filename gives an error broadcast with no filename extra.
			if (inputFilename == null || "".equals(inputFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(inputFilename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(inputFilename, maxAgeMillisec);
			
			// Any cancellation seen after the read wins, so even a successfully read playlist is
			// not broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(inputFilename, null);
				return;
			}
			
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, inputFilename);
			}
			else {
				// Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the reader reported
				// failure without throwing.
				broadcastPlaylistNotLoaded(status, inputFilename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String unexpandedPlaylistId = null;
			Playlist expandedPlaylist = null;
			String filename = null;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			unexpandedPlaylistId = playlist.id;
			// Each id defaults to 0 when missing; the four arrays are handed together to
			// addTracks.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				
				if (res != null) {
					// The expander starts from the current playlist's id, folder and metadata; the
					// tracks come only from the resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			
			// A cancellation during the build takes priority over any playlist it produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}
			
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; the broadcast then stores the expanded playlist as
				// current, so a later save writes the expanded version.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}
				
				// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; when it is null the save reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, outputFilename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Keeps the field and the stored copy equal, so the static status helpers see the same value
	 * as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Returns the playlist only when it is read as fresh; otherwise returns null, with status
	 * STALE, NOT_FOUND, ERROR_LOADING, or left at LOADING when the loader was cancelled without
	 * failing. readPlaylist is called only after the age check passes.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				long startTimeMillisec = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Age is measured from the start of the read. For example, a timestamp of
					// 5,000 and start 65,000 give 60,000 ms. A negative age counts as stale.
					long playlistAgeMillisec = startTimeMillisec - loader.timestamp;
	
					// For example, with the default of 86,400,000 ms, a playlist aged 90,000,000
					// ms is STALE, while a maximum of 0 accepts any age.
					if ( maxAgeMillisec <= 0 ||
							(playlistAgeMillisec >= 0 && playlistAgeMillisec <= maxAgeMillisec) ) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces loader with one wrapping the playlist, so cancel and onDestroy act on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);				
			broadcastPlaylistSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Status is stored by enum name; when the key is absent the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step or broadcast.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
				
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Creates an intent for loading the Playlist object specified by outputFilename. A maximum age
	 * of 0 is passed, so the age of the playlist is not checked.
	 */
	static Intent createLoadIntent(Context context, String outputFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624184_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, outputFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The playlist is made current before sending, so receivers that call getCurrentPlaylist get
	 * this one.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String inputFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name; receivers can turn it back with PlaylistStatus.valueOf.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, inputFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Carries the current status, which tells receivers whether loading, expanding or saving
	 * failed or was cancelled; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String expandableId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (expandableId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandableId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * These read the stored status rather than the field, so they work from any context without
	 * the service running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Is expanding at all; the playlist has not been expanded
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * SAVING also covers the save that follows an expand requested with save-after-expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
