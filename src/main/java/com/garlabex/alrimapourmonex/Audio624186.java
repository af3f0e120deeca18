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
 * Serves as the click listener for its own control buttons and as both PlaylistAdapter listener
 * interfaces, so row taps come back into onItemClick and row context menus into
 * populateContextMenu here.
 */
public class Audio624186 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistContextMenuListener,
        PlaylistAdapter.PlaylistItemClickListener
{
    /**
     * Looked up lazily and cached; updatePlayPauseButtons shows one button of the pair and hides
     * the other, with pause shown only while this screen's list is the one the service plays.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The three label views are found on first write by setCurrentTimeText, setTotalTimeText and
     * setTrackTitleText; blinkHelper and stopBlinking also act on currentTimeView and do nothing
     * while it is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null by playTrackAt and onStop; while it is null, refreshPlaybackUi rewrites the
     * title from the service's now-playing text instead of keeping statusText.
     */
    private TextView trackTitleView;
    /**
     * Progress and max use the service's position and duration values directly; refreshPlaybackUi
     * looks the view up again on every call, and onStop drops it so no update reaches a stopped
     * screen.
     */
    private SeekBar seekBar;
    private AsyncAction sourceLoader;
    /**
     * This screen's list; null until onCreate builds it from resources or the playlist manager
     * broadcast delivers it. It may be replaced by the service's own instance when both describe
     * the same playlist, so cursor and state follow playback.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open; it is saved across recreation, and when set
     * onCreate asks for a playlist reload with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Used to scroll back to the saved row in restoreListScroll and to read the first fully
     * visible row in saveListScroll.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When false, onCreateOptionsMenu removes the refresh action; it is set for expandable
     * playlists and kept in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Picks the manager path in onCreate, the reload in onRestart and the save in onStop; computed
     * by Playlist.isExpandable from the track type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the list and the service are present (in
     * onServiceConnected or refreshPlaylistView), then it is cleared so this happens once.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset at the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each track, so a cancel
     * stops it between tracks.
     */
    private Audio624186.CacheSyncTask cacheSyncTask;
    /**
     * serviceConnected and serviceBinding together let onStart bind only when no bind is already
     * made or in progress, and let onStop unbind only when a bind was started.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path null-checks it first, since clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Optional helper: context menu cache actions fall back to sending intents to
     * AudioCacheService while it is null, and isCachedFile then reports false.
     */
    private AudioCacheService cacheService;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private int backgroundColor;
    /**
     * The start values are replaced by applyThemeColors; primary tints active controls and modes,
     * secondary tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitleText, kept even when no view exists; it is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingItemId carry the chosen sound type (1, 2 or 3) and track index
     * across the permission dialogs and activity results; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; start and stop of the refresh
     * animation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu existed, so onCreateOptionsMenu can
     * start it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags start false; each gates its own context menu entry or menu action (ringtone,
     * notification, alarm, share row, share action) and its handler.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a start/stop pair registers it once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered through
     * this instance.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by onServiceConnected or refreshPlaylistView, whichever finds both list and service.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The visibility the blink runnable applies next; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables such as the track info dialog
     * run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate picks StationNames' default id; used to name the station when a share has
     * no track text.
     */
    int themeIndex = -1;
    /**
     * Reconciles this screen with the service once bound: first the UI is refreshed, then the two
     * playlists are matched, then any pending autoplay runs and the mode icons are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;

            // Runs before the lists are matched, so the controls already show what the service is
            // doing when it plays another list.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist())
            {
                // A paused track blinks its time display.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // The lists are only matched when this screen has its own list; otherwise the
            // connection only refreshes the UI and icons.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, gets this screen's list without
                // autoplay, ready for the next play request.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // For the same playlist the service's instance is adopted, so this screen and
                    // the adapter see the cursor and playback state that the service actually
                    // uses.
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An explicit autoplay track wins over refreshPending; both are cleared so neither
                // fires a second time on a later reconnect.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Redrawn after binding, since getShuffleMode and getRepeatMode fall back to the
            // service's values when no preferences exist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * Once bound, the cache service is given its shared file name and then the per-screen cache
     * file to merge, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio624186_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears cacheBound and sourceLoader; cacheService itself keeps its reference.
            cacheBound = false;
            sourceLoader = null;
        }
    };
    /**
     * Reads the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the loop on pause or stop;
                    // refreshPlaybackUi starts it again, including on the Playing broadcast.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick toggles currentTimeView between visible and invisible; starting from blinkVisible
     * false, the first tick hides the time. stopBlinking stops it and forces the time visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Contents of the track info dialog (id 2), filled by fillTrackInfo and saved in the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value is saved and, after recreation, makes
     * onPrepareDialog for dialog 3 start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live item whose uri equals this value skips the HTML fetch and gets an empty status;
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtmlUrl;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private static boolean firstRun = true;
    /**
     * Static, so all instances of this screen share it; shouldShowAds asks it with the key none.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Swaps in the refresh_progress action view when the menu item exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // The refresh item exists only after onCreateOptionsMenu; this flag makes that method
            // start the animation once it finds the item.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Cleared even when there is no menu item, so a request made before the menu was built is
        // dropped as well.
        startProgressWhenReady = false;
    }

    /**
     * Two modes: with no service or another list playing, the controls are reset and disabled;
     * otherwise they are filled from the service and the user-seek listener is installed.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop drops the field; with no seek bar in the layout
        // nothing here runs.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Disabled whenever this screen's list is not the one playing, so a drag cannot seek
            // another list.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is set in onCreate before any call here; rows are redrawn so they
                // match the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // With no track loaded the bar stays enabled at 0 and keeps its previous max.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only taken from the service when no view is cached, no status
                    // is set, or the status still says no_track, so an error or broadcast text
                    // shown earlier is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Same -1 handling as progressUpdater: no position shows 0 and 0:00.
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

                    // A duration of -1 shows 0:00 as the total; otherwise TimeFormat renders it,
                    // as for the position.
                    int dur = audioService.getDuration();

                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormat.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second update loop only when playing; a paused track shows a
                    // fixed position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only user moves are handled, so progress set
                // by code does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // The seek is sent only while this list plays, but the time label follows
                        // the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                // Pause is shown while the service plays, subject to the same list check inside
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list goes through the static setCurrentPlaylist, not the intent, so it must be set
     * before startService; the intent carries only the SAVE action and the JSON file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.action.SAVE", null, this, Audio624186_PlaylistManager.class);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624186_playlist.json");
        Audio624186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when the time view exists; forcing it visible after stopping means a stop during
     * the hidden phase does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the text for sharing a track: the title, then artist, album and year in brackets,
     * then a station's uri, all passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                nowPlaying = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked example: title Song, artist A, no album, year 2001 gives Song (A, 2001);
                // album X and year 2001 with no artist gives Song (X, 2001).
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Stations append their uri after a space, so a station titled Radio at uri u
                // gives Radio u.
                if (item.isStation())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Without a title only the uri is used; with neither, listening_to is formatted
                // with an empty argument.
                nowPlaying = item.uri;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the JSON file name; onCreate passes 0
     * when track info is open or pending, and 24 hours otherwise.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.action.LOAD", null, this, Audio624186_PlaylistManager.class);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624186_playlist.json");
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a non-null item and an optional stream status; with no status
     * only the title and description are set and the stream section stays empty.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status)
    {
        String streamInfo;
        String title;

        if (status == null || status == StreamStatus.empty())
        {
            title = item.title;
            streamInfo = "";
        }
        else
        {
            // The platform line separator keeps the title and the stats lines apart.
            String newLine = System.getProperty("line.separator");

            title = item.title;

            // A non-empty stream title is added below the track title after one blank line.
            if (status.getTitle().length() > 0)
            {
                title += newLine + newLine + status.getTitle();
            }

            // Five lines from format resources: online or offline (online when status.online is
            // non-zero), current and unique listeners, peak, maximum and bitrate.
            streamInfo =
                    getString(status.online != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, status.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, status.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, status.bitrate);
        }

        trackInfoTitle = title;
        // Album, artist and year are set empty here, so onPrepareDialog hides those three sections
        // for items filled by this method.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = streamInfo;
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info task callbacks; the work is posted to handler so the dialogs are handled
     * on the handler's thread whatever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStatus status)
    {
        // Cleared first so a later onSaveInstanceState does not store the item and restart the
        // fetch after recreation.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog 3 is removed, not just dismissed, so the next request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    // Scroll is reset to the top for a new track; only a recreation restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle indicator's drawable and tint for a mode; SEQUENTIAL and any other mode use
     * the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE changes only the tint and keeps whatever drawable is set.
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is set on this screen's list and on the service's list. The service's copy is not
     * shuffled a second time when isSameAs matches it to this screen's list, which was just
     * shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Each switch to SHUFFLE reshuffles, so choosing it again reorders the list again.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!audioPlaylist.isSameAs(playlist))
                    {
                        audioPlaylist.shuffle();
                    }
                }
                else
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The saved name is what readSavedShuffleMode returns, and that value takes priority in
        // getShuffleMode.
        SharedPreferences config = getPrefs();

        if (config != null)
        {
            SharedPreferences.Editor configEditor = config.edit();

            if (configEditor != null)
            {
                configEditor.putString("PLAYLIST_MODE", mode.name());
                configEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint: OFF uses the secondary color, ONE_TRACK shows
     * the repeat-one drawable, and ALL_TRACKS ends with the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, redraws the icon and stores the mode
     * name under REPEAT_MODE so getRepeatMode returns it next time; msg, when non-empty, becomes a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences config = getPrefs();

        if (config != null)
        {
            SharedPreferences.Editor configEditor = config.edit();

            if (configEditor != null)
            {
                configEditor.putString("REPEAT_MODE", mode.name());
                configEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Shows a dialog with OK and Cancel; both buttons go to the same listener, which tells them
     * apart by its which argument, and a back-press goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause or play; a request to show pause is ignored while the service plays another
     * list, so show=true then gives the play button.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean showPause = show && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static with the activity passed in, so CacheSyncTask can call it; the cache service maps the
     * path to a file and the result is whether that file exists.
     */
    private static boolean isCachedFile(Audio624186 activity, String filePath)
    {
        final boolean isCached;

        // No cache service, or a null or empty path, counts as not cached.
        if (activity.cacheService != null && filePath != null && filePath.length() > 0)
        {
            File file = new File(activity.cacheService.getItemPath(filePath));
            isCached = file.exists();
        }
        else
        {
            isCached = false;
        }

        return isCached;
    }

    /**
     * A null url gives false; any other url that differs from lastBadHtmlUrl gives true.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Stores the request, then either asks for the storage permission (with a rationale dialog
     * when the platform suggests one) or, if already granted, starts the sound service at once.
     */
    private void checkStoragePermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK asks for the permission with the stored code; Cancel or
            // back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode so onRequestPermissionsResult
                                // maps the answer back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio624186.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, onCancelListener);
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, which reads pendingItemId and
                // then clears both pending fields.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestCode)
            {
                case 1:
                    startSetSoundService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSoundService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSoundService(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct start; the dialog and permission paths clear them in their
            // own callbacks.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the service on the track it is on;
     * nothing happens when the service or the new list is null.
     */
    private void setCurrentPlaylistOnAudio(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.checkState();

                // When isIdentical holds between the service's list and this screen's list, the
                // cursor transfer is skipped and only the playback state is copied.
                if (!audioPlaylist.isIdentical(playlist))
                {
                    // A different playlist on the service is left alone: the method returns before
                    // setPlaylist, so playback of another list is not replaced.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();

                    // The service list's own cursor is trusted only when the new list holds the
                    // item the service is actually on there. Otherwise the item is searched in the
                    // new list, first by item and then by uri. Example: current item at index 4 in
                    // the old list, found at index 2 in the new one, gives index 2.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 (item not found, or no current item) leaves the new list's
                    // cursor as it was, instead of failing on setCurrentIndex.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so it reports the same state as
                // the list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no list at all; startIndex is reset to 0 on every
            // handover here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the cached toast gets the new text and is
     * shown.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use; with no such view in the layout the text is dropped.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the request and asks the user to grant write-settings; OK opens the system settings
     * page, and onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system page for this package; request code 50 is the one
                        // onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garlabex.alrimapourmonex"));
                        startActivityForResult(intent, 50);
                    } break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Derives the primary and secondary control colors and tints the control bar views with them;
     * -1 means no explicit color.
     */
    private void applyThemeColors(int themeColor)
    {
        // With -1 the primary color comes from the toolbar theme's primary text color; without a
        // toolbar theme it keeps its current value.
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                android.content.res.Resources.Theme theme = ThemeUtils.createTheme(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(theme);
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        // Secondary defaults to primary and is replaced by the toolbar theme's secondary text
        // color when that theme exists.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            android.content.res.Resources.Theme theme = ThemeUtils.createTheme(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(theme, primaryColor);
        }

        // Primary tints the transport buttons and the time and title text; secondary tints the
        // shuffle and repeat indicators, which the icon methods later retint by mode.
        ImageView play = findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = findViewById(R.id.track_title);

        if (track_title != null)
        {
            track_title.setTextColor(primaryColor);
        }

        TextView time_current = findViewById(R.id.time_current);

        if (time_current != null)
        {
            time_current.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);

        if (indicator_shuffle != null)
        {
            indicator_shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat = findViewById(R.id.indicator_repeat);

        if (indicator_repeat != null)
        {
            indicator_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = findViewById(R.id.time_total);

        if (time_total != null)
        {
            time_total.setTextColor(primaryColor);
        }
    }

    /**
     * Checks storage, list, item, live source and phone in that order; the first failure becomes a
     * long toast, and only when all pass is SetRingtoneService started.
     */
    private void startSetSoundService(int position, int mediaStoreType)
    {
        String toastText = null;

        // A missing external storage is reported with the sound type's name, for example the
        // ringtone string for TYPE_RINGTONE.
        if (!isExternalStorageMounted())
        {
            toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mediaStoreType));
        }
        else
        {
            if (playlist == null)
            {
                toastText = getString(R.string.error_no_playlist);
            }
            else
            {
                final AudioItem item;

                // An out-of-range position yields no item and the could-not-get-item message.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }

                if (item == null)
                {
                    toastText = getString(R.string.error_could_not_get_selected_item);
                }
                else
                {
                    // Live streams cannot be set as sounds.
                    if (item.source.isLive())
                    {
                        toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mediaStoreType));
                    }
                    else
                    {
                        boolean canSetSound = false;

                        // Only the ringtone needs a phone; notification and alarm sounds are
                        // allowed on devices without one.
                        if (hasCellularPhone() || mediaStoreType != RingtoneManager.TYPE_RINGTONE)
                        {
                            canSetSound = true;
                        }
                        else
                        {
                            toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }

                        if (canSetSound)
                        {
                            // The item, the list's asset folder and the media store type travel as
                            // extras; results come back as the RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_TYPE", mediaStoreType);
                            startService(intent);
                        }
                    }
                }
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; the blink runnable shares this field.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves this list's cursor to the index, hands the list to the service and starts the
     * service's play action for that index; binds when not yet connected.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null)
        {
            // The cursor is moved before the list is handed over, so the service receives it at
            // the chosen track.
            playlist.setCurrentIndex(itemIndex);
        }

        // Nothing is started when the adapter has no item for the index or the service is not
        // bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(itemIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The service is started as well as bound, with its own play action and the track
            // index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Dropping the title view makes the next refreshPlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;

            // Without a connection the UI refresh waits for onServiceConnected; with one it
            // happens at once.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so it can be saved and
     * restored.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mediaStoreType)
    {
        int resourceId;

        switch (mediaStoreType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(mediaStoreType));
        }

        return getString(resourceId);
    }

    /**
     * Resets the bar and the time label to zero, looking up the bar first if onStop dropped it.
     */
    private void resetProgressDisplay()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * accentColor -1 keeps the control bar background; the theme color then goes through
     * applyThemeColors, where -1 also means derive it.
     */
    @Override
    protected final void applyToolbarColors(int accentColor, int themeColor)
    {
        if (accentColor != -1)
        {
            backgroundColor = accentColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);

            if (controlBar != null)
            {
                controlBar.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * Adds the entries for one row; the group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemId)
    {
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem trackItem = playlist.getItem(itemId);

            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                // Example: row 5 gives group 6 with id 5 for track info, and group 1 with id 5 for
                // the ringtone.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone, matching the check in
            // startSetSoundService.
            if (ringtoneEnabled && hasCellularPhone())
            {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative indexes are ignored; any other index plays that row's track.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        if (itemIndex < 0)
        {
            return;
        }

        playTrackAt(itemIndex);
        Audio624186.getEventPrefix();
        getString(R.string.Audio624186_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio624186_activity_title);
    }

    /**
     * Whether ads show is left to the shared helper.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        boolean enabled = adHelper.isAllowed(this, "none");

        return enabled;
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
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Scrolls to the row stored under listIndex, 0 when nothing is stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences state = getPreferences(MODE_PRIVATE);

        if (state != null)
        {
            int dataPosition = state.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(dataPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex; -1, when no row is fully visible, is
     * stored as 0.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int dataPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (dataPosition == -1)
            {
                dataPosition = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null)
            {
                SharedPreferences.Editor stateEditor = state.edit();

                if (stateEditor != null)
                {
                    stateEditor.putInt("listIndex", dataPosition);

                    if (playlist != null)
                    {
                        // Playback state and cursor are stored beside the scroll position under
                        // playerState and currentTrack.
                        stateEditor.putString("playerState", playlist.playbackState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * One private preferences file holds both saved modes, under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.garlabex.alrimapourmonex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then this list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final Playlist.RepeatMode mode;

        // readSavedRepeatMode gives OFF when the key is absent, so the list and service values are
        // used only when getPrefs returns null.
        Playlist.RepeatMode configRepeat = readSavedRepeatMode();

        if (configRepeat != null)
        {
            mode = configRepeat;
        }
        else if (playlist != null)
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

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        final Playlist.ShuffleMode mode;

        Playlist.ShuffleMode configShuffle = readSavedShuffleMode();

        if (configShuffle != null)
        {
            mode = configShuffle;
        }
        else if (playlist != null)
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

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences config = getPrefs();

        if (config != null)
        {
            mode = Playlist.RepeatMode.valueOf(config.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Gives SEQUENTIAL when PLAYLIST_MODE is absent; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences config = getPrefs();

        if (config != null)
        {
            mode = Playlist.ShuffleMode.valueOf(config.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Gives audio_event.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full list and save it; the
     * refresh animation runs until the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624186_PlaylistManager.class);
        // The expander's fixed key, type, saved modes and class name make the base list that the
        // manager receives through setCurrentPlaylist before the intent starts.
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Audio624186/playlist_1072018_612866_624186";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio624186_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids are sent; the manager reads the file, title, description and type
        // arrays itself.
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624186_track_files);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624186_track_titles);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624186_track_descriptions);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624186_track_types);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", "Audio624186_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call only; later calls only swap the playlist into it.
     * Autoplay then runs only when the service is stopped, or is paused on a different list, so a
     * paused track of this very playlist is not restarted.
     */
    private void refreshPlaylistView()
    {
        // Does nothing before onCreate has set up the list view.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624186));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the data is set, so the saved row index refers to the current list.
        restoreListScroll();

        // With no service yet, autoplay waits for onServiceConnected, which checks the same
        // fields.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on this same list keeps its paused track; paused on
                // another list, or stopped, the requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With nothing pending there is nothing to clear.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and isSamePlaylist matches the
     * two; many controls and the service receiver act only then.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no write-settings grant exists, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        final boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        else
        {
            allowed = true;
        }

        return allowed;
    }

    /**
     * A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request 50 is the return from the write-settings page: if the grant is now present and a
     * request is pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons by view id; each action goes to the service as a started
     * intent, not a direct call.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this list over first and starts from its cursor, or from track 0
                    // without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    else
                    {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio624186.getEventPrefix();
                    getString(R.string.Audio624186_activity_title);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (viewId == R.id.prev)
            {
                // With this list playing, previous goes to the service; otherwise only this list's
                // cursor moves and the rows are redrawn, and nothing plays.
                if (isPlayingPlaylist())
                {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two modes using the mode getShuffleMode reports, so the
                // saved preference decides the current state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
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
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in populateContextMenu; the item id is the track index, and
     * -1 passes the item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            processed = true;

            switch (item.getGroupId())
            {
                case 6:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            // pendingItem must be set before showDialog(3), since onPrepareDialog
                            // for that id reads it to start the fetch.
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Sound actions first need write-settings; with that granted they go on to the
                // storage permission step with the same code.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    break;
                }

                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        String err = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                String nowPlaying = getNowPlayingText(audioItem);

                                // Falls back to naming the station when the text comes out empty.
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                err = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            err = getString(R.string.error_no_playlist);
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Downloads a non-live track and plays it once the download completes, through a
                // PendingIntent the cache service fires.
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            // Separate request codes from NotificationIds keep the play and load
                            // PendingIntents distinct, so the platform does not reuse one for the
                            // other.
                            int requestCode = NotificationIds.nextId();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.garlabex.alrimapourmonex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);

                            if (audioPlaylist != null)
                            {
                                playIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_MANAGER_PREFIX", Audio624186_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.garlabex.alrimapourmonex.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that reloads this screen's
                            // JSON playlist, plus the playlist id and manager prefix.
                            Intent loadPlaylistIntent = Audio624186_PlaylistManager.createLoadIntent(this, "Audio624186_playlist.json");
                            int plLoadRequestCode = NotificationIds.nextId();
                            PendingIntent plLoadPendingIntent = PendingIntent.getService(this, plLoadRequestCode, loadPlaylistIntent, 0);
                            playIntent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_LOAD_INTENT", plLoadPendingIntent);
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with autoplay on.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                Audio624186.getEventPrefix();
                                getString(R.string.Audio624186_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Downloads a non-live track without playing it.
                case 12:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Needs the bound cache service; without it the cancel is ignored.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case 14:
                {
                    // Menu item: play
                    playTrackAt(itemId);
                    Audio624186.getEventPrefix();
                    getString(R.string.Audio624186_activity_title);
                    break;
                }

                case 15:
                {
                    // Menu item: play
                    playTrackAt(itemId);
                    Audio624186.getEventPrefix();
                    getString(R.string.Audio624186_activity_title);
                    break;
                }

                case 16:
                {
                    // Menu item: pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 17:
                {
                    // Menu item: stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 18:
                {
                    // Menu item: rewind
                    if (audioService != null && playlist != null)
                    {
                        // On this list the service seeks to 0 and the item's cached size is reset;
                        // on another list only the cached size is reset, and the rows are then
                        // redrawn.
                        boolean rewind = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlay(itemId);

                        if (rewind)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                String trackUri = playlist.getUri(itemId);
                                cacheService.setItemSize(trackUri, 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            String trackUri = playlist.getUri(itemId);
                            cacheService.setItemSize(trackUri, 0);
                            rewind = true;
                        }

                        if (rewind)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the track's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    processed = false;
                    break;
                }
            }
        }

        // Unhandled groups fall through to the superclass.
        boolean retVal;

        if (processed)
        {
            retVal = true;
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds the control bar and list, restores saved state, then either builds the playlist from
     * resources or asks the manager to load or keeps waiting for it, and finally sets up volume,
     * ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio624186_activity_title);

        // The control bar is a ViewStub inflated here with the music_controls layout; if inflation
        // yields no view the stub is hidden.
        final ViewStub controlBar = findViewById(R.id.music_controls);

        if (controlBar != null)
        {
            controlBar.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout.
            controlBar.setInflatedId(View.NO_ID);
            View view = controlBar.inflate();

            if (view == null)
            {
                controlBar.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list must be present in the layout; later code uses recyclerView without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = StationNames.getDefaultId(this);
        }

        // True when a track info fetch was in progress before recreation, which forces a fresh
        // playlist load.
        boolean requestingTrackInfoData = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key read here must match the one written in onSaveInstanceState.
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            requestingTrackInfoData = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status goes straight to the title view, so the title survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so a fresh screen does not autoplay track 0 on connect.
        refreshPending = false;

        // When the manager is already loading, its broadcast will deliver the list, so no second
        // request is made.
        if (!Audio624186_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio624186_track_types,
                    R.array.Audio624186_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed when track info is
                // shown or pending.
                long maxAgeMilliseconds = showingTrackInfo || requestingTrackInfoData ? 0 : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // A non-expandable list is built directly from the four resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio624186/playlist_1072018_612866_624186";
                expander = expander.withResources(this, R.array.Audio624186_track_files,
                        R.array.Audio624186_track_titles,
                        R.array.Audio624186_track_descriptions,
                        R.array.Audio624186_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio624186_track_types,
                        R.array.Audio624186_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its animation back, deferred until the menu exists.
            if (Audio624186_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress while fetching); the content of both is
     * set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(Audio624186.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio624186.this);
                Dialog alert = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = alert;
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(Audio624186.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog;
                        // nothing is done when no task is running.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio624186.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes the share and refresh actions when they are not wanted; when refresh stays, a
     * pending animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                // Always show item as action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so a request stored in startProgressWhenReady runs
        // once the menu is built.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any info fetch and stops the blink timer before destruction; the service reference
     * is dropped.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinkHelper.stop();

        super.onDestroy();
    }

    /**
     * Actions handled here return true; the shuffle and repeat choices mark themselves
     * unprocessed, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch (item.getItemId())
        {
            // The scroll position is saved before expanding, so the refreshed list can return to
            // it.
            case R.id.refresh:
            {
                saveListScroll();
                expandPlaylist();
                Audio624186.getEventPrefix();
                getString(R.string.Audio624186_activity_title);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Prefers the service's now-playing text unless it is the no_track string, adds a
            // station's uri, falls back to this list's current item, and finally to the station
            // name.
            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // Example: title Song from the service gives listening_to formatted with Song.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isStation())
                    {
                        String uri = currentItem.uri;

                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += uri;
                    }
                }
                else if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            // Repeat choices need a list; without one they are passed to the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }

            default:
            {
                processed = false;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the front.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills each section, hiding the ones with empty text; for dialog 3 it starts
     * the right info task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Needs both the open flag and the inflated view; otherwise the dialog keeps its
                // previous content.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        String title;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream stats, description) shows its
                    // heading, rule and text only when the text is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // scroll view can reach trackInfoScrollY.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Starts the fetch that will close this progress dialog through showTrackInfoDialog.
            case 3:
            {
                AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    // Live items get an HTML fetch unless their uri matched lastBadHtmlUrl, in
                    // which case the dialog shows at once with an empty status.
                    if (audioItem.source.isLive())
                    {
                        if (differsFromLastBadHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            final TrackInfoLoadListener callback = new TrackInfoLoadListener(this, audioItem);

                            HtmlInfoTask metadataTask = new HtmlInfoTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(audioItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoReadyListener callback = new TrackInfoReadyListener(this, audioItem);

                        // Assets are opened as file descriptors, under the playlist's folder when
                        // one is set; other non-live items go to the stream info task by uri.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask metadataTask = new AssetInfoTask(callback);
                            pendingTask = metadataTask;

                            AssetFileDescriptor afd;
                            try
                            {
                                String uri = audioItem.uri;
                                String assetFolder = playlist.folder;

                                // Example: folder music and uri a.mp3 open music/a.mp3.
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    uri = assetFolder + "/" + uri;
                                }

                                afd = getAssets().openFd(uri);
                                metadataTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // On a failed open the pending fields are cleared and the dialog
                                // is shown without a status, so the progress dialog does not stay
                                // up.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfoDialog(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask metadataTask = new StreamInfoTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio624186.this.removeDialog(3);
                        }
                    });
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeMenuId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleModeMenuId = R.id.shuffle_mode_off;
                }
                else
                {
                    shuffleModeMenuId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeMenuId);

                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry if the mode matches none of the cases.
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeMenuId);

                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 start the sound service for the stored track only when the first result is
     * granted; the pending fields are cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Refreshes ads and re-syncs an expandable list: an expanded one is expanded again, a saved
     * one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio624186_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        // activity visible to user
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way before the superclass returns its object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate can tell a fetch in progress from
        // none.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtmlUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is open; otherwise the last value stays
        // in the field.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService when not already bound or binding, registers the three local
     * receivers, then refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent intent = new Intent("com.garlabex.alrimapourmonex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garlabex.alrimapourmonex.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter plmFilter = new IntentFilter("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, plmFilter);
            }
        }

        // Runs after binding was requested, so without a connection yet it shows the reset
        // controls until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
     * unregisters receivers and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio624186_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when a bind was requested but not yet connected, and clears both flags so
        // onStart binds again.
        if (serviceConnected || serviceBinding)
        {
            unbindService(audioConnection);
            serviceConnected = false;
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

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the service's playback broadcasts to this screen; broadcasts are ignored while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio624186.this.isPlayingPlaylist())
            {
                return;
            }

            if ("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name must be a PlaybackState constant; valueOf throws on an unknown
                // name and on null.
                String newState = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.STATE");
                intent.getIntExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(newState))
                {
                    case Stopped:
                    {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped track clears the title unless it already says no_track.
                        if (statusText != null && !statusText.equals(Audio624186.this.getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                    } break;

                    // While preparing, the title comes from the service, pause is shown and the
                    // position is zeroed.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    } break;

                    // refreshPlaybackUi restarts the one-second position updates.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;

                    case Paused:
                    {
                        // Paused is the only state that starts the blink; Stopped, Preparing and
                        // Playing all stop it.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    } break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.garlabex.alrimapourmonex.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; with the service stopped, a real title is blanked
                // instead.
                String nowPlaying = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = Audio624186.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(Audio624186.this.getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitleText(nowPlaying);
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garlabex.alrimapourmonex.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title, where refreshPlaybackUi then keeps it while
                // it differs from no_track.
                String error = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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

    /**
     * Handles the playlist manager's results: loaded and expanded lists replace this screen's
     * list, a missing saved list triggers an expansion, and an expansion error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service is bound and either has no list or has this same playlist;
                // example: service on another list gives false, so its playback is not replaced.
                final boolean refreshAudio = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist audioPlaylist = Audio624186_PlaylistManager.getCurrentPlaylist();

                // The delivered list takes the saved modes, replaces this screen's list, goes to
                // the service and the adapter, and the icons are redrawn.
                if (audioPlaylist != null)
                {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio624186.this.setCurrentPlaylistOnAudio(playlist);
                    Audio624186.this.refreshPlaylistView();
                    Audio624186.this.updateShuffleIcon(getShuffleMode());
                    Audio624186.this.updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the JSON file.
                    savePlaylist();

                    if (refreshAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this list makes the time blink again after the reload.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list to load, so the resources are expanded instead.
                expandPlaylist();
            }
            else if ("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean refreshAudio = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist audioPlaylist = Audio624186_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null)
                {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio624186.this.setCurrentPlaylistOnAudio(playlist);
                    Audio624186.this.refreshPlaylistView();
                    Audio624186.this.updateShuffleIcon(getShuffleMode());
                    Audio624186.this.updateRepeatIcon(getRepeatMode());

                    // No savePlaylist here; the manager was asked to save after expanding.
                    if (refreshAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no list was delivered, so the animation ends either way.
                Audio624186.this.stopRefreshAnimation();
            }
            else if ("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garlabex.alrimapourmonex.Audio624186.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect.
                String statusName = intent.getStringExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio624186.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this list's tracks with the files on disk and
     * with the service's playback, and redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's list and services from a
         * worker thread.
         */
        Audio624186 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only when not cancelled and the background pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                // Notify playlist adapter
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Returns a Boolean that is true when any cache entry was changed; with no list or no
         * cache service nothing is touched.
         */
        @Override
        protected final Object doInBackground(Object[] param)
        {
            Playlist audioPlaylist = activity.playlist;

            boolean changed = false;
            if (audioPlaylist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cs = activity.cacheService;
                }
            }
            else
            {
                // Both settings are read once per pass, so a change during the pass applies next
                // time.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    Playlist audioPlaylistSvc = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioPlaylistSvc);
                    // AudioItem.empty() stands in when the service plays another list, so isSameAs
                    // below can never match a track of this one.
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each track, so a cancel stops the pass
                    // between tracks.
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            // Only tracks that already have a cache entry get the pin, download
                            // and stop checks.
                            if (activity.cacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned DOWNLOADED entry is pinned when its file
                                // exists, otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    boolean cacheOkay = cachingEnabled && Audio624186.isCachedFile(activity, cacheItem.path);
                                    if (!cacheOkay)
                                    {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cachingEnabled && Audio624186.isCachedFile(activity, cacheItem.path))
                                        {
                                            activity.cacheService.setItemFlag(trackUri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // a downloadable, non-live track.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this list is marked STOPPED.
                                    if (!samePlaylist || !isCurrentTrack)
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the pin and file checks run; no playback
                    // state is written.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;
                            if (activity.cacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.pinned)
                                {
                                    boolean cacheOkay = cachingEnabled && Audio624186.isCachedFile(activity, cacheItem.path);
                                    if (!cacheOkay)
                                    {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cachingEnabled && Audio624186.isCachedFile(activity, cacheItem.path))
                                        {
                                            activity.cacheService.setItemFlag(trackUri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean for onPostExecute.
            return changed;
        }
    }
}
