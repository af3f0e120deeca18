/*
 * Drives one MediaPlayer at a time over the Playlist a screen hands it through setPlaylist.
 * Commands arrive in onStartCommand. PLAY goes through play(), which may first wait for another
 * playlist to load through onPlaylistLoaded, and every track start goes through playTrack, which
 * replaces the player and prepares the new one asynchronously. onPrepared starts playback,
 * onCompletion asks the playlist for the next track, and onError skips ahead until as many tracks
 * have failed in a row as the playlist holds. Every state change passes through setState, which
 * keeps the playlist's playbackState, the position ticker, the foreground notification and the
 * STATE_CHANGED broadcast in step.
 */
package com.garlabex.alrimapourmonex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Plays the playlist a screen hands it with MediaPlayer: asset tracks from the playlist's folder
 * in assets, remote files and live streams by URL. It is driven by the PLAY, PAUSE, STOP, PREV and
 * NEXT actions and reports state, position, now-playing text, track changes and errors through
 * local broadcasts. While a track plays it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.garlabex.alrimapourmonex.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	private static final long POSITION_INTERVAL = 1000L;

	/** The running service, for the playlist managers' static calls. */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** Tracks that failed in a row; the screens reset it to 0 when they hand over a playlist. */
	public int startIndex;

	/**
	 * A main-looper handler, so the position ticker and the playlist-manager callbacks run on the
	 * same thread as the service's lifecycle calls.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int notificationId = NotificationIds.nextId();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * setState is the only writer of this field, which keeps the playlist's playbackState copy in
	 * step with it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;
	private boolean autoPlay;
	/**
	 * Set by play() when it asks for another playlist to load, and cleared when onPlaylistLoaded
	 * or onPlaylistExpanded sees that id.
	 */
	private String pendingPlaylistId;
	/**
	 * A value of -1 means the loaded playlist's own current index is used instead.
	 */
	private int pendingIndex;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// The state is checked on every run, so a tick queued before a state change reposts
			// nothing once playback is no longer Playing.
			if (state != PlaybackState.Playing) return;
			broadcastPosition();
			handler.postDelayed(this, POSITION_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published so the static onPlaylistLoaded and onPlaylistExpanded can reach this instance;
		// the WeakReference does not keep a destroyed service alive.
		running = new WeakReference<>(this);
		// Notification channels exist only from Android O on; IMPORTANCE_LOW posts the playback
		// notification without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) return START_NOT_STICKY;
		// A command without EXTRA_PLAYER_TYPE keeps the previous player type, which is echoed in
		// every state broadcast.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// PREV and NEXT move the playlist's own index first and then play whatever index it
			// lands on; with no playlist, or an empty one, they do nothing.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The reference is cleared only if it still points here, so a newer instance that has
		// already registered is not forgotten.
		if (running.get() == this) running = new WeakReference<>(null);
		// Drops the queued ticker and any playlist callbacks that were posted but have not run
		// yet.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * A PLAY for another playlist (from a notification or a finished download) asks that
	 * playlist's manager to load it and plays it once onPlaylistLoaded hands it over. A PLAY for
	 * the paused or playing track resumes it; any other index starts that track.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// -1 means no index was given; further down it is replaced by the playlist's current
		// index.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// Another playlist is requested only when a load intent comes with it; without one, the
		// command falls through and plays from the playlist already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				// autoPlay makes onPlaylistLoaded start pendingIndex once the playlist arrives.
				autoPlay = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent means no playlist will arrive, so the wait is
					// dropped and the command is ignored.
					pendingPlaylistId = null;
					autoPlay = false;
				}
				return;
			}
		}
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Example: a current index of -1 (nothing chosen yet) gives track 0, and a current index
		// of 4 gives track 4.
		if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
		// If the requested track is the one already loaded (same source, uri and title), it is not
		// restarted. A paused track resumes; a playing or preparing track only rebroadcasts its
		// state and refreshes the notification.
		if (hasTrack() || state == PlaybackState.Preparing) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (AudioItem.isSameTrack(item, currentItem)) {
				playlist.setCurrentIndex(index);
				if (state == PlaybackState.Paused) resume();
				else setState(state);
				return;
			}
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		// An out-of-range index ends playback rather than throwing.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// Releasing the old player first makes its late callbacks fail the mp != player checks, so
		// they are ignored.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = buildNowPlayingText(currentItem);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Broadcast order: TRACK_CHANGED first, then the Preparing state, then the new now-playing
		// text.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		try {
			if (currentItem.isAsset()) {
				// Asset tracks live under the playlist's folder in assets; for example, folder
				// "songs" and uri "a.mp3" open "songs/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + '/' + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (Exception e) {
			// A source that cannot be opened is handled like a playback error, so it is skipped
			// the same way.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void resume() {
		// Needs a prepared player; the callers are onPrepared and play() when the state is Paused.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		// Ignored unless the state is Playing, so pausing while preparing or already paused
		// changes nothing.
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// By this point setState has taken the service out of the foreground and removed the
		// notification.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Events from a player that has since been released or replaced are dropped.
		if (mp != player) return;
		// A track that prepares successfully ends the run of failures.
		startIndex = 0;
		resume();
	}

	/** The playlist picks the next track from its repeat and shuffle modes; none left stops playback. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		// With no playlist, or no further track to advance to, playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) playTrack(playlist.getCurrentIndex());
		else stop();
	}

	/**
	 * Goes on as if the track had completed, until every track has failed in a row. The error is
	 * reported after the state change, so the message stays on the screens' title.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != player) return true;
		String message = getString(R.string.error_unable_to_play, nowPlayingText);
		// Example with 3 tracks: the first two failures raise startIndex to 1 and 2 and move on;
		// the third raises it to 3, which is not below 3, so playback stops. The message is built
		// before onCompletion changes nowPlayingText, so it names the track that failed.
		if (playlist != null && ++startIndex < playlist.size()) onCompletion(mp);
		else stop();
		broadcastError(message);
		// Returning true tells MediaPlayer the error is handled, so the player does not also call
		// onCompletion itself.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playbackState = newState;
		// Cancelling first keeps at most one ticker queued, however often the state is set.
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) handler.postDelayed(positionTicker, POSITION_INTERVAL);
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			// Preparing and Playing keep the service in the foreground; calling startForeground
			// again also replaces the notification's content.
			startForeground(notificationId, buildNotification());
		} else {
			// Stopped removes the notification; Paused keeps it and reposts it, so it shows the
			// Play action and is no longer ongoing.
			stopForeground(newState == PlaybackState.Stopped);
			if (newState == PlaybackState.Paused) {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, buildNotification());
			}
		}
		broadcastState();
	}

	private Notification buildNotification() {
		// Anything other than Paused counts as playing here: the notification is ongoing and
		// offers Pause instead of Play.
		boolean playing = state != PlaybackState.Paused;
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(nowPlayingText)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setOngoing(playing)
				.addAction(0, getString(playing ? R.string.pause : R.string.play),
						serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(0, getString(R.string.stop), serviceIntent(ACTION_STOP));
		if (open != null) {
			// The extra tells the launched screen it was opened from the notification.
			open.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		return builder.build();
	}

	private PendingIntent serviceIntent(String action) {
		// The buttons send start commands back to this service, so they arrive in onStartCommand
		// like any other action.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
				0);
	}

	private static String buildNowPlayingText(AudioItem item) {
		// Example: title "" with uri "a.mp3" and artist "X" gives "a.mp3 - X"; an empty artist
		// adds nothing.
		String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		if (item.artist != null && item.artist.length() > 0) text = text + " - " + item.artist;
		return text;
	}

	private void broadcast(Intent intent) {
		// Because the intent carries a category, only receivers whose filters list
		// CATEGORY_DEFAULT get it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastState() {
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastPosition() {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/**
	 * Called by a playlist manager (on its worker thread) when it has loaded a saved playlist. A
	 * service waiting for that playlist takes it and plays the requested track; one holding an
	 * older copy of it while stopped takes the fresh copy.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Nothing happens when no service is running; the loaded playlist is not kept for a later
		// instance.
		final AudioService service = running.get();
		if (service == null || loaded == null) return;
		// Posted to the main thread, because the playlist manager calls this from a worker thread.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					if (service.autoPlay) {
						service.autoPlay = false;
						service.startIndex = 0;
						// A pendingIndex of -1 falls back to the loaded playlist's current index,
						// or to 0 if it has none.
						service.playTrack(service.pendingIndex >= 0 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
					}
				} else if (service.state == PlaybackState.Stopped && loaded.isSamePlaylist(service.playlist)) {
					service.setPlaylist(loaded);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager with the playlist as it was before expanding. A service waiting
	 * to load that playlist stops waiting: its saved copy was missing or stale, and the screen hands
	 * the expanded one over itself.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = running.get();
		if (service == null || expanded == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Only a matching id clears the wait; an unrelated expansion leaves a pending load
				// alone.
				if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.autoPlay = false;
				}
			}
		});
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist and its repeat mode; the current track goes on until the next PLAY. A
	 * playlist given up no longer shows a playback state.
	 */
	public void setPlaylist(Playlist playlist) {
		// Handing over the same object again leaves its playbackState as it is.
		if (this.playlist != null && this.playlist != playlist) this.playlist.playbackState = PlaybackState.Stopped;
		this.playlist = playlist;
		// The repeat mode is copied from the playlist; a null playlist keeps the last mode.
		if (playlist != null) repeatMode = playlist.repeatMode;
	}

	/** Whether a PLAY waiting for its playlist to load starts playback once it arrives. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared (playing or paused), so position and duration are known. */
	public boolean hasTrack() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** The current track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		// The mode is also written to the playlist, so it stays with that playlist when another
		// one is set.
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public int getPosition() {
		// Returns -1 when no track is prepared, for example while Preparing or Stopped.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// Ignored unless a track is prepared; onSeekComplete broadcasts the new position once the
		// seek is done.
		if (!hasTrack()) return;
		player.seekTo(position);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player) broadcastPosition();
	}
}
