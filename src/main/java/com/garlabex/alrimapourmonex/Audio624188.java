/*
 * An activity that lists an audio playlist with play, pause, previous, next, shuffle and repeat
 * controls, and plays it through a bound AudioService. onStart binds the player service and
 * registers local receivers for playback, ringtone and playlist-manager broadcasts, and onStop
 * unbinds and unregisters them, saving an expandable playlist first. The playlist is built from
 * resource arrays in onCreate, or is loaded or expanded by Audio624188_PlaylistManager, which
 * stages the result in a static slot and announces it by broadcast. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the local playlist and the service's playlist.
 * Context-menu actions set sounds after permission checks, share text, drive AudioCacheService
 * downloads, and show track info by opening progress dialog 3, which then hands over to info
 * dialog 2.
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
 * The activity is its own click listener for the control buttons, and the playlist adapter's
 * callback target for row clicks and context menus. The adapter therefore calls onItemClick and
 * populateContextMenu here, and the group ids written in populateContextMenu are the ones
 * onContextItemSelected switches on.
 */
public class Audio624188 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistContextMenuListener, PlaylistAdapter.PlaylistItemClickListener {

    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static ActivityHelper adHelper = new ActivityHelper();

    /**
     * Set by applyToolbarColors from the status-bar color and used as the background of the
     * music_controls bar; it is left unchanged when that color is -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and refreshPlaybackUi and
     * the stop handling compare it with the no_track string to decide whether to replace the
     * title.
     */
    private String statusText;

