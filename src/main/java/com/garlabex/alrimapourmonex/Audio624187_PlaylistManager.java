/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each phase is stored as a PlaylistStatus in private shared preferences, so
 * other components can poll it through readStatus and the is* helpers. Load reads a playlist file
 * and checks its age. Expand builds a larger playlist from four resource string arrays, and save
 * writes a playlist to a file; both start from the static loadedPlaylist, so a load or
 * setLoadedPlaylist must come first. Cancel requests arrive in onStartCommand on the main thread
 * and set volatile state that the worker checks.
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

public class Audio624187_PlaylistManager extends IntentService {
	/**
	 * Names the shared preferences file and prefixes the actions and broadcasts; extras use the
	 * different EXTRA_PKG prefix.
	 */
	private static final String PKG = "com.garlabex.alrimapourmonex.Audio624187.PlaylistManager";
	private static final String EXTRA_PKG = "com.garlabex.alrimapourmonex.PlaylistManager";
	private static final String BROADCAST_PKG = PKG + ".broadcast";
	public static String getPrefsPrefix() { return PKG + '.'; }
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used only when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long MAX_AGE_MILLISECS_DEF = 1000L * 60 * 60 * 24; // 1 day
	
	public static final String ACTION_LOAD = PKG + ".action.LOAD";
	public static final String ACTION_EXPAND = PKG + ".action.EXPAND";
	public static final String ACTION_SAVE = PKG + ".action.SAVE";
	public static final String ACTION_CANCEL = PKG + ".action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PKG + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PKG + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PKG + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PKG + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PKG + ".ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PKG + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PKG + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PKG + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by every instance of the service; set by a successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Mirrors the last value written by setStatus, and broadcasts put it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file object of the current load or save, replaced for each operation; onStartCommand and
	 * onDestroy mark it cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset, so once a cancel arrives it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio624187_PlaylistManager() {
		super("Audio624187_PlaylistManager");
	}
	
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, which loadPlaylist applies only when the
		// value is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When it is
	 * cancelled, the status is not changed here; a failed read stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long max_age_millisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		PlaylistStatus error_status = PlaylistStatus.UNKNOWN;
		
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with the default 86,400,000 ms and a timestamp 25 hours old, age is
					// 90,000,000, so the status is STALE and null is returned; a timestamp in the
					// future (negative age) is treated as stale too.
					long age = now - playlistFile.timestamp;
					if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the file was cancelled, no status is set here; the caller detects the
				// cancellation itself.
				return playlist; // playlist could be null or good
			}
			catch (FileNotFoundException fnfe) { // playlist was not found
				error_status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				error_status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(error_status);
		}
		return null; // playlist is null
	}
	
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PKG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {		
			// Stored values come only from writeStatus, which stores an enum name, so valueOf can
			// map them back.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/**
	 * These helpers read the persisted value, so they reflect the last setStatus of any instance,
	 * even across restarts.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
    	// A save in progress is not flagged cancelled when the service is destroyed, so it can
    	// finish writing.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
    		playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    	}
    	if (expander != null && (expander.isStarted() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing extra falls back to one day, while createLoadIntent passes 0 to skip
    			// the age check.
    			long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEF);
    			Playlist playlist = null;
    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, max_age_milliseconds);
    				// Cancellation is checked before the result, so a playlist read just before a
    				// cancel is reported as CANCELLED_LOADING and loadedPlaylist keeps its old
    				// value.
    				if (cancelRequested || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else if (playlist != null) {
						if (playlist != null) {
    	    				Intent broadcastIntent = new Intent();
    	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	   					loadedPlaylist = playlist;
    	   					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	   					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
						}
    				}
    				else { // the playlist is stale, missing or could not be read
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status tells receivers why nothing was loaded, for example STALE,
    					// NOT_FOUND or ERROR_LOADING.
    					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		}
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expansion always starts from the static playlist; with none loaded it ends in
    			// ERROR_EXPANDING with neither filename nor id in the broadcast.
    			Playlist original_playlist = loadedPlaylist;
    			if (original_playlist != null) {
	    			Playlist expanded_playlist = null;
	    			String playlist_id = original_playlist.id;
	    			// The four resource ids default to 0 when absent, so callers must supply each
	    			// of them.
	    			int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test; savePlaylist then rejects it, stores
	    			// ERROR_SAVING and broadcasts an error.
	    			boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			// The cancel flag is checked only once here; after that, cancellation is seen
	    			// through expander.isCancelled.
	    			if (cancelRequested) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, original_playlist.id);
	    				return;
	    			}
	    			else {
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					// Kept in a field so onStartCommand and onDestroy can cancel it while
	    					// addTracks is running.
	    					expander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.folder);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(files_resid);
	    						String[] titles = resources.getStringArray(titles_resid);
	    						String[] descriptions = resources.getStringArray(descriptions_resid);
	    						String[] track_types = resources.getStringArray(track_types_resid);
	    						// The id and folder go through the constructor, and these three
	    						// fields are copied so the expanded playlist keeps the original's
	    						// metadata.
	    						expander.description = original_playlist.description;
	    						expander.creator = original_playlist.creator;
	    						expander.info = original_playlist.info;
	    						expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
	    					}
	    				}
	    			}
        			// A cancelled expansion discards whatever build returned.
        			if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist_id);
        			}
    				else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: notify the audio service, replace loadedPlaylist and broadcast,
						// then optionally save; the save then overwrites EXPANDED with SAVING and
						// SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
    	    				Intent broadcastIntent = new Intent();
    	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	   					loadedPlaylist = expanded_playlist;
    	   					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
    	   					broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save_after_expanding) {
							this.savePlaylist(expanded_playlist, filename);
						}
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlist_id);
    				}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever playlist was last loaded or expanded; if there is none,
    			// savePlaylist reports ERROR_SAVING.
    			Playlist playlist = loadedPlaylist;
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand
    		}
    	}
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Handled here because onStartCommand runs on the main thread at once, while
    		// onHandleIntent would run only after the current job finishes.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelRequested = true;
    			if (playlistFile != null) {
    				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stopping the service leads to onDestroy, which also cancels any running file or
    			// expander work.
    			stopSelf();
    		}
    	}
		// The cancel intent is still queued by the superclass, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist (Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename skips the write and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
        		return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * The field is updated before the value is persisted, so a broadcast sent after this call
	 * carries the new status.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void writeStatus (String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PKG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a receiver that calls readStatus after a
				// broadcast sees the stored status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus first; the filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
