/*
 * Runs one audio playlist screen: it builds the track list from resource arrays or receives it
 * from Audio624187_PlaylistManager, shows it in a RecyclerView, and drives playback through a
 * bound AudioService. onCreate picks the playlist source and wires the controls. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them. The receivers, the service connection and the control handlers share the
 * playlist, audioService and statusText fields, so each refresh re-checks whether the service is
 * playing this activity's own playlist before it touches the seek bar, buttons or title. Context
 * and options menus add track info dialogs, sharing, setting a track as a system sound after
 * permission checks, and cache downloads.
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

import com.garlabex.alrimapourmonex.AudioService.PlaybackState;
import com.garlabex.alrimapourmonex.Playlist.AdvanceType;
import com.garlabex.alrimapourmonex.Playlist.PlaylistType;
import com.garlabex.alrimapourmonex.Playlist.RepeatMode;
import com.garlabex.alrimapourmonex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport and mode buttons, and as the adapter's callback for row
 * clicks and row context menus.
 */
public class Audio624187 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistContextMenuListener, PlaylistAdapter.PlaylistItemClickListener {

    /**
     * Receives the playlist manager's local broadcasts. LOADED and EXPANDED both adopt the
     * playlist the manager left in its static loaded slot. NOT_LOADED falls back to a fresh
     * expansion, and an ERROR carrying ERROR_EXPANDING only stops the refresh spinner. Registered
     * in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasLoaded = "com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (wasLoaded) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the bound service has no list or is
                // on this screen's list; in that case the newly loaded list is handed to the
                // service below.
                boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                            playlist));

                // The saved modes are read first and then forced onto the loaded list, so the
                // user's stored shuffle and repeat choice wins over whatever the file carried.
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // A null result leaves the current playlist and the UI untouched.
                Playlist loaded = Audio624187_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before the list view is refreshed, so the service's
                    // current index is already carried over into the new list when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIcons();

                    // the playlist is just loaded, so we can overwrite
                    savePlaylistFile();
                    // autoPlay is left as it was here: startIndex 0 and setPlaylist only make the
                    // service hold the new list; the play intents elsewhere start playback.
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Re-reads position, duration and title, because the service may now be
                    // holding a different list instance.
                    refreshPlaybackUi();

                    // A paused service shows no position updates, so the current-time view blinks
                    // to mark the pause, just as onServiceConnected does.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // unable to load the playlist; expand it again
                expandPlaylist();
            }
            else if ("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as the LOADED branch but without savePlaylistFile, because
                // expandPlaylist already asks the manager to save after expanding
                // (SAVE_AFTER_EXPANDING is true).
                boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                            playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio624187_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never keeps turning after
                // an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must hold a PlaylistStatus constant name, because valueOf throws
                // IllegalArgumentException for any other non-null string.
                String statusStr = intent.getStringExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
     * Receives AudioService broadcasts and mirrors them in the seek bar, play/pause buttons, time
     * texts and title. Registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingOurPlaylist is false when the service is unbound or is playing another
            // list, so broadcasts about other playlists never change this screen.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED".equals(action)) {
                // if state changes, possibilities are STOPPED, PREPARING, PLAYING, PAUSED
                String stateStr = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.STATE");
                intent.getIntExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf rejects
                // anything else.
                switch (PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        seekBarReset();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, a title that shows real text is blanked; the no-track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While a track prepares, the title is taken from the service, the
                            // time text is reset to zero and the pause button is shown ahead of
                            // actual playback.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum to the new duration and
                        // schedules progressUpdater, which keeps the position moving once playback
                        // runs.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinker; each other state stops
                        // it and restores the view.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the adapter can show the new state per
                // track. recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.garlabex.alrimapourmonex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String itemText = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track placeholder. When the service is
                // stopped and the title is already showing something else, the text is blanked
                // instead: a stopped service with "Song A" on screen ends with an empty title.
                if (itemText == null || itemText.length() == 0) {
                    itemText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    itemText = "";
                }
                setTrackTitle(itemText);
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on track change
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title; a null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the SetRingtoneService result actions; onStart registers it with both actions and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private static boolean autoStartPending = true;
    /**
     * Static, so one helper serves every instance of this screen; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Light toolbar color from applyToolbarColors, painted behind the music controls.
     */
    private int bgColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no-track string to
     * decide whether the title may be overwritten, and it is saved and restored with the instance
     * state.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. When it is null, the download and delete actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // receiver for ringtone-set operations
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so no sync result arrives after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Local broadcast manager for this process; the three receivers are registered with it in
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog,
     * and its scroll position is saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These track-info fields hold the text shown by dialog 2. They are set by showTrackInfo or
     * the info callback and saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means no station name has been chosen; onCreate replaces it with StationNames' default
     * id, and share uses it for the fallback text.
     */
    int appNameIndex = -1;

