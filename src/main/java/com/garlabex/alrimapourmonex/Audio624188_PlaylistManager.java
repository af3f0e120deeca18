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
 * This class is responsible for:
 *
 * i.   Managing load/save/expansion of playlists.
 * ii.  Broadcasting changes to interested components.
 */
public class Audio624188_PlaylistManager extends IntentService
{
	/* ********** Constants ************************************************************************/
	private static final String ACTION_PREFIX = "com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.";

	// Name of the shared preferences file holding the status
	private static final String PREFS_NAME = "com.garlabex.alrimapourmonex.Audio624188.PlaylistManager";

	// Intent actions
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Intent extras
	private static final String EXTRA_PREFIX = "com.garlabex.alrimapourmonex.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix, without the Audio624188 segment; senders and receivers must use
	 * these constants rather than building the names.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Local broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREF_STATUS = "STATUS";

	/* ********** Fields ***************************************************************************/
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * This class never sets it back to false, so after a cancel it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile for the same reason as cancelled: onStartCommand and onDestroy reach these from the
	 * main thread while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/** The last known status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* ********** Methods **************************************************************************/

	/*  Constructor *********************************************************************/

	public Audio624188_PlaylistManager()
	{
		// Names the worker thread; every intent except the cancel runs there one at a time.
		super("Audio624188_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file,
	 * regardless of the file's age.
	 *
	 * @param context
	 * 		The context used to build the intent.
	 * @param filename
	 * 		The playlist JSON file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624188_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero or less makes loadFromFile accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*  Accessors ***********************************************************************/

	/**
	 * Returns the action prefix for this class.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist is shared across service instances and outlives each of them;
		// onHandleIntent replaces it after a successful load or expansion.
		currentPlaylist = playlist;
	}

	/**
	 * Returns "true" if the playlist manager is expanding a playlist.
	 *
	 * @param context
	 * 		A context that wraps the application context.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the playlist manager status from its shared preferences.
	 *
	 * @param context
	 * 		A context that wraps the application context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Status lives in shared preferences so other components can query it through these static
		// methods without a service instance.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// The stored string must be a PlaylistStatus constant name; writeStatus only ever
			// stores name().
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns "true" if the playlist manager is loading a playlist
	 * or expanding a playlist.
	 *
	 * @param context
	 * 		A context that wraps the application context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns "true" if the playlist manager is saving a playlist
	 * or expanding a playlist.
	 *
	 * @param context
	 * 		A context that wraps the application context.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||status == PlaylistStatus.EXPANDING);
	}
		
	/*  Methods *************************************************************************/

	/**
	 * Loads the playlist from a file, unless the file is older than the given maximum age.
	 *
	 * @param filename
	 * 		The playlist JSON file.
	 * @param maxAgeMilliseconds
	 * 		The maximum file age; zero or less accepts any age.
	 * @return
	 * 		The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null)
		{
			try
			{
				// Taken before open so the time spent opening does not count toward the file's
				// age.
				long timestampNow = System.currentTimeMillis();

				this.playlistFile.open(this, filename);

				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
				{
					long fileAge = timestampNow - this.playlistFile.timestamp;

					// A negative age (file timestamp after now) counts as stale unless any age is
					// accepted. Example: with the default 86400000 ms, a file written 25 hours ago
					// is 90000000 ms old and is STALE.
					if (maxAgeMilliseconds <= 0||
							(fileAge >= 0 && fileAge <= maxAgeMilliseconds))
					{
						playlist = this.playlistFile.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves playlist to file.
	 * @param playlist
	 * 		The playlist to be saved.
	 * @param filename
	 * 		The playlist JSON file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input sets ERROR_SAVING and broadcasts an error; nothing is written.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile != null)
			{
				try
				{
					this.playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the playlist manager status and writes it to the shared preferences.
	 *
	 * @param newValue
	 * 		The new status value.
	 */
	private void setStatus(PlaylistStatus newValue)
	{
		this.status = newValue;
		writeStatus(PREF_STATUS, newValue);
	}

	/**
	 * Sends an internal broadcast that the playlist was saved to file.
	 * @param filename
	 * 		The playlist JSON file.
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		// broadcastManager is set in onCreate, so broadcasts must not be sent before it runs.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends an internal broadcast that an operation on the playlist failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell which operation failed from this status name; filename and playlist id
		// are added only when not null.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Writes a single value to the playlist manager's shared preferences.
	 *
	 * @param key
	 * 		Preference key
	 * @param newValue
	 * 		The new playlist manager status to be written.
	 */
	private void writeStatus(String key, PlaylistStatus newValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newValue.name());
				// commit writes synchronously, so the new status is persisted before the caller
				// goes on to broadcast.
				editor.commit();
			}
		}
	}
	/*  Override Methods ****************************************************************/

	/**
	 * Called when intent service created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtain a reference to the local broadcasts manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels running work before the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// A file being written is left to finish while SAVING; only a read that is running or
		// pending is cancelled.
		if (this.status != PlaylistStatus.SAVING&&
				this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving()))
		{
			this.playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intent service method.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default, used when the extra is absent, is 86400000 ms = 24 h;
				// createLoadIntent passes 0 instead, so any age is accepted.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadFromFile(filename, maxAgeMilliseconds);

					// Loading was cancelled
					if (this.cancelled||
						(this.playlistFile != null && this.playlistFile.isCancelled()) ||
				        (this.expander != null && this.expander.isCancelled()))
			        {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        }
					else if (playlist != null)
					{						
						// Send a broadcast to notify interested receivers that the playlist was loaded...
						if (playlist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending so receivers calling getCurrentPlaylist see the
							// new playlist.
							Audio624188_PlaylistManager.currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status loadFromFile left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the file was cancelled without throwing.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the playlist last loaded or expanded; with none, it
				// fails with ERROR_EXPANDING.
				final Playlist playlistToExpand = Audio624188_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null)
				{
					Playlist playlist = null;
					String [] files;
					String [] titles;
					String [] descriptions;
					String [] types;

					// Taken before expansion so the error broadcasts name the source playlist.
					String playlistId = playlistToExpand.id;

					// All four resource ids must be supplied; 0 is not a valid resource id and
					// getStringArray would throw for it.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here; a null filename still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled)
					{
						// Cancelled before the expansion started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.folder);

							if (this.expander != null)
							{
								files = res.getStringArray(playlistFilesResId);
								titles = res.getStringArray(playlistTitlesResId);
								descriptions = res.getStringArray(playlistDescriptionsResId);
								types = res.getStringArray(playlistTrackTypesResId);

								this.expander.creator = playlistToExpand.creator;

								playlist = this.expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Expansion was cancelled while running
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Send a broadcast to notify interested receivers that
							// the loaded playlist was expanded in memory...
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast and before saving, so receivers and
							// savePlaylist see the expanded playlist.
							Audio624188_PlaylistManager.currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							this.broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist runs so that onDestroy, which skips cancelling while
				// SAVING, leaves the file alone from the start.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio624188_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests immediately, before they are queued.
	 *
	 * @param intent
	 * 		Intent to be processed.
	 * @param flags
	 * 		Used to determine how to handle the request.
	 * @param startId
	 * 		A unique integer representing the request.
	 *
	 * @return
	 * 		The return value indicates what semantics the system should use for the
	 * 		service's current started state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread instead of waiting behind it. The CANCEL intent is still
		// passed to super and reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Set by method that runs on the main thread
			this.cancelled = true;

			if (this.playlistFile != null)
			{
				this.playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
} // End of class