    /**
     * Set from the binder's serviceRef when playerConnection connects and cleared in onDestroy.
     * Nearly every playback path checks it for null first, because until the connection completes
     * it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. Download, delete and size-reset actions call
     * cacheService directly when it is non-null, and otherwise start AudioCacheService with an
     * intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers below are created and registered in onStart and unregistered and nulled
     * in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so the background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved across recreation,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever showTrackInfo
     * prepares new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by dialog 2; onPrepareDialog hides a section's
     * heading, line and text whenever its string is null or empty. All of them are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind dialog 3. It is saved under "GettingTrackInfo",
     * so a recreated activity knows a fetch was running, and it is cleared when showTrackInfo
     * runs, when the fetch is cancelled, or when an asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; dialog 3's cancel listener and onDestroy cancel it with interruption
     * and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a read on any thread sees the latest write. A live stream whose url equals this
     * value is not fetched as HTML; its info dialog shows an empty status instead.
     */
    volatile String lastBadHtmlUrl;

    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It decides whether onStop saves and whether onRestart reloads or re-expands, and
     * it is kept in instance state because a restore while the manager is busy does not recompute
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the service and the playlist are present;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, captured only while needRefresh is true. While it is null,
     * startRefreshAnimation only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it. It is saved in instance state, so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while info dialog 2 is meant to be visible. onPrepareDialog skips filling the dialog
     * when it is false, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance, so both work on one object.
     */
    private Playlist playlist;
    private AsyncAction pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not chosen yet; onCreate falls back to StationNames.getDefaultId.
     */
    int stationNameId = -1;
    /**
     * Which sound action waits for a permission (1 ringtone, 2 notification, 3 alarm) and for
     * which track. Every end of the permission flow resets both to -1, and onActivityResult
     * resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * primaryColor tints active controls and secondaryColor tints inactive indicators;
     * applyThemeColors overwrites both from the theme or the toolbar color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindingStarted is set as soon as bindService is requested and serviceBound when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a request that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate both the context-menu entries in populateContextMenu and the matching
     * actions in onContextItemSelected, so an entry added while a flag was on does nothing if the
     * flag is off when chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Toggled by timeBlinker on every tick; its value decides whether the next tick shows or hides
     * the current-time label.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper;
     * showTrackInfo posts through it to reach the dialog methods on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first sees both the
     * service and the playlist.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceRef. If that reference yields null,
            // audioService stays null, and every step below checks for that.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and buttons reflect the service
            // before the playlist hand-off below.
            refreshPlaybackUi();

            // After a rebind to a service paused on this playlist, the time label starts blinking
            // again, which is how pause is shown.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService
                    .getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist the service's instance replaces the local one, and the
                    // adapter is pointed at it, so rows show the service's current index and
                    // state.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over a pending start at track
                // 0. Both requests are cleared, so each is acted on once; for example,
                // AutoPlayTrack 4 plays track 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after connecting because, without stored preferences,
            // getShuffleMode and getRepeatMode fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so its
            // null checks do not detect a lost connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // The service is given "audio_cache.dat" as its current file and then asked to load
            // and merge this activity's own "Audio624188_cache.dat".
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio624188_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any pending action is dropped along with the connection.
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time label. The flag starts false, so the first tick hides it
     * and the second shows it. start() is used on pause, and resetTimeBlink leaves the label
     * visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // getPosition returns -1 when there is no position; the label then shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The loop reposts itself every second only while the service plays. Once playback
                // stops it ends, and refreshPlaybackUi starts it again on the next refresh that
                // finds the service playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The flag is set first and cleared only when the menu item exists, so a request made before
     * onCreateOptionsMenu survives and is replayed there.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Removing the action view restores the item's normal icon, and clearing the flag stops a
     * later menu build from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. When the service holds
     * this playlist the controls are filled from it; otherwise every control is reset to the idle,
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view has been cached yet, no status
                    // is known, or the no_track text is showing. playTrackAt nulls trackTitleView,
                    // so a newly started track always takes the service's now-playing text here.
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means unknown and shows as 0:00.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormat.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop is started only while playing; progressRunnable then keeps
                    // itself going once per second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. A user drag seeks the service
                // only while it holds this playlist, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // The buttons are set from the service's state; updatePlayPauseButtons also forces
                // the play button when the service holds another playlist.
                updatePlayPauseButtons(audioService.isPlaying());


            } else {
                // Idle state: seek bar disabled and zeroed, both times 0:00, the no_track title, a
                // steady time label, and rows redrawn so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is staged in the manager's static slot before the SAVE intent is sent; the
     * intent carries only the file name, so the manager takes the playlist from that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.action.SAVE",
                null, Audio624188.this,
                Audio624188_PlaylistManager.class);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME",
                "Audio624188_playlist.json");
        Audio624188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker is stopped and the label is forced visible, whichever phase the blink was in.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. With a title, any non-empty album, artist and year are added in
     * parentheses, comma-separated in that order; for example title "Song", no album, artist "A",
     * year "1999" gives "Song (A, 1999)". A station appends its uri after a space. Without a title
     * the uri alone is used, and a null item gives empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Stations get their uri appended so the shared text says where to listen.
                if (item.isStation()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The manager is asked to load the saved playlist file; maxAge is passed through as
     * milliseconds. onCreate passes one day, or 0 when a track-info dialog is showing or being
     * fetched; onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.action.LOAD",
                null, Audio624188.this,
                Audio624188_PlaylistManager.class);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME",
                "Audio624188_playlist.json");
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state and posts the dialog work to the handler's thread. The progress
     * dialog 3 is removed before dialog 2 opens. A null status, or the very instance returned by
     * empty(), shows only the item title.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (status == null || status == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";

                    } else {
                        // With a stream title, the item title and stream title are separated by a
                        // blank line; for example "Radio" and "Now" become "Radio", an empty line,
                        // then "Now".
                        String newline = System.getProperty("line.separator");
                        if (status.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + status.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // The status block holds five lines: offline when online is 0 and online
                        // otherwise, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate, joined by the platform line separator.
                        trackInfoShoutcast = getString(status.online == 0
                                        ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online) + newline +
                                getString(R.string.metadata_current_listeners, status.currentListeners,
                                        status.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    }

                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The playing flag is forced false unless the service holds this playlist, so another
     * playlist's playback shows the play button here. Exactly one of play and pause is visible,
     * and each button is looked up only once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
     * the drawable and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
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

    /**
     * The mode is set on the local playlist, which is reshuffled every time SHUFFLE is chosen. The
     * service's playlist gets the mode too, but is shuffled only when there is no local playlist
     * or isSameAs reports the two differ. The choice is then stored, the indicator redrawn and the
     * message toasted when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean servicePlaylistHasNewTracks = playlist == null ||
                        !servicePlaylist.isSameAs(playlist);
                if (servicePlaylistHasNewTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getShuffleMode reads it back with valueOf,
                // so renaming a constant makes an old stored value throw IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF tints the plain repeat icon secondary; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted primary. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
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

    /**
     * The service receives the mode through its setter and the local playlist through its field;
     * the choice is then stored under REPEAT_MODE as the enum name, read back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text, and each call
     * replaces its text and shows it again.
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

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * True only for a non-null url that differs from lastBadHtmlUrl.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Records the pending action and track, then takes one of three paths: a rationale dialog
     * whose OK requests the permission, a direct permission request, or, when storage access is
     * already granted, the sound action at once followed by clearing the pending state. The
     * request code doubles as the action: 1 ringtone, 2 notification, 3 alarm, the same mapping
     * onRequestPermissionsResult uses.
     */
    private void ensureStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the pending field, set above to the same code,
                                // so onRequestPermissionsResult receives it.
                                ActivityCompat.requestPermissions(Audio624188.this,
                                        new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, clears the pending action,
                                // so a later permission result does nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(permissionRequestMessage, onClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Any code other than 1, 2 or 3 sets nothing but still clears the pending state.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending action and asks the user to allow system-settings writes. OK opens the
     * system screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings again and continues with ensureStoragePermission using the stored action
     * and track.
     */
    private void ensureWriteSettingsPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.garlabex.alrimapourmonex"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(permissionRequestMessage, onClickListener, onCancelListener);
    }

