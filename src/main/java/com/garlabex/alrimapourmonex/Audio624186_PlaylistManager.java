/*
 * Runs playlist jobs one at a time on the IntentService worker thread. Load reads a saved playlist
 * file and checks its age. Expand builds a larger playlist from the current one plus four
 * string-array resources. Save writes the current playlist to a file. Load and expand hand their
 * result on through the static current playlist, which expand and save read. Each step records a
 * status both in a field and in SharedPreferences, so other components can poll it with readStatus
 * and the isX helpers. Results go out as local broadcasts, and cancellation arrives on the main
 * thread through onStartCommand.
 */
package com.garlabex.alrimapourmonex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves playlists.
 * <p/>
 * The current status is persisted in SharedPreferences and results
 * are reported through local broadcasts.
 */
public class Audio624186_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix, and static field
     * initializers call it, so it must not depend on instance state.
     */
    public static String getActionPrefix() {
        return "com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.";
    }

    /**
     * Actions are matched by exact string equality in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Extra keys use a prefix without the Audio624186 part, unlike the actions, so they cannot be
     * derived from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS";

    // Preference key under which the current status is persisted.
    private static final String PREF_STATUS = "STATUS";

    /**
     * The same preferences file is written by persistStatus and read by the static readStatus from
     * any context.
     */
    private static final String PREF_FILE_NAME = "com.garlabex.alrimapourmonex.Audio624186.PlaylistManager";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so later loads or expands handled by this instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Each holds the latest file or expander object so that cancel and onDestroy, running on the
     * main thread, can reach the work in progress.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Broadcasts read the status from this in-memory copy, which setStatus keeps equal to the
     * persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Being static, it outlives any one service instance and is the hand-off from load to expand
     * and save.
     */
    private static Playlist currentPlaylist;

    public Audio624186_PlaylistManager() {
        // The name given to super becomes the name of the worker thread.
        super("Audio624186_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it must be set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds an explicit intent addressed to this service class for the load action.
     */
    static Intent createLoadIntent(Context context,
                                             String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context
                , Audio624186_PlaylistManager.class);

        // A maximum age of 0 accepts the saved playlist regardless of its age.
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The extra must be a long, because getLongExtra does not find an int stored under the key
        // and would fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onDestroy() {

        // Cancel all running and pending tasks
        if( status != PlaylistStatus.SAVING && store != null
                && (store.isLoading() || store.isSaving())) {
            // While the status is SAVING the store is left alone, so a save in progress is not cut
            // off by destruction.
            store.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if( expander != null
                && (expander.isStarted() || expander.isRunning())) {
            // The expander is cancelled whenever it is started or running, whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancel takes effect while
        // onHandleIntent is still busy with an earlier intent. The cancel intent is still passed
        // to super and queued, and onHandleIntent then ignores it.
        if ( intent != null) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals( action) ) {
                cancelled = true;
                if( store != null) {
                    store.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if( expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which ends the worker looper, so intents still
                // queued are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent The intent describing the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra( EXTRA_FILENAME);
                // Without the extra, the limit is one day. createLoadIntent always passes 0, which
                // means no limit.
                long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS
                                , DateUtils.DAY_IN_MILLIS);
                // A null or empty name is rejected before any storage access, with ERROR_LOADING.
                if( fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null /*playlist id*/);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs); // from storage
                // The checks run after the blocking load. The expander may be left over from an
                // earlier expand, so a cancelled expand also makes this load report
                // CANCELLED_LOADING.
                if( cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null /* playlistId*/);
                    return;
                }

                // Tell listeners whether a playlist was loaded.
                if( playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers that call
                    // getCurrentPlaylist see it.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    // It is still LOADING when the store was cancelled without parsing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra( EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs a playlist already made current by a load or an earlier expand.
                // Without one the result is ERROR_EXPANDING with neither a file name nor an id.
                Playlist storedPlaylist = getCurrentPlaylist();
                if( storedPlaylist != null) {
                    // A missing extra leaves id 0, which names no resource, so all four extras are
                    // required.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null name makes "".equals(null) false, so the test passes when
                    // the flag is set. savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if( cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*fileName*/, storedPlaylist.id);
                        return;
                    } else if (storedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the blocking build, so a
                            // cancel from the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Id and folder come through the constructor, while title and
                                // description are copied from the stored playlist.
                                expander.title = storedPlaylist.title;
                                expander.description = storedPlaylist.description;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The build can return after a cancel. This check stops a cancelled expand
                    // from broadcasting EXPANDED.
                    if( expander != null && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*fileName*/, storedPlaylist.id);
                        return;
                    }
                    if( playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with load, the playlist is made current before receivers are
                            // told.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if( save) {
                            // Saving runs after the expanded broadcast and moves the status from
                            // EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(playlist,fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null/*fileName*/, storedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/*fileName*/, null/*playlistId*/);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist to save is the current one, not one carried by the intent. If
                // nothing is current, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(
                        Audio624186_PlaylistManager.EXTRA_FILENAME);
                savePlaylist( playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     * @param playlist
     * @param fileName
     */
    private void savePlaylist( Playlist playlist, String fileName) {
        // The playlist and a non-empty file name are preconditions. The error broadcast then
        // carries the name only when it is non-null.
        if( playlist == null || fileName == null || "".equals(fileName)) {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null /*playlist id*/);
            return;
        }
        setStatus( PlaylistStatus.SAVING);
        // A fresh store is made for each save and kept in the field. onDestroy does not cancel it
        // while the status is SAVING.
        store = new Playlist.PlaylistFile( playlist);
        if (store != null) {
            try {
                // Blocks on the worker thread. Only IOException is turned into ERROR_SAVING here.
                store.save(this, fileName);
                setStatus( PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null /*playlist id*/);
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read from the field, so callers set it first. Null arguments are left out of
     * the intent rather than sent as null extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
        if( fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if( playlistId != null) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist( String fileName, long maxAgeMillSecs) {
        Playlist playlist = null;

        // A new store is made for each load and kept in the field so cancellation can reach it
        // during open.
        store = new Playlist.PlaylistFile();
        if( store != null) {
            try {
                // The time is taken before opening, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                store.open( this, fileName);
                // This returns null, with ERROR_LOADING for a failed read and the status unchanged
                // when cancelled. The caller checks the cancel flags afterwards.
                if( store.isCancelled() || store.hasFailed()) {
                    // A cancelled open leaves the status at LOADING. Only a failed open sets
                    // ERROR_LOADING.
                    if( store.hasFailed()) {
                        setStatus( PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Reject a playlist older than the allowed age (0 means no limit)
                long age = now - store.timestamp;
                // && binds tighter than ||. Example: with a one-day limit of 86400000 and a file
                // saved two hours ago, age is 7200000, so the playlist is read. A timestamp in the
                // future gives a negative age, which is STALE unless the limit is 0 or less.
                if( maxAgeMillSecs <= 0 || age >= 0 && age <= maxAgeMillSecs) {
                    playlist = store.readPlaylist( this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread, before the loaded broadcast goes
                    // out.
                    AudioService.onPlaylistLoaded( playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * The field is set before persisting, so a broadcast that follows always sees the same value
     * that was written.
     */
    private void setStatus( PlaylistStatus value) {
        status = value;
        persistStatus(PREF_STATUS, value);
    }

    /**
     * Store preferences so activities can find out current status
     *
     * @param name
     * @param status
     */
    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = status.name();
                editor.putString(name, value);
                // commit writes synchronously on the worker thread, so a readStatus right after
                // sees the new value. Its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Accepts any ContextWrapper, such as an activity or service. A missing key gives UNKNOWN, and
     * valueOf throws for a stored name that is not a constant of the enum.
     */
    static PlaylistStatus readStatus( ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if( prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoading( ContextWrapper context) {
        PlaylistStatus status = readStatus( context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper context) {
        PlaylistStatus status = readStatus( context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Package-visible and static, so other classes in the package can replace the playlist that
     * expand and save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSaving( ContextWrapper context) {
        PlaylistStatus status = readStatus( context);
        // EXPANDING also counts, so this is true for the whole of an expand, including one that
        // does not save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
