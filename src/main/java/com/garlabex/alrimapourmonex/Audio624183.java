/*
 * Runs one playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and mirrors
 * playback in a control bar with a seek bar, time labels, and play, pause, previous, next, shuffle
 * and repeat buttons. Playback goes through a bound AudioService, and downloads go through a bound
 * AudioCacheService. Loading and expanding the playlist run in Audio624183_PlaylistManager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver; player events arrive the same
 * way through AudioServiceReceiver. Most handlers first check isPlayingCurrentPlaylist, so a
 * service that is busy with another playlist never drives this screen's controls. The player is
 * bound and the receivers are registered in onStart and released in onStop. Shuffle and repeat
 * choices are kept in a named SharedPreferences file, the list position in getPreferences, and the
 * track-info dialog state in the saved-instance Bundle.
 */
package com.garlabex.alrimapourmonex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and it also receives the
 * PlaylistAdapter's row clicks and context-menu population calls, so rows and buttons share the
 * same playlist and service fields.
 */
public class Audio624183
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.PlaylistContextMenuListener,
               PlaylistAdapter.PlaylistItemClickListener
{
    /*
     * PUBLIC INTERFACE
     */

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ad visibility is decided by the static adHelper, which lives for the process, so the
        // answer does not depend on this instance's state.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void loadContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // The banner goes into contentAdLayout after the superclass runs its own ad loading;
        // onCreate also calls AdManager.showBanner directly.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    /*
     * PROTECTED METHODS
     */

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio624183_activity_title);
    }

    /*
     * PRIVATE CLASSES
     */

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Dispatches player broadcasts by action. Each branch only updates views and cached
         * fields; none of them changes the service. Every broadcast is dropped unless the service
         * is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only broadcasts about this activity's playlist are of interest
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.STATE");
                intent.getIntExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // PlaybackState and NullPointerException for a missing extra, so the service must
                // always send a valid STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing resets the display for a new track: the title comes from the service,
                // the pause button shows, blinking stops and the seek bar and time go back to zero
                // before any POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Playing rebuilds the whole control bar from the service, which also sets the
                    // seek bar maximum and starts the one-second progress ticks.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    // Paused shows the play button and starts blinkHelper, which toggles the
                    // current-time label until stopBlinking runs.
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) blinkHelper.start();
                    break;
                case Stopped:
                    // The seek bar is looked up again because onStop sets the field to null; it
                    // can still be missing if the layout has no seekbar view.
                    if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is cleared only when it shows something other than the no-track
                    // text, so a stopped player that already reads "no track" keeps that text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                default:
                    break;
                }

                // After any state change the list is redrawn so rows can show the new playing or
                // paused marker; recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String text = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.NOW_PLAYING_TEXT");
               // A null or empty text becomes the no-track string. A non-empty text is blanked
               // when the service reports Stopped and the title currently shows something else, so
               // stale text is not shown for a stopped player.
               if (text == null || text.length() == 0)
               {
                   text = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
               {
                   if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                   {
                       text = "";
                   }
               }
               setTrackTitle(text);
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive in milliseconds, the unit TimeFormat.format and the seek
                // bar maximum use. With no seek bar (after onStop) they are ignored.
                if (seekBar != null)
                {
                    // Missing positions default to 0, which moves the bar back to the start and
                    // shows the formatted zero time.
                    int seekPosition = intent.getIntExtra("com.garlabex.alrimapourmonex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; a bare ERROR broadcast leaves the
                // display unchanged.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from Audio624183_PlaylistManager. Loaded and expanded playlists replace
     * this.playlist, keep the activity's current shuffle and repeat modes, and are pushed to the
     * service when it holds nothing or holds the same playlist.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one. Example: if the service plays a different playlist, the result
                // is false and the service keeps its own playlist.
                boolean serviceNeedsRefresh = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read first so the loaded playlist takes the stored preferences, not
                // whatever modes were saved in the file.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The manager hands over its result through its current-playlist slot; a null
                // result leaves the old playlist and UI untouched.
                Playlist loadedPlaylist = Audio624183_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service is told before the view refreshes, so updateServicePlaylist can
                    // map the playing track to its index in the new list.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded playlist, now carrying the activity's modes, is written
                    // back through the manager's SAVE action.
                    savePlaylist();

                    if (serviceNeedsRefresh)
                    {
                        // serviceNeedsRefresh implies audioService was non-null when computed, so
                        // this call needs no further check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A paused player of this playlist gets the blinking time label again, because
                    // refreshPlaybackUi does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            }
            else if ("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was usable, so it is rebuilt from the resource arrays through
                // expandPlaylist, which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except no save is sent, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean serviceNeedsRefresh = audioService != null &&
                   (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio624183_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceNeedsRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // status is a PlaylistStatus
                String statusName = intent.getStringExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not contain. Only
                    // ERROR_EXPANDING is acted on: it stops the spinner that expandPlaylist
                    // started.
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records for every playlist track with the files on
     * disk and the service's playback state, and reports whether any record changed so the list
     * can be redrawn.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads all state through it without a null
         * check.
         */
        Audio624183 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true on any change to a cache record; onPostExecute redraws the list only
            // then.
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change while the task runs takes
                // effect on the next run.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current track, so the sameTrack test below does not pick a row of this list.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
                    // scan between tracks.
                    for (int i = 0; i < cnt && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean sameTrack = track.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is off, loses its flag. Example: with useCache false,
                                // fileFound is false even if the file exists, so the flag is
                                // cleared.
                                if (ci.pinned)
                                {
                                    boolean fileFound = useCache && activity.cachedFileExists(ci.path);
                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED entry is flagged when its file exists
                                    // and reset to NONE when it does not; either way the record
                                    // changed.
                                    boolean fileFound = useCache && activity.cachedFileExists(ci.path);
                                    if (fileFound)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for downloadable tracks whose source is not live.
                                if (autoCache && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.source.isLive())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current track of this playlist is stale, so it
                                    // becomes STOPPED.
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED, which
                            // overrides any state set earlier in this pass.
                            if (samePlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only file presence is reconciled; queued downloads
                    // and playing marks are left alone.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                boolean fileFound = useCache && activity.cachedFileExists(ci.path);
                                if (ci.pinned)
                                {
                                    // A pinned entry whose file is found needs no change, so it is
                                    // skipped without marking updated.
                                    if (fileFound) continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Unpinned entries that are not DOWNLOADED are skipped, so
                                    // only pinned and downloaded records are ever touched here.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (fileFound)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast does not fail; onPostExecute
            // runs on the UI thread, where the adapter may be touched.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate for the track-info dialog, the refresh
     * menu state and the title text. KEY_AUTO_PLAY_TRACK is read from the launching Intent
     * instead.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    // STATIC VARIABLES

    private static boolean initialLaunch = true; // per process lifetime
    /**
     * Static, so it lives for the process and is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper(); // per process lifetime

    // UI

    int sourceId = -1;
    /**
     * Set only by applyToolbarColors when it gets a background color other than -1, then applied
     * to the music_controls layout.
     */
    private int backgroundColor;
    /**
     * Starting tint for the controls; applyThemeColors, called at the end of onCreate, replaces
     * both colors before the indicators are drawn.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle. Several branches compare it with the no-track string to
     * decide whether the title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView, saved in onSaveInstanceState and
     * reapplied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track-info dialog (id 2); showTrackInfoDialog fills them and
     * onPrepareDialog reads them, so they survive recreation through the Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // flags

    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe tracks that need expanding; decides between loading
     * through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, refreshPlaylistView and onServiceConnected start
     * playback at track 0 if the service is idle or paused on another playlist.
     */
    private boolean refreshPending;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // objects

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is parcelled across
     * recreation so the fetch can restart.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write on any thread is seen by the reads in differsFromLastBadHtml on the UI
     * thread.
     */
    volatile String lastBadHtmlUrl;

    // services

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * see broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;

    // other

    private AsyncAction cachedTask;

    // UI

    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should be showing while the menu item does not exist yet;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean progressActive;
    /**
     * pendingRequestCode holds the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the list position, in that order. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop unbinds even before the connection completes.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which set-as-sound and share entries populateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean timeVisible = false;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that built the
     * activity; dialog work is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching Intent; -1 means none. It is consumed once, by either
     * refreshPlaylistView or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // UTILITY METHODS

    private static String getEventPrefix()
    {
        // Lower-cases the fixed type name, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio, so only a device that reports
        // PHONE_TYPE_NONE is refused a ringtone.
        return tm == null ||                                // assume phone has a phone radio :-)
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no separate write-settings grant, so the answer is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The test that gates most UI updates: false when no service is bound, when no playlist
        // exists, or when the service's playlist is a different one.
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName)
    {
        // Short-circuits, so a null or empty name gives false without asking the cache service;
        // otherwise the name is resolved to a full path through getItemPath before the file check.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void restoreListPosition()
    {
        // Reads the index written by saveListPosition, defaulting to the top row 0; nothing
        // scrolls until the layout manager exists.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when the first visible row is taller than the screen, so -1 is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null)
                {
                    spe.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playlist's playback state and current index are stored beside the
                        // list position. commit writes at once, which matters because this runs
                        // from onPause.
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load the stored JSON playlist, passing the largest
        // acceptable age; onCreate passes one day or 0 and onRestart passes one day. The answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.LOAD", null, this, Audio624183_PlaylistManager.class);
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624183_playlist.json");
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Named preferences file shared by the shuffle and repeat settings, separate from the
        // per-activity getPreferences file that holds the list position.
        return getSharedPreferences("com.garlabex.alrimapourmonex.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShufflePreference()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPlayerPreferences();
        // Defaults to SEQUENTIAL when nothing is stored. valueOf throws if the stored string is no
        // longer a ShuffleMode name, and mode stays null only when no preferences object is
        // returned.
        if (sp != null) mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPreference()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPlayerPreferences();
        // Same scheme as the shuffle preference, with OFF as the default.
        if (sp != null) mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference wins. The playlist, then the service, then SEQUENTIAL are
        // fallbacks used only when loadShufflePreference gives null.
        Playlist.ShuffleMode mode = loadShufflePreference();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: preference first, then playlist, then service, then OFF.
        Playlist.RepeatMode mode = loadRepeatPreference();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Switching to SHUFFLE reorders the activity's playlist immediately; switching to
        // SEQUENTIAL only changes the mode field here.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // shuffle the service's copy unless it is the one already shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                // Stored under PLAYLIST_MODE so getShuffleMode returns the new mode from now on,
                // even after restart.
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the indicator buttons pass a message
        // to confirm the change.
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Unlike shuffle, repeat goes through the service's own setter, then onto the local
        // playlist, then into the preferences file.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void showToast(String message)
    {
        // An empty message shows nothing, so callers may pass an empty string to skip the toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist()
    {
        // Starts a fresh expansion from the resource arrays. A skeleton playlist carrying the key,
        // type, current modes and this class name as id is placed in the manager's current slot
        // first, and the result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent playlistIntent = new Intent("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624183_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio624183/playlist_1072018_612866_624183";
        pe.type = Playlist.PlaylistType.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        Audio624183_PlaylistManager.setCurrentPlaylist(pe.build());
        // Resource ids rather than arrays are sent, so the manager reads files, titles,
        // descriptions and types itself.
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624183_track_files);
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624183_track_titles);
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624183_track_descriptions);
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624183_track_types);
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624183_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver sends no SAVE
        // of its own.
        playlistIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner stays on until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING, or
        // until onStop.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.action.SAVE", null, this, Audio624183_PlaylistManager.class);
        saveIntent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624183_playlist.json");
        // The playlist is handed over through the manager's current-playlist slot before the SAVE
        // request starts, the same handoff expandPlaylist uses.
        Audio624183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands newPlaylist to the player service while keeping the current index on the track the
     * service is playing. If the service holds a different playlist (not identical to this one and
     * not the same playlist as newPlaylist), the service is left alone. Example: the service plays
     * the track at old index 3, and a refresh inserted one entry before it. The new playlist holds
     * another track at 3, so the lookup by item, then by URI, finds it at 4.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkState();
                // When the service holds the very object this activity shows, the index search is
                // skipped and only the playback state is copied.
                if (!oldPlaylist.isIdentical(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // if old index still contains old track, don't change the index
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if the new playlist holds the track the service
                    // reports there. -1, or a different track there, triggers the search below.
                    if (newIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // otherwise look for the current track in the new playlist
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null)
                        {
                            // Looked up by item first and by URI second. If both give -1,
                            // isValidIndex below fails and the new playlist keeps its own current
                            // index.
                            newIndex = newPlaylist.indexOf(oldTrack);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes the service's live playback state, so rows drawn from it
                // show what the service is actually doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // With no playlist in the service, this just installs newPlaylist; startIndex is reset
            // on every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed twice, once for each listener interface the adapter calls
            // back.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624183);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls to the saved row after every refresh, so a reload does not jump back to the top.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // an app launch never interrupts a track already playing. Example: an intent with
            // AutoPlayTrack 2 and a stopped service plays row 2, then autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                // Same rule as auto-play, but starting from the first row.
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameService))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            refreshPending = false;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            // Each repeat mode picks an icon and a tint: OFF and unknown modes use the plain icon
            // in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the
            // plain icon in primaryColor.
            switch (mode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE only changes the tint and keeps whatever drawable the button already has.
            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so later checks and
        // onSaveInstanceState still see the intended title.
        statusText = text;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and cached.
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null; progressRunnable and the
        // POSITION_CHANGED branch rely on that null to stop updating.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service is missing or busy with another playlist, every control falls back
            // to an idle, disabled state with no-track text.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The maximum is set to the service's duration, the unit progress values are given
                // in, so progress and max stay comparable.
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when nothing meaningful is shown, so
                // an error message set by the receiver is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from getPosition is read as unknown, and the display resets to zero.
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the one-second refresh loop; progressRunnable posts itself again for
                    // as long as the service reports playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. Programmatic setProgress calls also trigger this
                        // callback, and seeking on them would feed the service its own position
                        // back.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service plays another
                            // playlist, but the seek is sent only for this playlist.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playback is running for this activity's playlist; in
        // every other case the play button shows.
        boolean mine = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (mine)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (mine)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        // Both must exist; blinkHelper.stop is called and the label is made visible again, since a
        // blink may have left it hidden.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // toggles the current time display while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
           }
        }
    });

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The current index is set before the service receives the playlist, so the service
            // gets the chosen track as current.
            playlist.setCurrentIndex(position);
        }

        // The row's item is taken from the adapter; with no adapter or no service, nothing plays,
        // though the index above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-play is turned off, so only the explicit PLAY intent with TRACK_INDEX starts
            // the track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // While unbound, the same PLAY intent is used to bind, and the UI refresh waits for
            // onServiceConnected; when already bound, the UI refreshes at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void startRefreshAnimation()
    {
        // progressActive stays true when the refresh item does not exist yet, so
        // onCreateOptionsMenu can start the spinner once the item exists.
        progressActive = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Removing the action view brings the normal refresh icon back; the flag is cleared
            // either way.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        // Both buttons share one handler, which tells them apart by the button code; cancelling
        // the dialog goes to the cancel handler instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    private void setAsSound(int position, int mode)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then the phone radio for ringtones. Each failure shows a long toast and sends nothing.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(mode)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (audioItem.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(mode)), Toast.LENGTH_LONG).show();
        }
        else
        {
            // A ringtone is refused on a device with no phone radio, while notification and alarm
            // sounds still go through.
            if (!hasPhoneRadio() && mode == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                // The service receives the item, the playlist folder and the RingtoneManager type;
                // its RINGTONE_SET or ERROR answer goes to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_TYPE", mode);
                startService(intent);
            }
        }
    }

    private void requestWriteSettingsAndSetSound(final int type, final int position)
    {
        // The choice is kept until the user returns from the system settings screen, which sends
        // it back with request code 50 to onActivityResult.
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    switch (button)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI limits the system write-settings screen to this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.garlabex.alrimapourmonex"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Declining, or cancelling below, clears the pending request so a later
                        // onActivityResult does nothing.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Request code equals the sound type, 1 to 3, so onRequestPermissionsResult can map the grant
     * back to a sound type. pendingTrackIndex still carries the position.
     */
    private void requestStorageAndSetSound(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        // Without storage permission the user may first see a rationale dialog; otherwise the
        // system prompt opens directly, and the sound is set in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            switch (button)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type here, since nothing
                                // clears it before the user answers, so the request code is the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio624183.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Already granted, so the sound is set at once and the pending pair is cleared. Any
            // type other than 1 to 3 just clears it.
            switch (type)
            {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the RingtoneManager constants, not this class's 1 to 3 codes. The two differ for
     * alarms: code 3 becomes TYPE_ALARM, whose value is 4, before it reaches here.
     */
    private String soundTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            // Any other type throws, so setAsSound must only receive the three RingtoneManager
            // types.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop stops without rescheduling once the service reference or the seek bar is
            // gone, which is how onStop and onDestroy end it.
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            }
            else
            {
                // Progress -1 is passed as is; ProgressBar clamps it to its minimum of 0, while
                // the label shows zero time.
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Reposts every 1000 ms only while playing, so pausing or stopping ends the loop after
            // one more tick.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the binder's serviceRef, and the result is null-checked
            // before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused player of this playlist needs blinking again after a rebind, since the
            // receiver only starts it on a fresh Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds the same playlist, the activity adopts the
                // service's object so both share one current index; when the service's list is
                // empty or missing, the activity's playlist is pushed instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // adopt the service's copy of the playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play and a pending refresh both start playback here once the service is
                // bound; each flag is consumed so refreshPlaylistView will not start the same
                // track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn because getShuffleMode and getRepeatMode can fall back to the
            // service's modes, which are only reachable now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The shared cache file is set before loadAndMerge runs on this activity's own file;
            // the calls stay in this order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio624183_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cachedTask is dropped with the binding, and audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cachedTask = null;
        }
    };

    /*
     * ACTION STUFF
     */

    @Override
    public void onClick(View view)
    {
        // Every control button routes here by view id; a tap with no service bound does nothing
        // except the shuffle and repeat toggles.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always pushes this activity's playlist to the service first, then asks for
                // its current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getString(R.string.Audio624183_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move the local current index and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // A MANUAL advance moves the local cursor the same way as the next button on the
                // player.
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes, with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: two taps from OFF
            // reach ALL_TRACKS with the "repeating all songs" toast.
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio624183_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as a toolbar action when shareMenuVisible is set and removed
        // otherwise.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested earlier is
        // started now that the item exists.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Marks the shuffle and repeat submenu entries that match the current modes each
                // time the menu opens.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // found decides whether the superclass also gets the item; it is left false for the
        // shuffle entries and for repeat entries when there is no playlist.
        boolean found = true;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Repeat entries apply only when a playlist exists; otherwise the selection passes to the
        // superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                found = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                found = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                found = false;
            }
            break;
        // The mode is applied silently, and the superclass still receives the selection because
        // found is false.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            found = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            found = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.share:
            // The share text comes from the service's now-playing text, with a station URI
            // appended; failing that, from the current playlist row; and failing both, from
            // StationNames for sourceId.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                {
                    listeningTo = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStation())
                {
                    // A space separates the listening text from the URI, and a station with no
                    // text gets the bare URI.
                    if (listeningTo.length() > 0) listeningTo = listeningTo + ' ';
                    listeningTo = listeningTo + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0)
            {
                listeningTo = getString(R.string.listening_to, StationNames.getName(this, sourceId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;

        case R.id.refresh:
            // The list position is saved first so restoreListPosition returns to the same row once
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getString(R.string.Audio624183_activity_title);
            break;

        default:
            found = false;
            break;
        }

        return found ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Formats a share line as the title, followed by any artist, album and year in parentheses and
     * separated by commas. Example: title Song, artist A, no album, year 1999 gives "Song (A,
     * 1999)", wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String artist = "";
        String title = "";
        String album = "";
        String year = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                // we have a title
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // we have some fields
                    title = audioItem.title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum) title = title + ", " + album;
                        if (hasYear) title = title + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear) title = title + ", " + year;
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ')';
                }
                else
                {
                    // no fields
                    title = audioItem.title;
                }

                // Station items also carry their URI after a space, so the shared text includes
                // the stream address.
                if (audioItem.isStation())
                {
                    if (title.length() > 0) title = title + ' ';
                    title = title + audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // populateContextMenu stores the row position as the item id and the action as the group
        // id, so both are decoded here; an id of -1 goes straight to the superclass.
        int position = -1;

        int groupId, menuItemIndex;
        groupId = item.getGroupId();
        menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            position = menuItemIndex;
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (groupId)
        {
        case 6:
            // track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to choose and start the info fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 1:
            // Each sound type first needs write-settings access; only then is storage permission
            // checked and the sound set.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestStorageAndSetSound(1, position);
                }
                else
                {
                    requestWriteSettingsAndSetSound(1, position);
                }
            }
            break;
        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestStorageAndSetSound(2, position);
                }
                else
                {
                    requestWriteSettingsAndSetSound(2, position);
                }
            }
            break;
        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestStorageAndSetSound(3, position);
                }
                else
                {
                    requestWriteSettingsAndSetSound(3, position);
                }
            }
            break;
        case 4:
            if (shareAllowed)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String listeningTo = buildNowPlayingText(audioItem);
                        // Falls back to the station name when the built text is empty.
                        if (listeningTo.length() == 0)
                        {
                            listeningTo = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) startActivity(intent);
            }
            break;
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                // Group 11 downloads a downloadable, non-live track and plays it afterwards. Two
                // PendingIntents are built, one to reload the playlist and one to start the
                // player, and each takes its own id from NotificationIds.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                {
                    // download the track, then start playing it
                    int requestCode = NotificationIds.nextId();
                    Playlist p = playlist;
                    String title = audioItem.title;
                    Intent startPlayerIntent = new Intent("com.garlabex.alrimapourmonex.audio.action.PLAY", null, this, AudioService.class);
                    startPlayerIntent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", position);
                    startPlayerIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                    if (p != null) startPlayerIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_ID", p.id);
                    startPlayerIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_MANAGER_PREFIX", Audio624183_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) startPlayerIntent.putExtra("com.garlabex.alrimapourmonex.extra.TITLE", title);
                    Intent loadIntent = Audio624183_PlaylistManager.createLoadIntent(this, "Audio624183_playlist.json");
                    // The player intent carries a PendingIntent that reloads this activity's
                    // playlist file, so the service can rebuild the list without this activity.
                    startPlayerIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                    PendingIntent callback = PendingIntent.getService(this, requestCode, startPlayerIntent, 0);

                    if (callback != null)
                    {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the callback as AUTOPLAY_INTENT.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false, true, callback);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT", callback);
                            startService(serviceIntent);
                        }
                        getEventPrefix();
                        getString(R.string.Audio624183_activity_title);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                // Group 12 queues the download without autoplay, through the bound service when
                // present or else through a DOWNLOAD intent.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent queueIntent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", false);
                        startService(queueIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without one, group 13 does nothing.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 19: // delete from cache
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // A bound service deletes the file directly; otherwise a DELETE intent asks
                    // the cache service to do it.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCacheFile(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        case 15:
        case 14:
            // Groups 14 and 15 both play the chosen row through playTrack.
            playTrack(position);
            getEventPrefix();
            getString(R.string.Audio624183_activity_title);
            break;
        case 16:
            if (audioService != null && playlist != null)
            {
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // row is playable; startIndex and auto-play are reset first.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean needRefresh = false;
                // Group 18 rewinds the track to 0 when this playlist is playing and sets its cache
                // size record to 0; when it is not playing, only the size is reset. Either way the
                // rows are redrawn.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    needRefresh = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    needRefresh = true;
                }
                if (needRefresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including groups whose conditions failed and did
        // nothing.
        return true;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid index, and each one carries the row position as its
        // item id for onContextItemSelected. Track info needs a non-null item, and the ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * COLOR STUFF
     */

    private void applyThemeColors(int suggestedColor)
    {
        // -1 means no color was given, so the primary color comes from the toolbar theme's primary
        // text color; if that theme attribute is 0, the current primaryColor stays.
        if (suggestedColor == -1)
        {
            // no color given, take it from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createTheme(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = suggestedColor;
        }

        // The secondary color falls back to the primary one and is replaced by the theme's
        // secondary text color when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createTheme(this, toolbarTheme), primaryColor);
        }

        // Main controls and both time labels take primaryColor, while the shuffle and repeat
        // indicators take secondaryColor until their update methods tint them again.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) titleTextView.setTextColor(primaryColor);
        TextView timeTextView = findViewById(R.id.time_current);
        if (timeTextView != null) timeTextView.setTextColor(primaryColor);
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) totalTimeTextView.setTextColor(primaryColor);
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the control bar's background alone; the foreground is always
        // passed on, and -1 there means the theme color.
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.backgroundColor);
        }

        applyThemeColors(foregroundColor);
    }

    private boolean differsFromLastBadHtml(String uri)
    {
        // Returns false for a null URI and for the URI that last failed. Example: after
        // lastBadHtmlUrl is set to a stream's URI, requesting that URI again shows the
        // empty-status dialog instead of fetching.
        boolean result = false;

        if (uri != null)
        {
            if (!uri.equals(lastBadHtmlUrl))
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info from the trackInfo fields; dialog 3 is the indeterminate
        // progress shown while the info is fetched.
        Dialog dialog = null;

        switch (id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // Closing by OK or by cancel clears showingTrackInfo, so a recreated
                        // activity will not show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel running task, null pendingItem, dismiss
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Fields are filled only while showingTrackInfo is set and the view exists; a dialog
            // prepared in any other state keeps its old contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View header, line;
                boolean hasValue;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the "no title" string instead of a blank line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text together when it has a value and hides all three
                // when it does not.
                hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasValue)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasValue)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                hasValue = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasValue)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                hasValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasValue)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                hasValue = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasValue)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position once laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        // Preparing dialog 3 starts the fetch for pendingItem, and the chosen task's listener
        // later calls showTrackInfoDialog.
        case 3:
            final AudioItem item = pendingItem;
            if (item == null)
            {
                // Without an item, the dialog's removal is posted so it runs after this prepare
                // callback has returned.
                if (handler != null) handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                return;
            }
            if (item.source.isLive())
            {
                // don't scrape the status page again for a URL that already failed
                if (differsFromLastBadHtml(item.uri))
                {
                    pendingItem = item;
                    HtmlInfoTask.DownloadListener htmlInfoListener = new Audio624183TrackInfoLoadListener(this, item);
                    HtmlInfoTask htmlInfoTask = new HtmlInfoTask(htmlInfoListener);
                    trackInfoTask = htmlInfoTask;
                    htmlInfoTask.execute(new String[] { item.uri });
                }
                else
                {
                    showTrackInfoDialog(item, StreamStatus.empty());
                }
            }
            else
            {
                pendingItem = item;
                TrackInfoListener streamInfoListener = new Audio624183TrackInfoReadyListener(this, item);
                // Asset items are read from the APK assets. The path is joined with the playlist
                // folder when there is one; example: folder audio and URI a.mp3 give audio/a.mp3.
                if (item.isAsset())
                {
                    // if a local audio file, get info from the file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoListener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            path = folder + '/' + path;
                        }

                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the task and item are dropped and the
                        // dialog is shown with an empty status, posted so it runs after this
                        // prepare call.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfoDialog(item, StreamStatus.empty());
                                }
                            });
                    }
                }
                else
                {
                    // Any other item is read as a stream from its URI by StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.uri });
                }
            }
            break;
        default:
            break;
        }
    }

    void showTrackInfoDialog(final AudioItem audioItem, final StreamStatus streamStatus)
    {
        // Cleared first, so no cancel path can reach a task that has already finished.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, all inside
                    // one posted Runnable on the handler's thread.
                    removeDialog(3);
                    String shoutcast;

                    // The empty status is matched by reference to StreamStatus.empty(), so only a
                    // real status adds the stream lines.
                    if (streamStatus != null && streamStatus != StreamStatus.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        if (streamStatus.getTitle().length() > 0)
                        {
                            // The stream's title goes under the item title after a blank line,
                            // made of two system line separators.
                            trackInfoTitle = audioItem.title + nl + nl + streamStatus.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds one line each for online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate; any non-zero online value
                        // counts as online.
                        shoutcast = getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners)) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStatus.peakListeners)) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(streamStatus.maxListeners)) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(streamStatus.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so those sections stay hidden;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll starts at the top for a new dialog; only a restored dialog reuses a
                    // saved position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
    }

    /*
     * LIFECYCLE METHODS
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before anything else uses it, since onStart registers all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio624183_activity_title);

        // The music_controls stub is inflated into the control layout; setInflatedId(View.NO_ID)
        // gives the inflated view no id, and the stub is hidden if inflation returns null.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Listeners are attached once here; the fields keep the found buttons for
        // updatePlayPauseButtons.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId keeps a value that is already set and otherwise takes the default station id.
        if (sourceId == -1) sourceId = StationNames.getDefaultId(this);

        // true while track info is shown or still being fetched
        boolean trackInfoActive = false;

        if (savedInstanceState != null)
        {
            // trackInfoActive combines a showing dialog with an unfinished fetch (a restored
            // pendingItem); either one forces a fresh load below.
            trackInfoActive = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoActive;

            lastBadHtmlUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title saved before recreation is shown again at once, before any service
            // broadcast.
            if (statusText != null) setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read from the launching Intent; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // A new load or build starts only when the manager is not already loading or expanding;
        // otherwise its coming broadcast provides the playlist.
        if (!Audio624183_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio624183_track_types,
                R.array.Audio624183_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // (re)load with max age 0 while track info is involved - otherwise one day
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that needs no expanding is built synchronously from the resource
                // arrays with the current modes, so the list shows without any broadcast.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio624183/playlist_1072018_612866_624183";
                pe = pe.withResources(
                    this,
                    R.array.Audio624183_track_files,
                    R.array.Audio624183_track_titles,
                    R.array.Audio624183_track_descriptions,
                    R.array.Audio624183_track_types);
                pe.type = Playlist.PlaylistType.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed, while a recreated activity keeps the ones
            // restored from the Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio624183_track_types, R.array.Audio624183_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is restarted if the manager is still expanding, since its
            // PLAYLIST_EXPANDED broadcast will stop it.
            if (Audio624183_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action, and serviceBinding keeps onStart from binding again before
        // the connection completes.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.garlabex.alrimapourmonex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop sets all
        // three back to null, so every start registers each one exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects this shows the idle state; onServiceConnected refreshes
        // again once audioService is set.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from the background re-checks the manager's last status: EXPANDED leads to a
        // fresh expansion, SAVED to a load of at most one day's age (DateUtils.DAY_IN_MILLIS,
        // 86,400,000 ms).
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio624183_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved whenever the activity leaves the foreground, so
        // restoreListPosition can bring it back later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes from the write-settings screen. With access granted, the stored type and
        // row continue to the storage check; without it, the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are sound types, and pendingTrackIndex carries the position. The
        // pending request is cleared whatever the outcome.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is busy saving or expanding, which
        // would save on its own.
        if (playlistExpandable && !Audio624183_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            // cancel(true) ends the sync between tracks, and onPostExecute is then skipped.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even while the bind is still pending, so a connection started in onStart or
        // playTrack is always released.
        if (serviceBound || serviceBinding)
        {
           unbindService(playerConnection);
           serviceBound = false;
           serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these views makes progressRunnable stop rescheduling, and refreshPlaybackUi
        // looks them up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its listener does not show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // blinkHelper is stopped here because stopBlinking only stops it when currentTimeView
        // exists.
        blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An unfinished fetch is saved as its item, so onCreate can restart it by showing the
        // progress dialog again.
        if (pendingItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtmlUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read now, while trackInfoView still exists, and is
        // restored by the posted scrollTo in onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // progressActive and refreshNeeded let the recreated activity rebuild the refresh item and
        // its spinner in onCreateOptionsMenu.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
}
