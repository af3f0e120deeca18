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
 * The activity is its own click listener for the control buttons, and also the context-menu and
 * row-click listener that is handed to the PlaylistAdapter built in setupTrackList.
 */
public class Audio624184 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistContextMenuListener,
        PlaylistAdapter.PlaylistItemClickListener
{
    /**
     * Receives playback events from the audio service through the LocalBroadcastManager. onStart
     * registers it for five actions and onStop unregisters it, so it runs on the main thread and
     * can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Every event is dropped unless the service currently holds this activity's playlist,
            // so playback of a different playlist never moves these controls.
            if ( !isPlayingCurrentPlaylist() )
                return;

            if ( "com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "com.garlabex.alrimapourmonex.extra.STATE" );
                intent.getIntExtra( "com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0 );

                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing extra or an unknown name throws here instead of falling through to
                // default.
                switch ( AudioService.PlaybackState.valueOf( state ) )
                {
                    // While the service prepares a track, the pause button is shown, blinking
                    // stops, and the seek bar and time go back to zero, so the old track's
                    // position is not left on screen.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitleText( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        showCurrentTime();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if ( seekBar == null )
                            seekBar = findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        showCurrentTime();
                        // A title that already shows the "no track" text is left alone; any other
                        // title is blanked once playback stops.
                        if ( statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                            ; // do nothing
                        else
                            setTrackTitleText( "" );
                        break;

                    case Playing:
                        // updatePlaybackControls reloads the duration, position and title from the
                        // service and restarts the once-a-second progress updater.
                        updatePlaybackControls();
                        updatePlayPauseButtons( true );
                        showCurrentTime();
                        break;

                    case Paused:
                        // While paused, the blink timer makes the current time flash;
                        // showCurrentTime stops it again when a Preparing, Stopped or Playing
                        // event arrives.
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null )
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate and is not null-checked here. Every row is
                // redrawn so that per-row play state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();  // need to update UI
            }
            else if ( "com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The position extra defaults to 0 and uses the same units as the seek bar's
                // maximum (taken from getDuration) and as TimeFormat.format.
                if ( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.garlabex.alrimapourmonex.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormat.format( seekPosition ) );
                }

            }
            else if ( "com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.garlabex.alrimapourmonex.extra.NOW_PLAYING_TEXT" );
                // An empty or missing text becomes the "no track" string. Otherwise, when the
                // service has stopped and the title shows something other than "no track", the
                // title is blanked, which matches the Stopped branch above.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.no_track );
                else if ( audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals( getString( R.string.no_track ) ) )
                    nowPlayingText = "";

                setTrackTitleText( nowPlayingText );

            }
            else if ( "com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // nothing to do
            }
            else if ( "com.garlabex.alrimapourmonex.broadcast.ERROR".equals( action ) )
            {
                // Errors are shown in the title line in place of the track name; an error with no
                // message changes nothing.
                String message = intent.getStringExtra( "com.garlabex.alrimapourmonex.extra.ERROR_MESSAGE" );
                if ( message != null )
                    setTrackTitleText( message );

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET".equals( action ) )
                "com.garlabex.alrimapourmonex.SetRingtoneService.ERROR".equals( action );
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the on-screen playlist is replaced, because it compares the
                // service's playlist with the old one: it is true when the service has no playlist
                // or holds the playlist being replaced.
                boolean needService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
                // The modes are read before the swap so the new playlist takes the user's current
                // repeat and shuffle settings, not the ones stored with the loaded data.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio624184_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state onto the new playlist
                    // and hands it to the service, so playback continues on the new object.
                    syncServicePlaylist( playlist );

                    setupTrackList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Only the LOADED path writes the playlist back here. The EXPANDED path does
                    // not, because expandPlaylist asks the manager to save after expanding.
                    savePlaylistToFile();

                    // Hands the playlist to the service again when it had none or held the
                    // replaced one. This also covers the case where syncServicePlaylist returned
                    // early without setting it.
                    if ( needService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();
                    // The new playlist may already be paused in the service, so the time blink is
                    // restarted in that case just as onServiceConnected does.
                    if ( audioService == null || !isPlayingCurrentPlaylist() )
                        ; //
                    else if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        if ( blinkTimer != null )
                            blinkTimer.start();
                }
            }
            else if ( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved playlist (for instance, none is stored or it is older than the
                // requested maximum age), so the track list is rebuilt from the resource arrays.
                expandPlaylist();

            }
            else if ( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same adoption steps as the LOADED branch, but without saving or refreshing the
                // playback controls, since the manager was told to save after expanding.
                boolean needService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio624184_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupTrackList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( needService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist, so a failed or
                // empty expansion cannot leave it spinning.
                stopRefreshProgress();
            }
            else if ( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // playlist was saved, nothing to do
            }
            else if ( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra carries a PlaylistStatus name. Only ERROR_EXPANDING needs
                // handling, because only expansion starts the spinner; other errors leave the
                // screen as it is.
                String status = intent.getStringExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // used with AsyncTask to sync up DB with actual cache files
    final class CacheSyncTask extends AsyncTask< Object, Object, Object >
    {
        /**
         * doInBackground reads this activity's playlist and services, so this field must be set
         * before execute is called.
         */
        Audio624184 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task returns false.
            if ( activity.playlist == null || activity.cacheService == null )
            {
                // nothing to sync
            }

            else
            {
                // Both settings are read once per run, so a change made while the loop runs
                // applies only on the next run.
                boolean keepCacheFiles = CacheSettings.isCacheEnabled();
                boolean automaticDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, the loop also sets playing, streaming, paused and stopped states
                // against the current track. Without one, only the file checks below are made.
                if ( activity.audioService != null )
                {
                    // When the service holds a different playlist, an empty placeholder item
                    // stands in for the current track, so no row is treated as the one being
                    // played.
                    boolean mediaLoaded = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem mediaItem = mediaLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop early; onPostExecute then discards the partial result.
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String key = item.uri;
                            boolean isMediaItem = item.isSameAs( mediaItem );
                            if ( activity.cacheService.hasItem( key ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( key );
                                // A pinned record keeps its pin only if all of these hold: caching
                                // is enabled, a non-empty path is recorded, and the file exists at
                                // getItemPath. Otherwise the flag is cleared.
                                if ( cacheItem.pinned )
                                {
                                    boolean hasFile;
                                    if ( keepCacheFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File( activity.cacheService.getItemPath( cacheItem.path ) ).exists() )
                                        hasFile = true;
                                    else
                                        hasFile = false;

                                    if ( !hasFile )
                                    {
                                        // File was deleted
                                        activity.cacheService.setItemFlag( key, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean hasFile;
                                    if ( keepCacheFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File( activity.cacheService.getItemPath( cacheItem.path ) ).exists() )
                                        hasFile = true;
                                    else
                                        hasFile = false;

                                    if ( hasFile )
                                        activity.cacheService.setItemFlag( key, true );
                                    else
                                        activity.cacheService.setItemState( key, CacheItem.CacheState.NONE );

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Unless a queued item is waiting for automatic download, a record
                                // marked PLAYING or STREAMING that is not the service's current
                                // track is set to STOPPED. Example: track 3 is still marked
                                // PLAYING after the service moved on to track 4, so track 3
                                // becomes STOPPED.
                                if ( !automaticDownload || state != CacheItem.CacheState.QUEUED )
                                {
                                    if ( ( state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING ) )
                                    {
                                        if ( !mediaLoaded || !isMediaItem )
                                        {
                                            activity.cacheService.setItemState( key, CacheItem.CacheState.STOPPED );
                                            changed = true;
                                        }
                                    }
                                }

                                else        // state == CacheItem.CacheState.QUEUED && automaticDownload
                                {
                                    // Queued items are downloaded only when automatic download is
                                    // on, the item reports it is downloadable, and its source is
                                    // not live.
                                    if ( !item.isDownloadable() || item.source.isLive() )
                                    {
                                        // can't download items the audio service can't read, or live streams
                                    }
                                    else
                                    {
                                        activity.cacheService.download( item.uri );
                                    }
                                }

                            }

                            // This runs whether or not the cache has a record for the key, so the
                            // current track's state is written even before it is cached: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if ( mediaLoaded && isMediaItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        activity.cacheService.setItemState( key, CacheItem.CacheState.STREAMING );
                                    else
                                        activity.cacheService.setItemState( key, CacheItem.CacheState.PLAYING );
                                    changed = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setItemState( key, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // The same pinned and downloaded file checks as above, with no play-state
                    // updates, because there is no service to compare against.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String key = item.uri;
                            if ( activity.cacheService.hasItem( key ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( key );
                                if ( cacheItem.pinned )
                                {
                                    boolean hasFile;
                                    if ( keepCacheFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File( activity.cacheService.getItemPath( cacheItem.path ) ).exists() )
                                        hasFile = true;
                                    else
                                        hasFile = false;

                                    if ( !hasFile )
                                    {
                                        // File was deleted
                                        activity.cacheService.setItemFlag( key, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean hasFile;
                                    if ( keepCacheFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File( activity.cacheService.getItemPath( cacheItem.path ) ).exists() )
                                        hasFile = true;
                                    else
                                        hasFile = false;

                                    if ( hasFile )
                                        activity.cacheService.setItemFlag( key, true );
                                    else
                                        activity.cacheService.setItemState( key, CacheItem.CacheState.NONE );

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed as an Object; onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object changed )
        {
            // A cancelled task must not touch the list, which may already belong to a stopped
            // activity.
            if ( isCancelled() )
                return;

            // The cast holds because doInBackground returns a Boolean on every path.
            if ( ( (Boolean) changed ) == true &&
                    activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called by the adapter for a long-pressed row. The group id picks the action and the item id
     * carries the row index, and onContextItemSelected decodes both in that way.
     */
    @Override
    public final void populateContextMenu( ContextMenu menu, int index )
    {
        // An out-of-range index or a missing playlist leaves the menu empty, with no header.
        if ( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem item = playlist.getItem( index );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Each option is added only when its flag field is true. The ringtone option also
            // needs a telephony device.
            if ( ringtoneEnabled && isCellularPhone() )
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            if ( notificationEnabled )
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmEnabled )
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            if ( shareEnabled )
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The base activity reads its list of activity class names from this string array
        // resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    // Determine if device has a telephone
    private boolean isCellularPhone()
    {
        // A missing TelephonyManager is treated as a phone, so only a device that reports
        // PHONE_TYPE_NONE is ruled out.
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Analytics

    @Override
    protected final String getActivityType()
    {
        // Type name handed to the base activity.
        return "Audio";
    }

    @Override
    public final void onItemClick( int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( index < 0 )
            return;

        playTrack( index);

        getAnalyticsEventName();
        getString( R.string.Audio624184_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the screen title.
     *
     * @return screen title
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio624184_activity_title);
    }

    /**
     * Get whether ads are allowed in this activity.
     *
     * @return true if ads should be shown
     */
    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared helper, with the key "none", whether ads may appear here.
        return activityHelper.isAllowed( this, "none" );
    }

    @Override
    protected final void loadContentView()
    {
        // The layout holds the music-controls stub, the recycler list and the ad container that
        // onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        // The banner goes into contentAdLayout after the base class has done its own ad setup.
        AdManager.showBanner( this, findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Static, so its value is shared by every instance of this activity.
     */
    private static boolean autoPlayOnStart = true;

    /**
     * Mirror of the text last put in the title view. Other methods compare it with the "no track"
     * string to decide whether to overwrite it, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * -1 until onCreate fills in the default station id. The share actions use it for their
     * fallback text.
     */
    private int stationIndex = -1;

    /**
     * Set when the cache service connects; while it is null, cache actions are sent as
     * start-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use is null-checked because events
     * can arrive before the connection.
     */
    private AudioService audioService;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On connect: stores the service, refreshes the controls, reconciles the service's playlist
     * with the on-screen one, and carries out any auto-play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The binder is expected to be this app's ServiceBinder. get() can return null, and
            // the checks that follow handle that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();

            // The time blink restarts only if the service is paused on this activity's playlist.
            if ( audioService == null || !isPlayingCurrentPlaylist() )
                ; //
            else if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                if ( blinkTimer != null )
                    blinkTimer.start();

            // handle case where service was killed by Android, and activity kept app data
            if ( playlist == null || audioService == null )
                ; //
            else
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks, for example one restarted by the system, gets the
                // on-screen playlist without starting playback.
                if ( audioPlaylist == null || audioPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else if ( playlist.isSamePlaylist( audioPlaylist ) )
                {
                    // restore on-screen playlist so changes can be saved
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    // update adapter in case track has been downloaded
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist( audioPlaylist );
                }

                // A track index from the launch intent takes precedence over pendingAutoPlay, and
                // both are cleared so auto-play happens once.
                if ( autoPlayTrackIndex >= 0 )
                {
                    playTrack( autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay == true )
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are refreshed here because getRepeatMode and getShuffleMode can fall back
            // to the service's modes.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service so that cache actions can call it directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is named first, then the entries from this activity's own
            // cache file are merged into it.
            cacheService.setCurrentFile( Audio624184_CACHE_FILENAME );
            cacheService.loadAndMerge( "Audio624184_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // Any queued action is dropped together with the service it would have run on.
            pendingAction = null;
        }
    };

    private AsyncAction pendingAction;

    /**
     * Each tick shows or hides the current time and then flips timeVisible, so ticks alternate.
     * Example: timeVisible is false, so the view becomes INVISIBLE and the next tick makes it
     * VISIBLE again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
                timeVisible = !timeVisible;
            }
        }
    } );

    /**
     * The on-screen playlist. After onServiceConnected or syncServicePlaylist it may be the same
     * object the service plays from.
     */
    private Playlist playlist;

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * True when the tracks are built through the playlist manager. It decides whether the refresh
     * action exists, whether onStop saves, and whether onRestart reloads, and it is saved with the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Tint for active controls; applyThemeColors sets it before the controls are coloured.
     */
    private int accentColor = -0x20000001;

    /**
     * Set when the activity is being kept across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Volatile because it can be read and written on different threads. A live stream whose URL
     * equals this value is shown without fetching its page.
     */
    volatile String lastBadHtmlUrl;

    /**
     * Background colour of the music-controls bar, set from the toolbar's primary colour.
     */
    private int backgroundColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private boolean cacheBound;

    /**
     * Tint for shuffle and repeat when they are off; derived from accentColor in applyThemeColors.
     */
    private int inactiveColor = -0x20000001;

    /**
     * Permission step in progress (1 ringtone, 2 notification, 3 alarm), or -1 for none. It is
     * always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;

    /**
     * Row index the pending permission step applies to, or -1 for none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True from onServiceConnected until disconnect or onStop.
     */
    private boolean serviceBound = false;

    /**
     * True from bindService until onStop. Together with serviceBound it stops onStart from binding
     * twice.
     */
    private boolean serviceBinding = false;

    /**
     * Set in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    // Broadcast receivers

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Null until the menu is created, or when the refresh item was removed; startRefreshProgress
     * then records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;

    /**
     * When true, share appears as an always-visible action; otherwise the share item is removed
     * from the menu.
     */
    private boolean shareActionVisible = false;

    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it. It is kept across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Built on the thread that creates the activity, so posted runnables run on the UI thread even
     * when the posting callback came from a background task.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int startRotation = -1;

    // if -1 don't auto-play
    // else 0, 1, ...
    private int autoPlayTrackIndex = -1;

    // force playlist first track to auto-play when view loads if set
    private boolean pendingAutoPlay;

    /**
     * Contains the scroll position of the contents of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * This and the following trackInfo strings hold the text shown by the track-info dialog.
     * showTrackInfo fills them, onPrepareDialog reads them, and they are saved and restored across
     * recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose information is being fetched. onPrepareDialog starts the fetch for it, and it is
     * saved so an interrupted fetch can be reopened after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Fetch in progress for the track-info dialog; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Memorizes whether the activity is showing track info.
     */
    boolean showingTrackInfo;

    /**
     * Preferences come first. loadRepeatMode returns null only when no preferences object is
     * available, and only then do the playlist, the service and finally OFF apply. Example:
     * nothing saved yet gives OFF from the preference default, even if the playlist holds
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatMode();
        if ( result == null && playlist != null )
            result = playlist.repeatMode;
        else if ( result == null && audioService != null )
            result = audioService.getRepeatMode();
        else if ( result == null )
            result = Playlist.RepeatMode.OFF;
        return result;
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Same order of sources as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleMode();
        if ( result == null && playlist != null )
            result = playlist.shuffleMode;
        else if ( result == null && audioService != null )
            result = audioService.getShuffleMode();
        else if ( result == null )
            result = Playlist.ShuffleMode.SEQUENTIAL;
        return result;
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named preferences file for the repeat and shuffle modes, separate from getPreferences,
        // which holds the list position.
        return getSharedPreferences( Audio624184_PREFERENCES_FILENAME, MODE_PRIVATE );
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws if the stored string is not the name of a constant.
        return prefs != null ?
                Playlist.RepeatMode.valueOf( prefs.getString( kRepeatModePreference, Playlist.RepeatMode.OFF.name() ) ) :
                null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf( prefs.getString( kShuffleModePreference, Playlist.ShuffleMode.SEQUENTIAL.name() ) ) :
                null;
    }

    /**
     * Refreshes the seek bar and current time, then posts itself again after 1000 ms while the
     * service is playing. The chain ends when playback stops or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null && seekBar != null )
            {
                int seekPosition = audioService.getPosition();

                // A position of -1 means unknown: the time shows "0:00" and the SeekBar clamps the
                // -1 to its minimum.
                if ( seekPosition != -1 )
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormat.format( seekPosition ) );
                }
                else
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private static boolean isExternalStorageMounted()
    {
        // Writable external storage counts as available only when the state is MEDIA_MOUNTED;
        // read-only or missing storage fails this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( state );
    }

    /**
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringToneType )
    {
        int stringResId;
        switch ( ringToneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringToneType );
        }

        return getString( stringResId );
    }

    /**
     * Checks the preconditions in order (external storage, playlist, valid item, not a live
     * stream, telephony for ringtones), shows a toast and returns at the first one that fails,
     * otherwise hands the item to SetRingtoneService.
     */
    private void startSetRingtone( int trackIndex, int ringtoneType )
    {
        if ( !isExternalStorageMounted() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist == null )
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
        if ( item == null )
        {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( item.source.isLive() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds go ahead on devices
        // without telephony.
        if ( !isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
        {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_ITEM", item );
        // The playlist folder goes along with the item so the service can find the file relative
        // to it.
        intent.putExtra( "com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
        startService( intent );
    }

    private void savePlaylistToFile()
    {
        // The manager takes the playlist from its static current-playlist slot, so
        // setCurrentPlaylist must run before startService sends the SAVE request.
        Intent intent = new Intent( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.action.SAVE",
                null, this, Audio624184_PlaylistManager.class );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", Audio624184_PLAYLIST_FILENAME );
        Audio624184_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    private void startRefreshProgress()
    {
        if ( refreshMenuItem != null )
        {
            // Replaces the refresh icon with the progress layout for as long as work is running.
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            startProgressWhenReady = false;
        }
        else
        {
            // menu not created yet, start once it is
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        // Clears the action view so the normal refresh icon comes back, and drops any deferred
        // start.
        if ( refreshMenuItem != null )
            MenuItemCompat.setActionView( refreshMenuItem, null );
        startProgressWhenReady = false;
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private SeekBar seekBar;

    /**
     * Looks the view up the first time it is needed and does nothing if the layout has no such
     * view.
     */
    private void setCurrentTimeText( String currentTime )
    {
        if ( currentTimeView == null )
            currentTimeView = findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText( currentTime );
    }

    private void setTotalTimeText( String totalTime )
    {
        if ( totalTimeView == null )
            totalTimeView = findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText( totalTime );
    }

    /**
     * Stops the blinking and forces the time visible. This happens only once currentTimeView has
     * been looked up; before that nothing changes.
     */
    private void showCurrentTime()
    {
        if ( blinkTimer != null )
        {
            if ( currentTimeView != null )
            {
                blinkTimer.stop();

                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * The pause button appears only when isPlaying is true and the service holds this playlist; in
     * every other case the play button appears. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean displayPlayButton;

        if ( !isPlaying || !isPlayingCurrentPlaylist() )
            displayPlayButton = true;
        else
            displayPlayButton = false;

        if ( playButton == null )
            playButton = findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( displayPlayButton )
                playButton.setVisibility( View.VISIBLE );
            else
                playButton.setVisibility( View.GONE );
        }

        if ( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( displayPlayButton )
                pauseButton.setVisibility( View.GONE );
            else
                pauseButton.setVisibility( View.VISIBLE );
        }
    }

    private boolean timeVisible = false;

    /**
     * statusText is updated even when the view is missing, so saved state and the later "no track"
     * checks match what would be shown.
     */
    private void setTrackTitleText( String title )
    {
        statusText = title;
        if ( titleView == null )
            titleView = findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setText( title );
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. Example: title "Song", no
     * album, artist "A", year "1999" gives "Song (A, 1999)". A station appends its URI after a
     * space, and an item without a title uses its URI. The result is always passed through the
     * listening_to format string, even when the text is empty.
     */
    private String getNowPlayingText( AudioItem audioItem )
    {
        String text = "";

        if ( audioItem != null )
        {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 )
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear )
                {
                    String trackInfo = title + " (";

                    if ( hasAlbum )
                    {
                        trackInfo += album;
                        if ( hasArtist )
                            trackInfo += ", " + artist;
                        if ( hasYear )
                            trackInfo += ", " + year;
                    }
                    else if ( hasArtist )
                    {
                        trackInfo += artist;
                        if ( hasYear )
                            trackInfo += ", " + year;
                    }
                    else if ( hasYear )
                    {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                    title = trackInfo;
                }

                if ( audioItem.isStation() )
                {
                    text = title;
                    if ( text.length() > 0 )
                        text += " ";
                    text += audioItem.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = audioItem.uri;
                if ( url != null && url.length() > 0 )
                    text = audioItem.uri;
            }
        }

        return getString( R.string.listening_to, text );
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * PlaylistManagerReceiver handles the reply, whether the playlist was loaded or not.
     */
    private void loadPlaylistWithMaxAge( long maxAge )
    {
        Intent intent = new Intent( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.action.LOAD",
                null, this, Audio624184_PlaylistManager.class );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", Audio624184_PLAYLIST_FILENAME );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( intent );
    }

    // Bring the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService == null || newPlaylist == null )
            return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if ( audioPlaylist != null )
        {
            Playlist.checkState();
            // For the same playlist held in a different object, the service's current track is
            // found in the new playlist: first at the same index, then by item, then by URI.
            // Example: the service plays X at index 2 and the new playlist has X at index 4, so
            // index 4 becomes current.
            if ( !audioPlaylist.isIdentical( playlist ) )
            {
                if ( !audioPlaylist.isSamePlaylist( newPlaylist ) )
                    return;

                int index = audioPlaylist.getCurrentIndex();
                if ( index == -1 ||
                        !AudioItem.isSameTrack( newPlaylist.getItem( index ), audioService.getCurrentItem() ) )
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null )
                    {
                        index = newPlaylist.indexOf( audioItem );
                        if ( index == -1 )
                            index = newPlaylist.indexOfUri( audioItem.uri );
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if ( newPlaylist.isValidIndex( index ) )
                    newPlaylist.setCurrentIndex( index );
            }
            // The playback state is copied whether or not the two playlists are identical, so the
            // rows show the right play state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached also when the service had no playlist; the new one is then handed over as is.
        audioService.setPlaylist( newPlaylist );
        audioService.startIndex = 0;
    }

    /**
     * Called with fetched results, possibly from a background callback, so all UI work is posted
     * to uiHandler. It dismisses the progress dialog, fills the track-info fields and opens the
     * info dialog.
     */
    void showTrackInfo( final AudioItem audioItem, final StreamStatus streamStatus )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( uiHandler != null )
            uiHandler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( kIndicatorDialog );

                    String trackInfoShout;
                    // An empty status is recognised by comparing it with the StreamStatus.empty()
                    // reference; only the title is shown and the stream section stays hidden.
                    if ( streamStatus == null || streamStatus == StreamStatus.empty() )
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShout = "";
                    }
                    else
                    {
                        // Lines are joined with the platform line separator. A station name, when
                        // present, goes under the item title after a blank line.
                        String endline = System.getProperty( "line.separator" );

                        String stationName = streamStatus.getTitle();
                        if ( stationName.length() > 0 )
                            trackInfoTitle = audioItem.title + endline + endline + streamStatus.getTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Any non-zero online value counts as online; the listener counts and
                        // bitrate follow on separate lines.
                        trackInfoShout = getString( streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
                        trackInfoShout += endline;
                        trackInfoShout += getString( R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners );
                        trackInfoShout += endline;
                        trackInfoShout += getString( R.string.metadata_peak_listeners, streamStatus.peakListeners );
                        trackInfoShout += endline;
                        trackInfoShout += getString( R.string.metadata_max_listeners, streamStatus.maxListeners );
                        trackInfoShout += endline;
                        trackInfoShout += getString( R.string.metadata_bitrate, streamStatus.bitrate );
                    }
                    trackInfoShoutcast = trackInfoShout;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly fetched dialog starts scrolled to the top; only a restored one keeps
                    // its saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( kTrackInfoDialog );

                    differsFromLastBadHtml( audioItem.uri );
                }
            } );
    }

    private void restoreListPosition()
    {
        // Uses the activity's own preferences file, where saveListPosition writes, and scrolls to
        // row 0 if nothing was saved.
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            int index = prefs.getInt( kListIndex, 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }
    }

    // Store first visible item in RecyclerView
    private void saveListPosition()
    {
        // Records the first fully visible row, together with the playlist's playback state and
        // current index. commit writes synchronously, so the values are on disk before the
        // activity goes further into pause.
        if ( layoutManager != null )
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs, for example, when no row fits completely on screen; row 0 is
            // stored then.
            if ( index == RecyclerView.NO_POSITION )
                index = 0; // default to first

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( kListIndex, index );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds that same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean differsFromLastBadHtml( String url )
    {
        // True for a non-null URL that differs from lastBadHtmlUrl.
        return url != null &&
                !url.equals( lastBadHtmlUrl );
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise the last stored value is not written. The pending item is saved so its fetch can
     * be reopened after recreation.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingTrackInfoItem != null )
            outState.putParcelable( kGettingTrackInfo, pendingTrackInfoItem );
        outState.putString( kLastBad7Html, lastBadHtmlUrl );

        outState.putBoolean( kShowingTrackInfo, showingTrackInfo );
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if ( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( kTrackInfoScrollY, trackInfoScrollY );
                }
            }
        }
        outState.putString( kTrackInfoTitle, trackInfoTitle );
        outState.putString( kTrackInfoAlbum, trackInfoAlbum );
        outState.putString( kTrackInfoArtist, trackInfoArtist );
        outState.putString( kTrackInfoYear, trackInfoYear );
        outState.putString( kTrackInfoShoutcast, trackInfoShoutcast );
        outState.putString( kTrackInfoDescription, trackInfoDescription );

        outState.putBoolean( kStartProgressWhenReady, startProgressWhenReady );
        outState.putBoolean( kNeedRefreshAction, needRefreshAction );
        outState.putBoolean( kPlaylistIsExpandable, playlistExpandable );

        outState.putString( kStatusText, statusText );
    }

    /**
     * All restoring is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    private static final String kRepeatModePreference = "REPEAT_MODE";

    private static final String kShuffleModePreference = "PLAYLIST_MODE";

    private static final String kListIndex = "listIndex";

    private static final String kLastBad7Html = "LastBad7Html";

    private static final String kTrackInfoTitle = "TrackInfoTitle";

    private static final String kTrackInfoScrollY = "TrackInfoScrollY";

    private static final String kTrackInfoAlbum = "TrackInfoAlbum";

    private static final String kTrackInfoArtist = "TrackInfoArtist";

    private static final String kTrackInfoYear = "TrackInfoYear";

    private static final String kTrackInfoShoutcast = "TrackInfoShoutcast";

    private static final String kTrackInfoDescription = "TrackInfoDescription";

    private static final String kGettingTrackInfo = "GettingTrackInfo";

    private static final String kShowingTrackInfo = "ShowingTrackInfo";

    private static final String kStatusText = "StatusText";

    private static final String kStartProgressWhenReady = "StartProgressWhenActionReady";

    private static final String kNeedRefreshAction = "NeedRefreshAction";

    private static final String kPlaylistIsExpandable = "PlaylistIsExpandable";

    /**
     * File the playlist manager loads from and saves to.
     */
    private static final String Audio624184_PLAYLIST_FILENAME = "Audio624184_playlist.json";

    /**
     * Shared cache file named in the cache service before this activity's cache file is merged.
     */
    private static final String Audio624184_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Name of the preferences file holding the repeat and shuffle modes.
     */
    private static final String Audio624184_PREFERENCES_FILENAME = "com.garlabex.alrimapourmonex.AudioActivity";

    // Dialogs

    private static final int kIndicatorDialog = 3;

    private static final int kTrackInfoDialog = 2;

    /**
     * A colour of -1 means the accent is taken from the toolbar theme's primary text colour; if
     * the theme attribute is missing, accentColor keeps its previous value. The inactive tint
     * comes from the theme's secondary text colour. Both are then applied to the control views
     * that exist.
     */
    private void applyThemeColors( int color )
    {
        if ( color == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                color = ThemeUtils.getPrimaryTextColor( ThemeUtils.createTheme( this, toolbarTheme ) );
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createTheme( this, toolbarTheme ), accentColor );

        ImageView imageView = findViewById( R.id.play );
        if ( imageView != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById( R.id.pause );
        if ( imageView != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        TextView textView = findViewById( R.id.track_title );
        if ( textView != null )
            textView.setTextColor( accentColor );
        textView = findViewById( R.id.time_current );
        if ( textView != null )
            textView.setTextColor( accentColor );
        imageView = findViewById( R.id.prev );
        if ( imageView != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById( R.id.next );
        if ( imageView != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById( R.id.indicator_repeat );
        if ( imageView != null )
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        textView = findViewById( R.id.time_total );
        if ( textView != null )
            textView.setTextColor( accentColor );
    }

    /**
     * A primary colour of -1 leaves the controls bar background unchanged; the accent is always
     * passed on to applyThemeColors.
     */
    @Override
    protected final void applyToolbarColors( int primaryColor, int accentColor )
    {
        if ( primaryColor != -1 )
        {
            this.backgroundColor = primaryColor;
            LinearLayout linearLayout = findViewById( R.id.music_controls );
            if ( linearLayout != null )
                linearLayout.setBackgroundColor( backgroundColor );
        }
        applyThemeColors( accentColor );
    }

    /**
     * Shuffle on changes only the tint, to the accent colour, and keeps whatever drawable is
     * showing; the other modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton imageButton = findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    imageButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
    }

    /**
     * Shuffles the on-screen playlist, and also shuffles the service's playlist when it is a
     * different object, so a shared object is not shuffled twice. The choice is saved to
     * preferences, and a toast is shown only when a message is given.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( audioPlaylist != null )
        {
            audioPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                if ( playlist == null || !audioPlaylist.isSameAs( playlist ) )
                    audioPlaylist.shuffle();
        }

        updateShuffleIcon( mode );

        // save user's preference
        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( kShuffleModePreference, mode.name() );
                editor.commit();
            }
        }

        if ( message == null || message.length() <= 0 )
            ; // do nothing
        else
            showToast( message );
    }

    /**
     * ONE_TRACK uses its own icon; ONE_TRACK and ALL_TRACKS use the accent tint and OFF uses the
     * inactive tint.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        ImageView imageView = findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Updates the service and the on-screen playlist, redraws the icon and saves the choice so
     * getRepeatMode returns it next time; a toast appears only for a non-empty message.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatIcon( mode );

        // save user's preference
        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( kRepeatModePreference, mode.name() );
                editor.commit();
            }
        }

        if ( message == null || message.length() <= 0 )
            ; // do nothing
        else
            showToast( message );
    }

    /**
     * The OK and Cancel buttons share one listener, which tells them apart by the which argument;
     * cancelling with back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Check to see if we have permission to write to the sdcard. Require user
     * permission if not.
     *
     * @param requestCode needed to continue
     */
    private void checkStoragePermission( final int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionState != PackageManager.PERMISSION_GRANTED )
        {
            // The explanation dialog is shown only when the system says a rationale is due;
            // otherwise the system prompt is raised directly.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so onRequestPermissionsResult can
                                        // pick the ringtone type.
                                        ActivityCompat.requestPermissions( Audio624184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // denied
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        // denied
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions( Audio624184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        }
        else
        {
            switch ( requestCode )
            {
                case 1:
                    startSetRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    startSetRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    startSetRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ignores null or empty messages; the one Toast is created on first use and its text is
     * replaced on each call.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Ask for permission to write to system settings.
     */
    private void requestWriteSettingsPermission( final int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package URI takes the settings screen straight to this app's
                                // entry.
                                intent.setData( Uri.parse( "package:com.garlabex.alrimapourmonex" ) );
                                startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Use to check for permission without raising the dialog
     */
    private boolean canWriteSystemSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite( this );
    }

    /**
     * Puts an empty playlist (key, modes, id) into the manager's static slot, then passes the
     * resource arrays the manager builds the tracks from, and asks it to save after expanding. The
     * spinner runs until PlaylistManagerReceiver receives EXPANDED or an expansion error.
     */
    protected void expandPlaylist()
    {
        Intent intent = new Intent( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio624184_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.key = Audio624184_PLAYLIST_SOURCE_KEY;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio624184_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624184_track_files );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624184_track_titles );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624184_track_descriptions );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624184_track_types );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.FILENAME", Audio624184_PLAYLIST_FILENAME );
        intent.putExtra( "com.garlabex.alrimapourmonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        startRefreshProgress();
    }

    /**
     * Key stored in every playlist this activity builds; it is the same in expandPlaylist and
     * onCreate.
     */
    private static final String Audio624184_PLAYLIST_SOURCE_KEY = "Audio624184/" + "playlist" + "_" + "1072018" + "_" + "612866" + "_" + "624184";

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the list keeps its
     * state. It then restores the scroll position and runs any pending auto-play, but only if the
     * service is stopped, or paused on another playlist. Example: the service is paused on this
     * same playlist, so nothing plays, and the request is cleared anyway.
     */
    private void setupTrackList()
    {
        // init and assign adapter
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio624184  ) );
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        restoreListPosition();

        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrackIndex >= 0 )
            {
                boolean playlistIsMine = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistIsMine) )
                    playTrack( autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            }

            else if ( pendingAutoPlay == true )
            {
                boolean playlistIsMine = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistIsMine) )
                    playTrack(0);

                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the write-settings screen is handled here; every result still goes on to super.
        switch ( requestCode )
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if ( canWriteSystemSettings() )
                {
                    // With write access granted, the storage permission check follows; a denial
                    // drops the pending request.
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                        checkStoragePermission( pendingRequestCode, pendingTrackIndex );
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * The result carries only the code, so the row comes from pendingTrackIndex. Both pending
     * values are cleared afterwards for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    startSetRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the audio service unless bound or binding, registers the three receivers once each,
     * then refreshes the controls, which show "no track" until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;

            Intent intent = new Intent( "com.garlabex.alrimapourmonex.audio.action.START",
                    null, this, AudioService.class );
            intent.putExtra( "com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0 );

            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.garlabex.alrimapourmonex.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
        }

        if ( playlistReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.garlabex.alrimapourmonex.Audio624184.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
        }

        updatePlaybackControls();
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. Without the service or
     * with another playlist loaded, it shows a disabled bar at "0:00" with "no track"; otherwise
     * it loads duration, position and title from the service and wires up user seeking.
     */
    private void updatePlaybackControls()
    {
        seekBar = findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService == null || !isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );

                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );

                setTrackTitleText( getString( R.string.no_track ) );

                showCurrentTime();

                // recyclerView comes from onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }

            else
            {
                seekBar.setEnabled( true );

                int seekPosition;

                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is kept when a title view is cached and it already shows a real
                    // status. playTrack clears titleView precisely so that this check lets the
                    // service's text replace it.
                    if ( titleView != null &&
                            statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) ) )
                        ; // don't overwrite existing status
                    else
                        setTrackTitleText( audioService.getNowPlayingText() );

                    seekPosition = audioService.getPosition();
                    String currentTime;
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        currentTime = TimeFormat.format( seekPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        currentTime = "0:00";
                    }
                    setCurrentTimeText( currentTime );

                    int duration = audioService.getDuration();
                    // A duration of -1 (unknown) shows "0:00".
                    String totalTime = (duration != -1) ? TimeFormat.format( duration ) : "0:00";
                    setTotalTimeText( totalTime );

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A fresh listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    // functionality changed directly by user
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean isUser )
                    {
                        // Only user drags count. The service seeks only when it holds this
                        // playlist, but the time label follows the drag either way.
                        if ( isUser && audioService != null )
                        {
                            if ( isPlayingCurrentPlaylist() )
                                audioService.seekTo( progress );
                            setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );

            }
        }

    }

    /**
     * Builds the controls and the list, restores saved fields, reads the auto-play index from the
     * intent, and starts getting the playlist: it asks the manager when the tracks need expanding,
     * or builds it from resources right away.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio624184_activity_title );

        // The stub becomes the controls layout; with NO_ID as inflated id the inflated view keeps
        // the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = findViewById( R.id.music_controls );
        if ( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( View.NO_ID );
            if ( musicControls.inflate() == null )
                musicControls.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton = findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        ImageButton prevButton = findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleButton = findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );


        // The layout must contain the recycler view, because it is used without a null check.
        recyclerView = findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );


        // Only the first creation chooses the default station.
        if ( stationIndex == -1 )
            stationIndex = StationNames.getDefaultId( this );

        boolean restoringTrackInfo;

        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( kShowingTrackInfo );
            showingTrackInfo = restoringTrackInfo;

            lastBadHtmlUrl = savedInstanceState.getString( kLastBad7Html );

            // A fetch that was interrupted also counts as restoring track info, which later
            // changes the playlist's maximum age.
            pendingTrackInfoItem = savedInstanceState.getParcelable( kGettingTrackInfo );
            if ( pendingTrackInfoItem != null )
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString( kTrackInfoTitle );
            trackInfoAlbum = savedInstanceState.getString( kTrackInfoAlbum );
            trackInfoArtist = savedInstanceState.getString( kTrackInfoArtist );
            trackInfoYear = savedInstanceState.getString( kTrackInfoYear );
            trackInfoShoutcast = savedInstanceState.getString( kTrackInfoShoutcast );
            trackInfoDescription = savedInstanceState.getString( kTrackInfoDescription );
            trackInfoScrollY = savedInstanceState.getInt( kTrackInfoScrollY, 0 );

            statusText = savedInstanceState.getString( kStatusText );
            // Restored through setTrackTitleText so that the title view shows the saved text.
            if ( statusText != null )
                setTrackTitleText( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean( kStartProgressWhenReady );

            needRefreshAction = savedInstanceState.getBoolean( kNeedRefreshAction );
            playlistExpandable = savedInstanceState.getBoolean( kPlaylistIsExpandable );
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // A launch intent can name a track to auto-play; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra( Audio624184_AUTOPLAY_TRACK, -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Cleared on every creation; auto-play by index goes through autoPlayTrackIndex.
        pendingAutoPlay = false;

        // Only when the manager is idle is a new load or a direct build started here; when it is
        // busy, its result will arrive through the receiver.
        if ( !Audio624184_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio624184_track_types, R.array.Audio624184_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // a day old at most, unless the track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge( maxAge );
            }
            else
            {
                // Tracks that do not need expanding are built right away from the resource arrays,
                // with the same key, type, modes and id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.key = Audio624184_PLAYLIST_SOURCE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources( this, R.array.Audio624184_track_files, R.array.Audio624184_track_titles, R.array.Audio624184_track_descriptions, R.array.Audio624184_track_types );
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();

                setupTrackList();
            }
        }
        else
        {
            // On a fresh start the flags are worked out again; after recreation they already came
            // from the bundle.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio624184_track_types, R.array.Audio624184_track_files );
                needRefreshAction = playlistExpandable;
            }

            // The spinner is restarted if an expansion is still running.
            if ( Audio624184_PlaylistManager.isExpanding( this ) )
                startRefreshProgress();
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.showBanner( this,
                findViewById( R.id.contentAdLayout ));

        // The rotation at creation is stored in startRotation.
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
            startRotation = display.getRotation();
        // -1 makes applyThemeColors take the accent colour from the toolbar theme.
        applyThemeColors( -1 );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share is either forced into the action bar with its icon or removed from the menu
        // altogether.
        if ( shareActionVisible )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // When refresh is kept, a spinner requested before the menu existed is started now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Hands the inflater and menu to the base class, which adds its own items.
        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so its callback cannot post into a destroyed activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Unbinding already happened in onStop; this only drops the reference and stops the blink
        // timer.
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Returning false passes the item on to super.onOptionsItemSelected.
        boolean handled;
        switch ( item.getItemId() )
        {
            case R.id.share:
            {
                // The share text is picked in this order: the service's current track (plus the
                // station URI), then the on-screen current item, then "listening to" with the
                // station name.
                String nowPlayingText = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        nowPlayingText = getString( R.string.listening_to, title );

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null &&
                            audioItem.isStation() )
                    {
                        if ( nowPlayingText.length() > 0 )
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if ( playlist == null ||
                        playlist.getCurrentIndex() == -1 )
                    ; // do nothing
                else
                    nowPlayingText = getNowPlayingText( playlist.getCurrentItem() );

                if ( nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.listening_to, StationNames.getName( this, stationIndex ) );

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( shareIntent );

                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                // The shuffle items return false, so the base class also receives them after the
                // mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists; otherwise they go to
                // the base class.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                // This item always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so that setupTrackList can restore it when
                // the expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getString( R.string.Audio624184_activity_title);

                handled = true;
                break;

            default:
                handled = false;
                break;

        }

        return handled ? handled : super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the submenu radio items that match the current shuffle and repeat modes each time
        // the menu opens.
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem( resourceId );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null )
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId;
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    // OFF and any other value check the "off" item.
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem( resourceId );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            // nothing to do
        }
        else
        {
            Intent actionIntent;

            switch ( view.getId() )
            {
                case R.id.play:

                    // Play always hands the on-screen playlist to the service before starting at
                    // its current index (0 when there is no playlist), so pressing play moves
                    // playback to this list.
                    if ( audioService != null )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;

                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        actionIntent = new Intent( audioService.getPlayAction(),
                                null, this, audioService.getClass() );
                        actionIntent.putExtra( "com.garlabex.alrimapourmonex.extra.TRACK_INDEX", trackIndex );
                        actionIntent.putExtra( "com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0 );
                        startService( actionIntent );

                        getAnalyticsEventName();
                        getString( R.string.Audio624184_activity_title);
                    }
                    break;

                case R.id.pause:

                    if ( audioService != null )
                    {
                        actionIntent = new Intent( audioService.getPauseAction(),
                                null, this, audioService.getClass() );
                        startService( actionIntent );
                    }

                    break;

                case R.id.prev:

                    // While the service plays this playlist it handles previous; otherwise only
                    // the on-screen selection moves back and the rows are redrawn, with nothing
                    // played.
                    if ( isPlayingCurrentPlaylist() )
                    {
                        actionIntent = new Intent( audioService.getPrevAction(),
                                null, this, audioService.getClass() );
                        startService( actionIntent );
                    }

                    else
                    {
                        if ( playlist != null )
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                    }

                    break;

                case R.id.stop:

                    if ( audioService != null )
                    {

                        actionIntent = new Intent( audioService.getStopAction(),
                                null, this, audioService.getClass() );
                        startService( actionIntent );
                    }

                    break;

                case R.id.next:

                    if ( isPlayingCurrentPlaylist() )
                    {

                        actionIntent = new Intent( audioService.getNextAction(),
                                null, this, audioService.getClass() );
                        startService( actionIntent );
                    }

                    else
                    {

                        // Same as previous: without this playlist in the service, the selection
                        // advances on screen as a manual step.
                        if ( playlist != null )
                        {
                            playlist.advance( Playlist.AdvanceType.MANUAL );

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                    }

                    break;

                case R.id.indicator_shuffle:
                {
                    // Toggles between sequential and shuffle and shows a toast that names the new
                    // state.
                    Playlist.ShuffleMode currentMode = getShuffleMode();
                    if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                                getString( R.string.audio_shuffle_is_on ) );
                    }
                    else
                    {
                        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                                getString( R.string.audio_shuffle_is_off ) );
                    }
                }
                break;

                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    switch ( currentMode )
                    {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                            break;

                        default:
                            break;
                    }
                    break;

            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called by OS on configuration change
     *
     * @return The given state object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress before the base class keeps its instance.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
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

        // Saves the scroll position and current track on every pause, so a later creation can
        // restore them.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Writes the playlist to its file unless the manager is already saving or expanding, so
        // two writes do not overlap.
        if ( playlistExpandable && !Audio624184_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylistToFile();

        // if any cache tasks running, cancel them now
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds even when the connection has not arrived yet, so the pending bind is released as
        // well.
        if ( serviceBound || serviceBinding )
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Cleared so that the next updatePlaybackControls or setTrackTitleText looks the views up
        // again; clearing seekBar also ends the progress updater chain.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * After coming back from stopped, an expandable playlist is brought up to date according to
     * what the manager last recorded: expanded leads to expanding again, saved leads to loading
     * with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio624184_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                loadPlaylistWithMaxAge( DateUtils.DAY_IN_MILLIS );
        }
    }

    /**
     * Request code for the write-settings screen; it differs from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static final String Audio624184_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Sets the current index, then, if the adapter has an item at that index and the service is
     * bound, hands over the playlist and starts that track. The adapter must already be set,
     * because the item is taken from it.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( index );

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem( index ) : null;
        if ( audioItem == null || audioService == null )
            ; // do nothing
        else
        {
            // send new playlist to service
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            // send new track to play to service
            Intent actionIntent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            actionIntent.putExtra( "com.garlabex.alrimapourmonex.extra.TRACK_INDEX", index );
            startService( actionIntent );

            // update UI
            titleView = null;

            // When not yet bound, it binds with the play intent and the controls refresh in
            // onServiceConnected instead.
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( actionIntent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Managed dialogs are created once per id and prepared on each show; removeDialog discards one
     * so the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        switch ( id )
        {
            case kTrackInfoDialog:

                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( Audio624184.this )
                        .setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Closing by OK or by cancel clears the flag, so a later
                                // onSaveInstanceState does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            case kIndicatorDialog:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog stops the fetch and forgets the pending item, so
                // it is not restored later.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( kIndicatorDialog );
                        }
                    }
                } );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The info dialog hides each section whose text is empty and fills the rest. The progress
     * dialog starts the fetch for pendingTrackInfoItem according to its kind: live page, asset
     * file or stream.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case kTrackInfoDialog:

                if ( !showingTrackInfo || trackInfoView == null )
                    ; // no need to prepare
                else
                {
                    TextView textView;
                    View view;

                    textView = trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null )
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                    view = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistTextView = trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist == null || trackInfoArtist.length() <= 0 )
                    {
                        if ( view != null )
                            view.setVisibility( View.GONE );
                        if ( artistLine != null )
                            artistLine.setVisibility( View.GONE );
                        if ( artistTextView != null )
                            artistTextView.setVisibility( View.GONE );
                    }
                    else
                    {
                        if ( view != null )
                            view.setVisibility( View.VISIBLE );
                        if ( artistLine != null )
                            artistLine.setVisibility( View.VISIBLE );
                        if ( artistTextView != null )
                        {
                            artistTextView.setText( trackInfoArtist );
                            artistTextView.setVisibility( View.VISIBLE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumTextView = trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 )
                    {
                        if ( view != null )
                            view.setVisibility( View.GONE );
                        if ( albumLine != null )
                            albumLine.setVisibility( View.GONE );
                        if ( albumTextView != null )
                            albumTextView.setVisibility( View.GONE );
                    }
                    else
                    {
                        if ( view != null )
                            view.setVisibility( View.VISIBLE );
                        if ( albumLine != null )
                            albumLine.setVisibility( View.VISIBLE );
                        if ( albumTextView != null )
                        {
                            albumTextView.setText( trackInfoAlbum );
                            albumTextView.setVisibility( View.VISIBLE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearTextView = trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear == null || trackInfoYear.length() <= 0 )
                    {
                        if ( view != null )
                            view.setVisibility( View.GONE );
                        if ( yearLine != null )
                            yearLine.setVisibility( View.GONE );
                        if ( yearTextView != null )
                            yearTextView.setVisibility( View.GONE );
                    }
                    else
                    {
                        if ( view != null )
                            view.setVisibility( View.VISIBLE );
                        if ( yearLine != null )
                            yearLine.setVisibility( View.VISIBLE );
                        if ( yearTextView != null )
                        {
                            yearTextView.setText( trackInfoYear );
                            yearTextView.setVisibility( View.VISIBLE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastTextView = trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0 )
                    {
                        if ( view != null )
                            view.setVisibility( View.GONE );
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.GONE );
                        if ( shoutcastTextView != null )
                            shoutcastTextView.setVisibility( View.GONE );
                    }
                    else
                    {
                        if ( view != null )
                            view.setVisibility( View.VISIBLE );
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.VISIBLE );
                        if ( shoutcastTextView != null )
                        {
                            shoutcastTextView.setText( trackInfoShoutcast );
                            shoutcastTextView.setVisibility( View.VISIBLE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionTextView = trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 )
                    {
                        if ( view != null )
                            view.setVisibility( View.GONE );
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility( View.GONE );
                        if ( descriptionTextView != null )
                            descriptionTextView.setVisibility( View.GONE );
                    }
                    else
                    {
                        if ( view != null )
                            view.setVisibility( View.VISIBLE );
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility( View.VISIBLE );
                        if ( descriptionTextView != null )
                        {
                            descriptionTextView.setText( trackInfoDescription );
                            descriptionTextView.setVisibility( View.VISIBLE );

                            // restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                        }
                    }
                }

                break;

            case kIndicatorDialog:

                final AudioItem audioItem = pendingTrackInfoItem;
                // With no item to fetch, the progress dialog removes itself; this is posted so
                // removal happens after the show that is preparing it.
                if ( audioItem == null )
                {
                    if ( uiHandler != null )
                        uiHandler.post( new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog( kIndicatorDialog );
                            }
                        } );
                }
                else if ( audioItem.source.isLive() )
                {
                    // A live stream's page is fetched only if its URL differs from lastBadHtmlUrl.
                    // Otherwise the info shows without stream status.
                    if ( differsFromLastBadHtml( audioItem.uri ) )
                    {
                        pendingTrackInfoItem = audioItem;

                        HtmlInfoTask.DownloadListener callback = new Audio624184TrackInfoLoadListener( this, audioItem );

                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask( callback );
                        trackInfoTask = htmlInfoTask;
                        // Audio624184TrackInfoLoadListener receives the download result for this
                        // item.
                        htmlInfoTask.execute( new String[]{ audioItem.uri } );

                    }
                    else
                        showTrackInfo( audioItem, StreamStatus.empty() );
                }

                else
                {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoListener callback = new Audio624184TrackInfoReadyListener( this, audioItem );

                    // Assets are opened relative to the playlist folder when it is non-empty.
                    // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                    if ( audioItem.isAsset() )
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String filePath = audioItem.uri;
                            String folder = playlist.folder;
                            if ( folder != null && !"".equals( folder ))
                                filePath = folder + "/" + filePath;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd( filePath );
                            assetInfoTask.execute( new AssetFileDescriptor[]{ assetFileDescriptor } );
                        }
                        catch ( IOException e )
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // is shown without stream details, posted so it runs after the current
                            // prepare.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if ( uiHandler != null )
                                uiHandler.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo( audioItem, StreamStatus.empty() );
                                    }
                                } );
                        }
                    }

                    else
                    {
                        // Other items are read from their URI by a stream task that reports to the
                        // same listener.
                        StreamInfoTask streamInfoTask = new StreamInfoTask( callback );
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute( new String[]{ audioItem.uri } );
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * The item id is the row index and the group id is the action. Groups 1 to 4 and 6 come from
     * populateContextMenu; groups 11 to 19 are handled here too but are not added there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 cannot be a row, so it goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch ( menuItem.getGroupId() )
        {
            // Setting a sound needs write-settings access first, then storage permission, and only
            // then startSetRingtone; each step resumes the next using the stored request code and
            // row.
            case 1:
                if ( ringtoneEnabled )
                    if ( canWriteSystemSettings() )
                        checkStoragePermission( 1, index );
                    else
                        requestWriteSettingsPermission( 1, index );
                break;

            case 2:
                if ( notificationEnabled )
                    if ( canWriteSystemSettings() )
                        checkStoragePermission( 2, index );
                    else
                        requestWriteSettingsPermission( 2, index );
                break;

            case 3:
                if ( alarmEnabled )
                    if ( canWriteSystemSettings() )
                        checkStoragePermission( 3, index );
                    else
                        requestWriteSettingsPermission( 3, index );
                break;

            // Shares the selected row's text, with the station name as fallback, or shows a toast
            // when the item or playlist is missing.
            case 4:
                if ( shareEnabled )
                {
                    Intent shareIntent = null;
                    AudioItem audioItem;
                    if ( playlist != null )
                    {
                        audioItem = playlist.getItem( index );
                        if ( audioItem != null )
                        {
                            String messageBody = getNowPlayingText( audioItem );
                            if ( messageBody.length() == 0 )
                                messageBody = getString( R.string.listening_to, StationNames.getName( this, stationIndex ) );
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, messageBody );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                    if ( shareIntent != null )
                        startActivity( shareIntent );
                }
                break;

            case 6:
                // show info
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem( index );
                    if ( selectedItem != null )
                    {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // then starts the fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog( kIndicatorDialog );
                    }
                }
                break;

            case 11:
                // download, then play
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive() )
                    {
                        // Builds a play request to run once the download finishes, carrying the
                        // track index, playlist id, manager prefix, title and a pending intent
                        // that reloads the playlist file. Separate nextId values give the two
                        // pending intents different request codes.
                        int id = NotificationIds.nextId();
                        String trackTitle = audioItem.title;

                        Intent notifyIntent = new Intent( "com.garlabex.alrimapourmonex.audio.action.PLAY", null, this, AudioService.class );
                        notifyIntent.putExtra( "com.garlabex.alrimapourmonex.extra.TRACK_INDEX", index );
                        notifyIntent.putExtra( "com.garlabex.alrimapourmonex.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null )
                            notifyIntent.putExtra( "com.garlabex.alrimapourmonex.extra.PLAYLIST_ID", playlist.id );
                        notifyIntent.putExtra( "com.garlabex.alrimapourmonex.extra.PLAYLIST_MANAGER_PREFIX", Audio624184_PlaylistManager.getActionPrefix() );

                        if ( trackTitle != null && !trackTitle.isEmpty() )
                            notifyIntent.putExtra( "com.garlabex.alrimapourmonex.extra.TITLE", trackTitle );
                        Intent playlistLoadIntent = Audio624184_PlaylistManager.createLoadIntent( this, Audio624184_PLAYLIST_FILENAME );
                        notifyIntent.putExtra( "com.garlabex.alrimapourmonex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, NotificationIds.nextId(), playlistLoadIntent, 0 ) );

                        PendingIntent onDownloadCompleteIntent = PendingIntent.getService( this, id, notifyIntent, 0 );

                        if ( onDownloadCompleteIntent == null )
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        else
                        {
                            // With no cache service bound, the download is sent as a start-service
                            // intent; otherwise the bound service is called directly.
                            if ( cacheService == null )
                            {
                                Intent serviceIntent = new Intent( "com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri );
                                serviceIntent.putExtra( "com.garlabex.alrimapourmonex.extra.AUTOPLAY", true );
                                serviceIntent.putExtra( "com.garlabex.alrimapourmonex.extra.AUTOPLAY_INTENT", onDownloadCompleteIntent );
                                startService( serviceIntent );
                            }
                            else
                            {
                                cacheService.downloadFile( audioItem.uri, false, true, onDownloadCompleteIntent );
                            }

                            getAnalyticsEventName();
                            getString( R.string.Audio624184_activity_title);
                        }
                    }
                }

                break;

            case 12:
                // download
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    // Downloads only items that report themselves downloadable and are not live
                    // streams.
                    if ( audioItem != null )
                        if ( !audioItem.isDownloadable() || audioItem.source.isLive() )
                            ; // is not downloadable
                        else if ( cacheService == null )
                        {
                            Intent serviceIntent = new Intent( "com.garlabex.alrimapourmonex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            serviceIntent.putExtra( "com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri );
                            serviceIntent.putExtra( "com.garlabex.alrimapourmonex.extra.AUTOPLAY", false );
                            startService( serviceIntent );
                        }
                        else
                            cacheService.download( audioItem.uri );
                }

                break;

            case 13:
                // cancel download
                if ( playlist != null && cacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null )
                        cacheService.cancelDownload( audioItem.uri );
                }

                break;

            case 14:
            case 15:
                // Play the track
                playTrack( index);

                getAnalyticsEventName();
                getString( R.string.Audio624184_activity_title);
                break;

            case 16:
                // Pause
                if ( audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.canPlay( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    Intent actionIntent = new Intent( audioService.getPauseAction(),
                            null, this, audioService.getClass() );
                    startService( actionIntent );
                }
                break;

            case 17:
                // Stop
                if ( audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.canPlay( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    Intent actionIntent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService( actionIntent );
                }
                break;

            case 18:
                // Rewind
                if ( audioService != null && playlist != null )
                {
                    // Rewind seeks the service to 0 when this playlist is loaded. Whenever the
                    // cache service is bound, the row's stored size is also reset to 0, and the
                    // rows are redrawn only when something changed.
                    boolean needUpdateAdapter = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.canPlay( index ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo(0);
                        if ( cacheService != null )
                            cacheService.setItemSize( playlist.getUri( index ), 0 );
                        needUpdateAdapter = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setItemSize( playlist.getUri( index ), 0 );
                        needUpdateAdapter = true;
                    }

                    if ( needUpdateAdapter )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }

                }
                break;

            case 19:
                // Delete from cache
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null )
                    {
                        // Without a bound cache service, the delete is sent as a start-service
                        // intent with the item's URI.
                        if ( cacheService == null )
                        {
                            Intent intent = new Intent( "com.garlabex.alrimapourmonex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.garlabex.alrimapourmonex.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                        else
                            cacheService.deleteCacheFile( audioItem.uri );
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every known group counts as handled, even when its enabled flag was off and nothing was
        // done.
        return true;
    }

}