    /**
     * The view is looked up once and cached; the text is dropped silently if the layout has no
     * total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected final void applyToolbarColors(int statusBarColor, int toolbarColor) {
        // -1 means no status-bar color was given, and the control bar then keeps its background;
        // the toolbar color still goes to applyThemeColors.
        if (statusBarColor != -1) {
            controlsColor = statusBarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * With -1, primaryColor is taken from the toolbar theme's primary text color, or kept as it
     * was when the theme attribute is missing; any other value is used directly. secondaryColor
     * starts as primaryColor and is replaced by the theme's secondary text color, computed with
     * primaryColor passed in. Play, pause, prev, next, title and times are tinted primary, and the
     * two indicators secondary.
     */
    private void applyThemeColors(int background) {
        if (background == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
            }

        } else {
            primaryColor = background;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createTheme(this, toolbarThemeId), primaryColor);
        }

        // Update colored controls
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists for system-settings writes, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, a non-live source, and for the ringtone type a cellular radio. For example, an alarm
     * sound on a device without a phone radio goes ahead, while a ringtone there shows
     * unable_to_set_ringtone_on_wifi. Each failure shows its own long toast.
     */
    private void setAsRingtone(int index, int type) {
        if (Audio624188.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type; its outcome arrives as a broadcast
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop leaves it cached, unlike the title view and
     * seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index is set first, even when nothing plays. The item is taken from
     * the adapter, so an index past its rows, a missing adapter or a missing service plays
     * nothing. Otherwise the service gets this playlist and a play intent carrying the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio624188.this,
                    audioService.getClass());
            intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, whose title check treats a
            // null view as permission to overwrite, show the new track's text.
            trackTitleView = null;

            // Binding with the same intent connects the service if it is not bound yet; when it is
            // bound, the controls refresh right away.
            if (!serviceBound) {
                // Bind to the service
                bindingStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is stored in statusText before display, so it is saved even when the layout has no
     * title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. Every call in this class passes one of the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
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
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void loadContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "audio_event": the activity type in lower case plus a suffix.
     */
    private static String getEventTag() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio624188_activity_title);
    }

    /**
     * The group id of each entry selects the action in onContextItemSelected and the item id
     * carries the row index. The info entry (group 6) appears only when the item exists, the
     * ringtone entry also needs a cellular radio, and an invalid index or missing playlist adds
     * nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio. When the telephony service is
     * unavailable the answer is true, so the ringtone option is not hidden in that case.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Only the fully mounted, writable state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 of a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventTag();
        getString(R.string.Audio624188_activity_title);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner is attached to the content ad layout after the base ad loading.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 comes back from the write-settings screen, whose result code says nothing
        // about the grant, so the permission is checked again. Granted, the flow continues into
        // the storage check with the stored action; refused, the pending state is cleared. super
        // always runs as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index, or 0 when there is no playlist. Because prev and next only move that
                    // index while another playlist plays, play then starts the track picked with
                    // them.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio624188.this,
                            audioService.getClass());
                    intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventTag();
                    getString(R.string.Audio624188_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio624188.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio624188.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the step goes to the service; otherwise
                // only the local index moves and the rows are redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Audio624188.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio624188.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is passed so the playlist knows the step came from the user.
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so pressing the button turns
                // shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                String message;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * getItemId carries the playlist index, and -1 goes straight to super. Groups 1–3, 4 and 6
     * match populateContextMenu. The others are: 11 download then play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind and reset the cached size, 19 delete
     * the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            // Group ids are the ones the context menus were built with
            switch (item.getGroupId()) {
                // Groups 1 to 3 check system-settings write access first and then storage access;
                // each group reports handled even when its allowed flag is off, so super is not
                // consulted.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettingsPermission(1,
                                    index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettingsPermission(2,
                                    index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettingsPermission(3,
                                    index);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // The item is kept in pendingItem and dialog 3 is opened; onPrepareDialog
                    // starts the fetch for it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                // When describeTrack yields nothing, the share names the station
                                // from stationNameId instead.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            StationNames.getName(this, stationNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are queued; anything else is reported
                        // handled without a message.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.source.isLive()) {
                            int requestCode = NotificationIds.nextId();
                            String uri = audioItem.uri;
                            Playlist servicePlaylist = playlist;
                            String title = audioItem.title;
                            // The intent names AudioService by class, so it can be built even
                            // while audioService is null. It carries the track index, player type
                            // 0, the playlist id when known, the manager's action prefix and the
                            // title when non-empty.
                            intent = new Intent("com.garlabex.alrimapourmonex.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", index);
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio624188_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.TITLE",
                                        title);
                            }

                            // The load intent lets whoever fires the play intent ask the manager
                            // to reload this playlist file.
                            Intent loadIntent = Audio624188_PlaylistManager.createLoadIntent(this,
                                    "Audio624188_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.nextId(). With flags 0, an existing PendingIntent with
                            // an equal intent and the same code would be returned with its old
                            // extras in place of this one.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    NotificationIds.nextId(), loadIntent, 0);
                            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            // The play intent is wrapped with the request code drawn above, and
                            // the cache service fires it once the download completes.
                            PendingIntent autoplayIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent sends the uri, the autoplay flag and the wrapped
                                // play intent to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri,
                                            false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI", uri);
                                    intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getEventTag();
                                getString(R.string.Audio624188_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.source.isLive()) {
                            // A download without autoplay: an intent with AUTOPLAY false when the
                            // cache service is unbound, otherwise a direct call.
                            if (cacheService == null) {
                                intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventTag();
                    getString(R.string.Audio624188_activity_title);
                    handled = true;
                    break;
                case 16:
                    // Pause and stop are sent only when the service holds this playlist and the
                    // row's item can play; autoplay is switched off first.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.canPlay(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, Audio624188.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.canPlay(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, Audio624188.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // For the service's current track, playback is rewound to 0 as well. In
                        // both branches a bound cache service has the item's cached size set to 0,
                        // and the rows are redrawn only when something changed.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.canPlay(index);

                        boolean changedCacheState = false;
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            changedCacheState = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            changedCacheState = true;
                        }
                        if (changedCacheState) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when present,
                            // otherwise through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.garlabex.alrimapourmonex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlabex.alrimapourmonex.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the request is reported
                    // handled and nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // An item id of -1 skips the switch and is left to super.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched here because onStart registers the receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio624188_activity_title);

        // The control bar is inflated from its ViewStub. An inflated id of NO_ID lets the inflated
        // view keep the id from its own layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play, pause, prev, next, shuffle and repeat buttons all route to onClick; play and
        // pause are cached in their fields.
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
        View imageButton = findViewById(R.id.prev);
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
        // The recycler view is used without a null check here and in several handlers, so the
        // layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        autoPlayPending = false;

        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // The bundle keys must match those written in onSaveInstanceState. A non-null
        // "GettingTrackInfo" item means a fetch was running when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested by the launching intent.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        // There are three start paths. With the manager idle and no expansion needed, the list
        // is built from resources right here. With the manager idle and expansion needed, it is
        // loaded asynchronously. With the manager loading or expanding, the expansion flag is recomputed only on
        // a fresh start, since a restore keeps the saved flag.
        if (!Audio624188_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624188_track_types,
                    R.array.Audio624188_track_files);
            if (!playlistExpandable) {
                // A playlist built straight from resource arrays uses the same key, AUTOMATIC
                // type, stored modes and class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio624188/playlist_1072018_612866_624188";
                Playlist.PlaylistExpander playlistExpander = expander.withResources(this,
                        R.array.Audio624188_track_files,
                        R.array.Audio624188_track_titles,
                        R.array.Audio624188_track_descriptions, R.array.Audio624188_track_types);
                playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;

                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            } else {
                needRefresh = true;
                // With no info dialog shown or being fetched the load allows a saved file up to
                // one day old (86,400,000 ms); otherwise 0 is passed.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio624188_track_types,
                        R.array.Audio624188_track_files);
            }
            // If the manager is expanding right now, the spinner is requested so the refresh
            // action shows the ongoing work.
            if (Audio624188_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info, and both its OK button and cancel clear showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch and removes
        // the dialog, so the next showDialog(3) builds it anew.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar when shareVisible, otherwise removed.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefresh; a spinner requested earlier is started
        // once the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped before super, so late callbacks
        // find nothing to update, and the blinker is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // The service's now-playing text is used whenever the service has a track, even
                // when it plays another playlist; the no_track text is skipped. A station adds its
                // uri. Without a service track the local current item is described, and if all
                // that gives nothing the station name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStation()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventTag();
                getString(R.string.Audio624188_activity_title);
                handled = true;
                break;
            // The shuffle menu entries leave handled false, so super also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; without one super receives
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio624188.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here means it is stored whenever the activity leaves the
        // foreground.
        saveListPosition();


        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View heading;
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            view = trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                String title = trackInfoTitle;
                // A null or empty title shows the track_has_no_title text.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                view.setText(title);
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, status and description sections follow one rule: heading,
            // divider line and text are all visible with non-empty text and all gone otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                return;
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its new text;
                        // scrolling earlier would have no content height to move through.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3 every preparation starts a new fetch. A live stream is fetched as HTML
            // unless its url equals lastBadHtmlUrl, in which case an unknown status is shown.
            // Assets are opened from the playlist folder. Everything else is read as a stream.
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (differsFromLastBadHtml(pendingItem.uri)) {
                        AudioItem item = pendingItem;
                        pendingItem = item;
                        Audio624188TrackInfoLoadListener callback = new Audio624188TrackInfoLoadListener(this, item);
                        // Live streams are read as HTML; the listener holds this activity and the
                        // item so results can reach the dialog.
                        trackInfoTask = new HtmlInfoTask(callback);
                        ((HtmlInfoTask) trackInfoTask).execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamStatus.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    pendingItem = item;
                    Audio624188TrackInfoReadyListener callback = new Audio624188TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String path = item.uri;
                            // The asset path takes the playlist folder, if any. "a.mp3" with folder
                            // "f" opens "f/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and an
                            // empty-info runnable is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio624188EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new StreamInfoTask(callback);
                        ((StreamInfoTask) trackInfoTask).execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 prepared with no pending item posts an error runnable instead of
                // fetching.
                handler.post(new Audio624188TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus have the entry matching the current mode checked; an
        // unknown repeat mode checks off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int selectedShuffleModeItemId = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(selectedShuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int selectedRepeatModeItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedRepeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedRepeatModeItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(selectedRepeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: ads are refreshed, then the manager's stored status
        // decides. EXPANDED expands again, SAVED reloads with a one-day limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio624188_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised while a configuration change retains state; onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's live scroll view only while it shows;
        // otherwise no offset is saved and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0. bindingStarted is set before binding,
        // so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.garlabex.alrimapourmonex.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.alrimapourmonex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed at the end so they reflect any service that is already bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop only if it is expandable and the manager is not saving or expanding.
        if (playlistExpandable && !Audio624188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // The cache pass is cancelled with interruption; its loop also stops at the next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding is unbound here once it was asked for, connected or not.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped so the next refresh looks them up again, and any
        // refresh spinner is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffle and repeat modes live in this fixed preferences file; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garlabex.alrimapourmonex.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode fallback;
        // The stored value defaults to OFF, so the fallback chain of playlist, then service, then
        // OFF runs only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                fallback = playlist.repeatMode;
            } else if (audioService != null) {
                fallback = audioService.getRepeatMode();
            } else {
                fallback = Playlist.RepeatMode.OFF;
            }
            repeatMode = fallback;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode fallback;
        // As with repeat, the stored value defaults to SEQUENTIAL, so the fallback runs only when
        // no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                fallback = playlist.shuffleMode;
            } else if (audioService != null) {
                fallback = audioService.getShuffleMode();
            } else {
                fallback = Playlist.ShuffleMode.SEQUENTIAL;
            }
            shuffleMode = fallback;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences settings = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return settings != null ?
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences settings = getPrefs();
        return settings != null ?
                Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private void expandPlaylist() {
        // Sent through the application context, so the request does not depend on this activity.
        Intent intent = new Intent("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio624188_PlaylistManager.class);

        // A bare playlist with the same key, type, modes and id as onCreate, but no resource
        // arrays, is staged for the manager. The intent passes the four resource array ids and the
        // file name, and asks for a save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio624188/playlist_1072018_612866_624188";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio624188_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624188_track_files);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624188_track_titles);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624188_track_descriptions);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624188_track_types);
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME",
                "Audio624188_playlist.json");
        intent.putExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();

    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending autoplay is performed only when the service is stopped,
     * or is paused on a different playlist. In every other case the request is discarded.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio624188));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autoplay needs the service; while it is null the request is kept, and onServiceConnected
        // performs it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        // A missing stored index scrolls to row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), when no row is fully visible, is stored as 0. The playlist's
            // playback state name and current index are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Hands newPlaylist to the service. If the service holds a different playlist that is not the
     * same as newPlaylist, nothing changes. For the same playlist, the service's current index is
     * kept when newPlaylist has the service's current item at that index; otherwise the item is
     * searched by value, then by uri. For example, service index 5 with its item now at 7 in
     * newPlaylist sets index 7. The service's playback state is copied in either case.
     */
    private void syncWithCurrentPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the service's
     * playback, off the main thread, and redraws the list when anything changed. The activity
     * field must be set before execute, because doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio624188 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepOnDisk = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the item each
                    // row is compared against.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // With caching disabled fileExists is always false, so every
                                    // pinned item is unpinned and every downloaded item drops back
                                    // to NONE.
                                    boolean fileExists = keepOnDisk &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.path))
                                                    .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepOnDisk &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(
                                                    cacheItem.path))
                                                    .exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded here only when auto-download is on
                                // and the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service's own state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a pinned item with its file, or
                    // an item neither pinned nor downloaded, is skipped with no change recorded.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = keepOnDisk &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.path))
                                                    .exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepOnDisk &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(
                                                    cacheItem.path))
                                                    .exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the pass was not cancelled and reported a change.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback does not touch these controls.
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (isCurrentPlaylist == false) {
                return;
            }
            if ("com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.STATE");
                intent.getIntExtra("com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button and a zeroed, steady time before
                        // playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing does a full refresh, which also restarts the once-a-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.garlabex.alrimapourmonex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.garlabex.alrimapourmonex.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives after the service has
                // stopped becomes blank, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Don't show stale text after service is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garlabex.alrimapourmonex.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE");
                // A service error message takes the title's place.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garlabex.alrimapourmonex.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service follows this playlist is decided before the playlist is
                // replaced: true when the service has none or holds the same playlist as the old
                // one.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist hands over the playlist the manager staged. A null result leaves
                // the current playlist and the UI untouched.
                Playlist loadedPlaylist = Audio624188_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, is synced with the service,
                    // shown, and saved again. A service that followed the old playlist receives
                    // it, and the controls refresh, blinking if the service is paused.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // An expanded playlist follows the same path as a loaded one without the save,
                // since the expand request already asked for a save. The spinner stops even when
                // no playlist was staged.
                Playlist expandedPlaylist = Audio624188_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.garlabex.alrimapourmonex.Audio624188.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