    /**
     * Item whose info the progress dialog (3) is fetching. It is saved as a parcelable, and
     * onCreate treats a restored one as an open info request.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind dialog 3. Cancelling that dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * A uri that returned no stream status. Live items with this uri are shown right away without
     * fetching again. Marked volatile, so a write from one thread is visible to the others.
     */
    volatile String lastBadHtmlUrl;

    /**
     * True when the resource track types need expansion (Playlist.isExpandable). Such playlists
     * are saved on stop, reloaded or expanded on restart, and get the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the next refreshPlaylistView or service connection
     * starts track 0 and clears the flag.
     */
    private boolean reloadPending;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null when the menu is not built yet or the action was removed;
     * startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu item existed. onCreateOptionsMenu then
     * starts it, and the flag also survives recreation through the saved state.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu. Set for expandable playlists in onCreate and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 should show its content. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog leaves the dialog unfilled when it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may be swapped for the service's own instance when both
     * describe the same playlist, so that both share the current index.
     */
    private Playlist playlist;
    private AsyncAction boundSession;

    /**
     * The views below are looked up lazily. onStop drops seekBar and titleView, so the next
     * refresh finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // request code of the pending permission request
    private int pendingRequestCode = -1;

    // track index of the pending permission request
    private int pendingTrackIndex = -1;

    // player type read from the preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so each new message replaces the text of the previous one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    // color to use for active elements
    private int activeColor = -536870913;
    // color to use for inactive elements
    private int idleColor = -536870913;

    /**
     * serviceBound is true only between connect and disconnect; serviceBinding marks a bind
     * request already made. onStart binds only when both are false, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and their handlers for groups 1 to 4; while a flag
     * is false its entry is not added and its selection does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;
    /**
     * Blink phase: the next tick shows the time view when true and hides it when false.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity; dialog changes coming from fetch
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
     * consumed once, either in refreshPlaylistView or in onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean ignoredFlag;
    /**
     * The blinker toggles the current-time view. INVISIBLE keeps its layout space, so the controls
     * do not shift on each phase.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility: starting from timeVisible false, the first tick
            // hides the view, the second shows it, and so on.
            if (currentTimeView != null) {
                boolean isVisible = timeVisible;
                currentTimeView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !isVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the loop until refreshPlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 from getPosition means no position is known, so the text shows 0:00.
                // ProgressBar clamps the negative progress to its minimum.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the next tick runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. If its serviceRef yields null,
            // audioService stays null and every following step is skipped by its null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI refresh runs before the playlist handoff, so it reflects whatever the service
            // was already doing, such as a track kept playing from before this activity started.
            refreshPlaybackUi();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list takes this screen's list without playing it;
                // autoPlay false keeps the handoff silent.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // An explicit autoplay track wins over a pending reload; both are consumed here so
                // a later connection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // Icons are updated last so they reflect any modes carried by the adopted list.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which data file to use first, then merges this screen's
            // own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio624187_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session reference belongs to the cache connection, so it is dropped when that
            // service disconnects.
            boundSession = null;
        }
    };

    /**
     * With the menu item present, the progress layout is shown at once and refreshAnimating is
     * false. Without it, refreshAnimating is set true, so onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean shouldReset = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            shouldReset = false;
        }

        refreshAnimating = shouldReset;
    }

    /**
     * Clearing the action view restores the plain refresh icon; the deferred flag is cleared too,
     * so a later menu build will not restart the spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;

    }

    /**
     * Syncs the seek bar, buttons, times and title with the service. The seek bar is looked up on
     * every call because onStop drops it. When the service is absent or playing another list, the
     * controls go to an idle no-track state and the method returns.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so none of them keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            }

            // From here on audioService is non-null and on this screen's list, so its calls need
            // no further checks.
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when it has not been looked up yet, holds no text,
                // or shows the placeholder, so an error message or other status text is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // For example, getPosition 65000 with getDuration 180000 sets the seek bar to
                // 65000 of 180000 and the times to TimeFormat's text for each; -1 gives 0:00.
                int pos = audioService.getPosition();
                String text;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    text = TimeFormat.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                pos = audioService.getDuration();
                if (pos != -1) {
                    text = TimeFormat.format(pos);
                }
                else {
                    text = "0:00";
                }
                setTotalTimeText(text);

                // Restarts the one-second progress loop, which stopped on its own when playback
                // last paused.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each refresh. Only user drags act, and the seek
            // is sent only when the service is still on this list at the moment of the drag; the
            // time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons are set from isPlaying last, so they match the service even when no
            // track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist, not through the intent,
     * so it must be set before the SAVE service call starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.action.SAVE",
                null, this,
                Audio624187_PlaylistManager.class);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME",
                "Audio624187_playlist.json");
        Audio624187_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker may have stopped in its hidden phase, so the view is forced back to VISIBLE.
     */
    private void stopTimeBlink() {
        // stop blinking, if necessary
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Both icons use the saved modes, which read the preferences before falling back to the
     * playlist or the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void seekBarReset() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the share text: the title followed by a bracketed list of the artist, album and year
     * that are present, then the uri for stations. For example title Song, artist A, no album and
     * year 1999 give "Song (A, 1999)". Without a title only the uri is used, and a null item
     * leaves an empty text. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemText = title;

                // create a now-playing string from the track metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }

                // A station's uri is appended after a space, for example "Song (A) <uri>".
                if (item.isStation()) {
                    String shoutcast;
                    if (itemText.length() > 0) {
                        shoutcast = itemText + " ";
                    }
                    else {
                        shoutcast = itemText;
                    }
                    shoutcast += item.uri;
                    itemText = shoutcast;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * maxAge in milliseconds goes to the manager's LOAD action with the same file name that
     * savePlaylistFile writes, so the two stay paired.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.action.LOAD",
                null, this,
                Audio624187_PlaylistManager.class);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME",
                "Audio624187_playlist.json");
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Shows the track information dialog for an item, including the
     * stream status when one is given.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
        // Clearing the pending fields first marks the fetch as done, so a later cancel of the
        // progress dialog has nothing to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the handler's thread rather
            // than on the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String shoutcast = "";
                    // StreamStatus.empty() is compared by reference: only that exact instance or
                    // null skips the status lines. A non-empty stream title is added under the
                    // item title after two line breaks.
                    if (streamStatus != null && streamStatus != StreamStatus.empty()) {
                        if (streamStatus.getTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamStatus.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // online is read as a flag, where 0 means offline and any other value
                        // means online.
                        shoutcast = getString(streamStatus.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(streamStatus.currentListeners),
                                Integer.valueOf(streamStatus.uniqueListeners))
                                + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(streamStatus.peakListeners)) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(streamStatus.maxListeners)) + nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                                Integer.valueOf(streamStatus.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream items have no artist, album or year here, so those sections are
                    // cleared and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is removed first so the progress dialog does not stay under the
                    // info dialog.
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both the SEQUENTIAL and default branches restore the drawable with the idle tint. SHUFFLE
     * only changes the tint and keeps the current drawable.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows an optional message. The service list is
     * shuffled only when it differs from this screen's list by isSameAs, so a list shared by both
     * is not shuffled twice.
     */
    private void applyShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist == null ||
                            !svcPlaylist.isSameAs(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode called right after sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the repeat drawable with the idle tint, ALL_TRACKS the same
     * drawable with the active tint, and ONE_TRACK the repeat-one drawable with the active tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(Audio624187.this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through setRepeatMode, and to this
     * screen's list by field. It is stored under REPEAT_MODE with a synchronous commit.
     */
    private void applyRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so the listener must branch on which; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while the service plays this screen's list; in every other case
     * the play button shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPause = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the cache
     * service's item path for it exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * A null uri counts as not different, so items without a uri are never fetched.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtmlUrl);
    }

    /**
     * Stores the request so the permission callback can finish it, then asks for external storage
     * write access. type doubles as the permission request code, where 1 is ringtone, 2 is
     * notification and 3 is alarm. Without the permission it shows a rationale dialog or requests
     * directly and returns. With it, the sound is set at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button requests the permission with the stored code, while
            // Cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio624187.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio624187.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
            return;
        }

        // permission has been granted
        // set ringtone
        switch (type) {
            // Maps the request type to a RingtoneManager type; any other value sets nothing but
            // still clears the pending fields.
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a new list to the service while keeping its place. If the service holds a list that is
     * not identical to the playlist field and does not describe the same playlist as newPlaylist,
     * the method returns and the service keeps its own list. Otherwise the service's current item
     * is located in the new list and its playback state is copied over. With no service list, the
     * new list is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (!svcPlaylist.isIdentical(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only while the new list
                    // holds the item the service is actually playing there. Otherwise that item is
                    // searched for in the new list, first as an item and then by uri. The result is
                    // -1 when nothing is found.
                    int index = svcPlaylist.getCurrentIndex();
                    // For example, the service reports index 3 but item 3 of the new list is not
                    // the track it is playing. If that track is at position 5 of the new list,
                    // index becomes 5; if it is absent by both item and uri, index stays -1 and no
                    // current index is set.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service had a list, so rows and the saved
                // player state agree with the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty and null messages are ignored. The Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Requests permission to update settings.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlabex.alrimapourmonex"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the active and idle colors and tints the controls. A color of -1 means none was given:
     * the active color becomes the primary text color of the toolbar theme, or keeps its previous
     * value when no toolbar theme is set. The idle color is the theme's secondary text color for
     * that active color, or equals the active color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // no color given; use the contrast of the toolbar color
            int toolbar_theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if (toolbar_theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createTheme( this, toolbar_theme ));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        idleColor = activeColor;
        // see if there's a contrast color defined
        int toolbar_theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if (toolbar_theme != 0) {
            idleColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createTheme(this, toolbar_theme),
                    activeColor);
        }

        // Play, pause, prev, next, the title and both time texts get the active color; the shuffle
        // and repeat indicators start idle until updateModeIcons tints the active mode.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not live, and, for ringtones only, that the device has a phone. The first
     * failed check shows a long toast and returns. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int typeCode) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(typeCode)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(typeCode)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularPhone() && typeCode == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_TYPE", typeCode);
        startService(intent);
    }

    /**
     * Every title change goes through here so statusText and the view stay in step.
     */
    private void setTrackTitle(String text) {
        // remember the status text so it can be restored
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects a track and asks the service to play it. The current index is set before the item is
     * checked, so a missing adapter or an out-of-range index leaves the selection moved but
     * nothing played. The service receives the list and then a play intent with TRACK_INDEX. When
     * not yet bound, the same intent is used to bind, and onServiceConnected refreshes the UI
     * later.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", index);
            // startService runs before bindService, so the service is started and does not exist
            // only for the binding.
            startService(intent);

            // force the title view to be looked up again
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the notification, alarm and ringtone types are accepted; any other code throws
     * IllegalArgumentException, so callers must pass one of these constants.
     */
    private String getRingtoneTypeName(int typeCode) {
        int typeId = 0;
        switch(typeCode) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeCode));
        }
        return getString(typeId);
    }

