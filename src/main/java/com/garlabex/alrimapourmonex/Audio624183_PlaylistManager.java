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

/**
 * Intents are handled one at a time in onHandleIntent on a worker thread, while onStartCommand
 * runs on the main thread. That is why ACTION_CANCEL can reach a job already in progress. The
 * status is kept in SharedPreferences so other components can read it through readStatus.
 */
public class Audio624183_PlaylistManager extends IntentService {

    // Actions this IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.LOAD";
    /**
     * Every action and broadcast name starts with getActionPrefix(); the EXTRA_ keys use a
     * different prefix.
     */
    public static final String ACTION_SAVE = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.CANCEL";

    // Broadcasts to listen for
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.ERROR";

    // Extras to broadcast intents with
    public static final String EXTRA_FILENAME = "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // SharedPreferences for this service
    private static final String SHARED_PREFERENCES_NAME = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager";
    /**
     * The value is stored as the enum name, so renaming a PlaylistStatus constant makes a stored
     * old name fail in readStatus.
     */
    private static final String SP_PLAYLIST_STATUS = "STATUS";

    // Objects for loading, expanding, and saving playlists
    private volatile Playlist.PlaylistFile loader;
    /**
     * Volatile because onStartCommand on the main thread sets cancel flags on these objects while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Track the current playlist
    private static Playlist currentPlaylist;

    /**
     * Set only by ACTION_CANCEL and never cleared within one instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager localBroadcastManager;



    /**
     * A convenience method to create an ACTION_LOAD Intent for this service with the proper
     * action.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename)
    {
        // Create the Intent with the proper action
        final Intent intent = new Intent(Audio624183_PlaylistManager.ACTION_LOAD, null,
                context, Audio624183_PlaylistManager.class);

        // Add the filename as an extra
        intent.putExtra(Audio624183_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check. If the extra is missing, onHandleIntent
        // uses one day instead.
        intent.putExtra(Audio624183_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Audio624183_PlaylistManager()
    {
        super("Audio624183_PlaylistManager");
    }

    /**
     * Attempt to load the playlist from the specified filename.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge_milliSecs)
    {
    	// Returns null when the load is cancelled, failed, stale, missing or hits an I/O error.
    	// Status is stored for stale, not found, error (also a failure reported without an
    	// exception) and fresh, but not for cancelled, which leaves it at LOADING.
    	Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null)
        {
        	try
        	{
        		// The time is taken before open(), so the time spent opening does not count toward
        		// the age.
        		final long now_milliSecs = System.currentTimeMillis();
        		this.loader.open(Audio624183_PlaylistManager.this, filename);
        		if (this.loader.isCancelled() || this.loader.hasFailed())
        		{
        			if (this.loader.hasFailed())
        			{
        				this.updateStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return playlist;
        		}

        		final long lastModified_milliSecs = this.loader.timestamp;

        		final long playlistAge_milliSecs = now_milliSecs - lastModified_milliSecs;
        		// When a max age is set, a negative age (modified after now) also counts as stale.
        		// Example: with a max age of 86,400,000 ms, a file 25 hours old (90,000,000 ms) is
        		// STALE.
        		if (maxAge_milliSecs > 0 && (playlistAge_milliSecs < 0 || playlistAge_milliSecs > maxAge_milliSecs))
        		{
        			// Playlist is too old
        			this.updateStatus(PlaylistStatus.STALE);
        			return playlist;
        		}


                // Get the Playlist object
                playlist = this.loader.readPlaylist(this);

        		// FRESH is stored before AudioService is given the playlist.
        		this.updateStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (final FileNotFoundException e)
            {
            	this.updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the current status of the PlaylistManager service from the device's SharedPreferences.
     * If no status is stored, return UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
    	PlaylistStatus playlistState = PlaylistStatus.UNKNOWN;
    	// This reflects the last stored status, which persists across process restarts.
    	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(SP_PLAYLIST_STATUS))
    	{
    		final String state = prefs.getString(SP_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException for a name with no matching constant.
    		playlistState = PlaylistStatus.valueOf(state);
    	}
    	return playlistState;
    }

    /**
     * Return the prefix used for the Intents of this Service. It ends with a dot.
     */
    public static String getActionPrefix()
    {
        return "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.";
    }

    /**
     * Set the current playlist of the PlaylistManager.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
    	Audio624183_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the playlist to the given filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	// A null playlist or a null or empty filename stores ERROR_SAVING and broadcasts an error
    	// whose filename may be null.
    	if(playlist == null || filename == null || "".equals(filename))
    	{
    		this.updateStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    		return;
    	}
    	
    	this.updateStatus(PlaylistStatus.SAVING);
    	// The save goes through the loader field, so a cancel from onStartCommand reaches it as
    	// well.
    	this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null)
        {
            return;
        }

        try
        {
            this.loader.save(this, filename);
            this.updateStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Set the status of the PlaylistManager service and store it in the device's SharedPreferences.
     */
    private void updateStatus(final PlaylistStatus state)
    {
    	// The in-memory copy is used for broadcasts; the stored copy is used by readStatus.
    	this.status = state;
        this.storeStatus(SP_PLAYLIST_STATUS, state);
    }

    /**
     * Broadcast the fact that we saved a playlist.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        // Create an intent with the filename
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        /*
         * Broadcast the result so any Activities relying on this Service can
         * get the results.
         */
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Store the PlaylistManager's status in the device's SharedPreferences.
     */
    private void storeStatus(final String key, final PlaylistStatus value)
    {
    	SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, value.name());
    			// commit() writes synchronously, so readStatus sees the new value as soon as this
    			// returns.
    			editor.commit();
    		}
    	}
    }

    /**
     * Broadcast the fact that the PlaylistManager encountered an Error.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // Create an intent with the status
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the current status name, so updateStatus must run before every
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        /*
         * Broadcast the error so any Activities relying on this Service can
         * get the results.
         */
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Utility method to retrieve the current playlist from the PlaylistManager.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio624183_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the stored status, not the in-memory field of a running instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus playlistState = readStatus(context);
    	return (playlistState == PlaylistStatus.LOADING || playlistState == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus playlistState = readStatus(context);
    	return (playlistState == PlaylistStatus.SAVING || playlistState == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

   		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled here; only loading or saving while the status is
        // something other than SAVING is.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null))
        {
            if (this.loader.isLoading()
                    || this.loader.isSaving())
            {
                // We can stop any other tasks
                this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }

        // Interrupt the PlaylistExpander if it's running
        if (this.expander != null)
        {
            if (this.expander.isStarted() ||
                    this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Performs the task for ACTION_LOAD, ACTION_SAVE, or ACTION_EXPAND. Each of these
     * represents an action on a playlist.
     * This happens on a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        /*
         * The intent service checks for the actions that we know how to handle.
         * If the action is loading, it will look for the file name parameter.
         * Once it finds the file, it loads the file from storage and broadcasts
         * the result.
         */
        if (intent != null)
        {
            // Runs on the worker thread, one intent at a time, in the order received.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Loading has begun; record the status.
                this.updateStatus(PlaylistStatus.LOADING);

                // Get the filename to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day (86,400,000 ms) when the extra is missing.
                final long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);

                // Load the playlist from the file
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge_millisecs);
                    // Cancellation is checked after loading. A playlist loaded before the cancel
                    // is dropped, and currentPlaylist keeps its old value.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        // We have a playlist loaded from the file

                        if (playlist != null)
                        {
                            // Create an intent with the playlist
                            final Intent results = new Intent();
                            results.setAction(BROADCAST_PLAYLIST_LOADED);
                            results.addCategory(Intent.CATEGORY_DEFAULT);

                            /*
                             * Set this internally so the PlaylistManager
                             * remembers the latest tracklist loaded.
                             */
                            Audio624183_PlaylistManager.currentPlaylist = playlist;

                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            results.putExtra(EXTRA_FILENAME, filename);
                            results.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            /*
                             * Broadcast the playlist so any Activities
                             * relying on this Service can get the results.
                             */
                            this.localBroadcastManager.sendBroadcast(results);
                        }
                    }
                    else
                    {
                        // Create an intent with the playlist filename
                        final Intent results = new Intent();
                        results.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        results.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the loader was cancelled.
                        results.putExtra(EXTRA_STATUS, this.status.name());
                        results.putExtra(EXTRA_FILENAME, filename);

                        /*
                         * Broadcast the filename so any Activities relying on
                         * this Service can get the results.
                         */
                        this.localBroadcastManager.sendBroadcast(results);
                        return;
                    }
                }
                else
                {
                    // Reached for a missing or empty filename; no load is attempted.
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                /*
                 * This is the expander
                 */
                final Playlist currentPlaylist = Audio624183_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    // Prepare variables to hold Intent extras
                    final String playlistId = currentPlaylist.id;
                    // Each id must name a string array resource; a missing extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename still reads the save flag, and
                    // savePlaylist then rejects it with ERROR_SAVING. An empty filename never
                    // saves.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Check for cancellation before expanding.
                    if (this.cancelled)
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        // Read the track arrays from the resources
                        final Resources res = this.getResources();
                        if (res != null)
                        {
                            /*
                             * Instantiate the PlaylistExpander with the id and
                             * location of the current playlist.
                             */
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (this.expander != null)
                            {
                                final String[] mediaPaths = res
                                        .getStringArray(filesResId);
                                final String[] mediaNames = res
                                        .getStringArray(titlesResId);
                                final String[] mediaDescriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] mediaTypes = res
                                        .getStringArray(trackTypesResId);

                                /*
                                 * Set up some attributes common to the
                                 * expanded playlist.
                                 */
                                this.expander.title = currentPlaylist.title;
                                // Header fields are copied from the current playlist; only the
                                // tracks come from the resources.
                                this.expander.description = currentPlaylist.description;
                                this.expander.creator = currentPlaylist.creator;
                                this.expander.info = currentPlaylist.info;

                                // Expand the playlist
                                playlist = this.expander.addTracks(
                                        mediaPaths, mediaNames,
                                        mediaDescriptions,
                                        mediaTypes).build();
                            }
                        }
                    }

                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        // AudioService is given the expanded playlist; the static field is
                        // replaced with it after that.
                        this.updateStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Create an intent with the playlist
                            final Intent results = new Intent();
                            results.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            results.addCategory(Intent.CATEGORY_DEFAULT);

                            /*
                             * Set this internally so the PlaylistManager
                             * remembers the latest tracklist expanded.
                             */
                            Audio624183_PlaylistManager.currentPlaylist = playlist;

                            results.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            /*
                             * Broadcast the playlist so any Activities
                             * relying on this Service can get the results.
                             */
                            this.localBroadcastManager.sendBroadcast(results);
                        }
                        // The save runs after the EXPANDED broadcast, so the status can then move
                        // on to SAVING, SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(playlist, filename);
                        }
                        return;
                    }

                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // Reached when there is no current playlist; the error carries no id.
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Stored here even when savePlaylist will then reject the input and store
                // ERROR_SAVING.
                this.updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Audio624183_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Callback method when startService() is called in a client Context, like
     * an Activity. If the intent is ACTION_CANCEL, interrupt the
     * PlaylistManager's loading, expanding, or saving.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued. That lets a cancel set the flags
        // while onHandleIntent is still busy with an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Interrupt the loading or saving
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }

                // Interrupt the PlaylistExpander if it's running
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // onDestroy also cancels the loader and the expander when they are running.
                this.stopSelf();
            }
        }
        // Queues the intent for onHandleIntent; ACTION_CANCEL then does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