    // returns the prefix of the event name, i.e. audio_event
    private static String getEventPrefix() {
        String prefix = "Audio";
        prefix = prefix.toLowerCase();
        prefix += "_event";
        return prefix;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A bare expander with the
     * key, type, saved modes and class name as id is stored as the loaded playlist. The intent
     * carries the resource ids of the file, title, description and type arrays plus the save file
     * name, and asks for a save after expanding. The refresh spinner runs until the EXPANDED or
     * ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624187_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio624187/playlist_1072018_612866_624187";
        expander.type = PlaylistType.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio624187_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624187_track_files);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624187_track_titles);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624187_track_descriptions);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624187_track_types);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624187_playlist.json");
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and starts any pending autoplay. The adapter is created once
     * and later only given the new list, and the saved scroll position is restored. Autoplay runs
     * only once a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio624187));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so playback starts when the service is stopped, or paused on
                // a different list. For example, a service paused on this same list is left
                // paused, while the pending track is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending reload there is nothing to start, so the method returns early
                // and leaves the flag alone.
                if (!reloadPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * The modes live in this named file, not in getPreferences. Scroll position and player state
     * use getPreferences instead.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.garlabex.alrimapourmonex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatModePref returns OFF for a missing key whenever the preferences exist, so the
     * playlist, service and OFF fallbacks apply only when the preferences object is null.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = readRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getSavedRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored value that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getSettingsPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    private ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getSettingsPrefs();
        return prefs != null
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first row saved by saveListScroll in the activity's own preferences, or to
     * row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index. It does nothing until the layout manager
     * exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, this screen has a list, and the service's list describes
     * the same playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from Android M on; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 for the light variant leaves the control background alone. The dark variant goes to
     * applyThemeColor, where -1 means the color is derived from the toolbar theme.
     */
    @Override
    protected final void applyToolbarColors(int lightVariant, int darkVariant) {
        if (lightVariant != -1) {
            bgColor = lightVariant;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(bgColor);
            }
        }
        applyThemeColor(darkVariant);
    }

    /**
     * Fills a row's context menu. Each entry uses its action as group id (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the row position as item id, which onContextItemSelected
     * reads back. An invalid position leaves the menu empty, and the ringtone entry also requires
     * a phone.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // group 6: track info
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasCellularPhone()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getString(R.string.Audio624187_activity_title);
    }

    /**
     * Returns the title of this activity.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio624187_activity_title);
    }

    /**
     * Returns true if access is allowed, false if not.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void loadContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If access is now granted and a
     * request is pending, the storage-permission step runs; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // returning from the write-settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the list to the service and plays its current index.
     * Pause and stop send the matching service actions. Prev and next go through the service when
     * it plays this list; otherwise they only move this list's selection and redraw the rows. The
     * mode buttons step through their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist index 0 is sent; with one, getCurrentIndex is sent as is.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio624187_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service on another list, previous only moves the highlighted row and
                // nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                ShuffleMode mode = getSavedShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode is treated as
                // SHUFFLE and turned off.
                switch (mode) {
                    case SEQUENTIAL:
                        applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                    case SHUFFLE:
                        applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the row position set when the menu was built; -1 goes to the base class. The
     * group id picks the action, and unknown groups also go to the base class. Every handled group
     * returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem pi = null;
        switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    pi = playlist.getItem(position);
                    if (pi != null) {
                        pendingItem = pi;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    // Settings-write access is requested first; once it is held, the storage
                    // permission step follows and finally the sound is set.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    }
                    else {
                        requestRingtonePermission(1, position);
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    }
                    else {
                        requestRingtonePermission(2, position);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    }
                    else {
                        requestRingtonePermission(3, position);
                    }
                }
                break;
            case 4:
                // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // The share text falls back to the station name when the built text is
                            // empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        StationNames.getName(Audio624187.this, appNameIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play: builds a PendingIntent that later plays this row in
            // AudioService, carrying the playlist id, the manager's prefix, the title and a nested
            // PendingIntent that reloads the saved playlist file. Each PendingIntent gets a fresh
            // NotificationIds request code, so they stay distinct from earlier ones.
            case 11:
                // download, then play
                if (playlist != null) {
                    pi = playlist.getItem(position);
                    if (pi != null && pi.isDownloadable() && !pi.source.isLive()) {

                        // create the post-download pending intent
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = pi.title;
                        Intent postDownload = new Intent("com.garlabex.alrimapourmonex.audio.action.PLAY",
                                null, this, AudioService.class);
                        postDownload.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", position);
                        postDownload.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            postDownload.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        postDownload.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio624187_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            postDownload.putExtra("com.garlabex.alrimapourmonex.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio624187_PlaylistManager.createLoadIntent(this,
                                "Audio624187_playlist.json");
                        postDownload.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent resultPending = PendingIntent.getService(this, requestCode,
                                postDownload, 0);

                        if (resultPending != null) {
                            // start the download
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", pi.uri);
                                cacheIntent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT",
                                        resultPending);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.downloadFile(pi.uri, false, true, resultPending);
                            }
                            getEventPrefix();
                            getString(R.string.Audio624187_activity_title);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null) {
                    pi = playlist.getItem(position);
                    // Only downloadable, non-live items are queued; the intent fallback sets
                    // AUTOPLAY false.
                    if (pi != null && pi.isDownloadable() && !pi.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(pi.uri);
                        }
                        else {
                            Intent intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", pi.uri);
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    pi = playlist.getItem(position);
                    if (pi != null) {
                        audioCacheService.cancelDownload(pi.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // play
                playTrackAt(position);
                getEventPrefix();
                getString(R.string.Audio624187_activity_title);
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // reset
                if (audioService != null && playlist != null) {
                    boolean shouldNotifyDataSetChanged = false;

                    // On this list, reset rewinds playback to 0 and zeroes the cached size; for
                    // another list only the cached size is zeroed, which needs the cache service.
                    // Rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        shouldNotifyDataSetChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        shouldNotifyDataSetChanged = true;
                    }

                    if (shouldNotifyDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    pi = playlist.getItem(position);
                    if (pi != null) {
                        // Deleting goes through a DELETE intent when the cache service is not
                        // bound, otherwise through a direct call.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", pi.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCacheFile(pi.uri);
                        }
                    }

                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and chooses the playlist source. After inflating the controls, wiring the
     * buttons and restoring saved dialog and title state, it reads the autoplay extra. If the
     * manager is idle, an expandable list is loaded from its saved file, and a plain one is built
     * from resources at once. If the manager is busy, only the flags are set and the spinner is
     * shown while it expands; the result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio624187_activity_title);

        // The music controls are inflated before any button lookup, since the buttons live in the
        // inflated layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The RecyclerView is required: it is dereferenced without a null check, and later
        // handlers rely on it existing.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = StationNames.getDefaultId(this);
        }

        boolean infoVisible = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoVisible = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the saved title keeps error text or other status visible across
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags control the refresh menu item and its deferred spinner after
            // recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never inherits a reload request; only autoPlayTrack can trigger
        // playback on start.
        reloadPending = false;

        if (!Audio624187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio624187_track_types,
                            R.array.Audio624187_track_files);
            // The max age passed below is 0 instead of one day when the info dialog was showing or
            // being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload a saved playlist that is at most one day old
                loadPlaylistFile(showingTrackInfo || infoVisible ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable list is built in place from the four resource arrays, with the
                // saved modes and the class name as id. Autoplay waits for the service connection
                // because audioService is still null here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio624187/playlist_1072018_612866_624187";
                Playlist.PlaylistExpander withResources = expander.withResources(this,
                        R.array.Audio624187_track_files,
                        R.array.Audio624187_track_titles,
                        R.array.Audio624187_track_descriptions,
                        R.array.Audio624187_track_types);
                withResources.type = PlaylistType.AUTOMATIC;
                withResources.shuffleMode = getSavedShuffleMode();
                withResources.repeatMode = getSavedRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start with the manager busy, the expandable and refresh flags are
            // computed here; on recreation the saved values already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio624187_track_types,
                        R.array.Audio624187_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio624187_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        // The window manager service is cast without a null check; only the display is checked.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // apply colors derived from the toolbar theme
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info
     * loads. Both close through removeDialog elsewhere, so each showDialog call builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after rotation once the user has closed it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            case 3:
                // please wait
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the fetch and forgets the item; with no
                        // task running, cancelling leaves the pending fields as they are.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-visible action when allowed and is removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blinker; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        timeBlinker.stop();

        super.onDestroy();
    }

    /**
     * Handles selection of options-menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveListScroll();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio624187_activity_title);
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // if the audio service has a track, use it; otherwise, the current playlist item
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem pi = audioService.getCurrentItem();
                    if (pi != null && pi.isStation()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += pi.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, appNameIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving here stores the list position and player state whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Dialog 2 copies the track-info fields into its five sections and hides every section whose
     * text is empty. Dialog 3 starts the right fetch for pendingItem: stream status for live
     * items, embedded tags for asset files, and a stream read for the rest.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // track info
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would find no content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // please wait: start fetching the track information
                final AudioItem item = pendingItem;
                // A missing item means nothing to fetch, so the progress dialog is removed on the
                // next handler pass.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live items fetch stream status from their uri. A uri that already returned no
                // status (lastBadHtmlUrl) is not fetched again; its info is shown right away with
                // the empty status, which displays title and description only.
                if (item.source.isLive()) {
                    String uri = item.uri;
                    if (differsFromLastBadHtml(uri)) {
                        pendingItem = item;
                        HtmlInfoTask.DownloadListener callback = new Audio624187TrackInfoLoadListener(this, item);
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        pendingTask = task;
                        task.execute(uri);
                    }
                    else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                    return;
                }
                pendingItem = item;
                TrackInfoListener infoCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result still shows the dialog, with the item's own title and
                        // description and no stream lines.
                        if (info == null) {
                            showTrackInfo(item, null);
                            return;
                        }
                        // The pending fields are cleared before the dialog is posted, so a late
                        // cancel of the wait dialog cannot cancel a finished task.
                        pendingTask = null;
                        pendingItem = null;
                        trackInfoTitle = info.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = info.description;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are relative to the playlist folder when one is set: folder music
                // and uri a.mp3 open music/a.mp3. An IOException from openFd drops the pending
                // fetch and removes the wait dialog.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                // Items that are neither live nor assets are read by uri on StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                pendingTask = streamTask;
                streamTask.execute(item.uri);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved modes; modes other than ONE_TRACK and
     * ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int shuffleId = getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checked = submenu.findItem(shuffleId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = submenu.findItem(repeatId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type (1 ringtone, 2 notification, 3 alarm), and a grant sets
     * the stored track. The pending fields are cleared afterwards in every case, including a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, refreshes ads and reads the manager's last status: EXPANDED triggers
     * another expansion and SAVED reloads the file with a one-day max age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // attempt to update the playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio624187_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state read back in onCreate. The pending item is written
     * only when present, and the dialog scroll position only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the service once, and registers the three receivers. Each
     * receiver is created only when its field is null, so a second onStart without onStop never
     * registers one twice. The final UI refresh shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent used for binding carries player type 0, the same value the play button
        // sends.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.garlabex.alrimapourmonex.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garlabex.alrimapourmonex.Audio624187.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving or
     * expanding; then the cache sync is cancelled, the service unbound, the receivers removed,
     * cached views dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio624187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes later lookups go through findViewById again in the current
        // layout.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally does not call the base implementation
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether anything changed, so onPostExecute can redraw the rows. It needs the playlist and a
     * bound cache service; with neither it returns false. The loops stop early when the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio624187 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once before the loop, so every item is judged by the same two settings.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean shouldAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, current is the empty item, so isCurrent
                    // is false for every row.
                    AudioItem current = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise it is unpinned. A downloaded,
                                // unpinned entry is pinned when both hold, or reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(keepCachedFiles && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only with auto-download on and
                                // a downloadable, non-live item. Entries marked playing or
                                // streaming that are not the current track are set to STOPPED.
                                if (shouldAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (isPlaylistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemState(uri, state);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinning rules apply; entries neither pinned nor
                    // downloaded are skipped with continue and do not count as changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a completed, changed sync while the list view still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
