/*
 * Holds an ordered list of audio tracks with a current index, and walks it in sequential or
 * shuffled order under a repeat mode; advance() and previous() are how playback moves through it.
 * PlaylistExpander builds a Playlist from parallel string arrays, fetching each feed entry over
 * HTTP and splicing in its enclosures, and it can be cancelled from another thread. PlaylistFile
 * writes a Playlist as JSON through a temporary file and a rename. It reads one back in two steps:
 * open() loads and parses the text, then readPlaylist() turns it into a Playlist. The shuffle
 * generator is a single static shared by all playlists.
 */
package com.garlabex.alrimapourmonex;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and the service plays, with the current index, the shuffle order
 * and the repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final String TYPE_FEED = "feed";
    /**
     * Shared by every playlist and created lazily by checkState(), which shuffle() calls before
     * using it.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String creator;
    public String info;
    /** Folder in assets that holds the playlist's asset tracks. */
    public String folder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor is kept as is, not copied, which is why build() and
     * readPlaylist() each pass in a fresh list of their own.
     */
    private final List<AudioItem> tracks;
    /**
     * This is -1 when the playlist starts empty; setCurrentIndex() never stores an out-of-range
     * value, so it otherwise stays a valid index.
     */
    private int currentIndex;
    /**
     * The shuffle play order: order[position] is the track index played at that position. It is
     * null until the first shuffle and is rebuilt by playPosition() when its length no longer
     * matches the track count.
     */
    private int[] order;

    Playlist(List<AudioItem> tracks) {
        this.tracks = tracks;
        this.currentIndex = tracks.isEmpty() ? -1 : 0;
    }

    /** True if one of the track types is a feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equalsIgnoreCase(types[i].trim())) return true;
        }
        return false;
    }

    /** Sets up the shared state (the shuffle generator) on first use. */
    public static synchronized void checkState() {
        // Synchronized so that two threads arriving at once still create only one generator.
        if (random == null) random = new Random();
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, leaving the current track unchanged.
        if (isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The track at index is the one this playlist plays now. */
    public boolean canPlay(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first track that AudioItem's own sameness test accepts, or -1 when none
            // does.
            if (tracks.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(tracks.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** Same playlist (same id), though maybe another copy or another expansion of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** Same playlist with the same tracks in the same order, at the same current index. */
    public boolean isIdentical(Playlist other) {
        if (other == this) return true;
        // The cheap checks come first: id, size and current index must all match before the tracks
        // are compared pair by pair.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) return false;
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        checkState();
        int n = tracks.size();
        order = new int[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Fisher–Yates: each position i, from the last down to 1, swaps with a random j in 0..i,
        // so every permutation is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The current track is then swapped to position 0, so turning shuffle on does not jump
        // away from what is playing. Example: n=3, current track 1, shuffled order [2,0,1]; track
        // 1 is found at i=2, giving [1,0,2]. With currentIndex -1 nothing matches and no swap
        // happens.
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    private int playPosition() {
        // In sequential mode a track's play position is simply its index.
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        // A missing or stale order (the track count changed) is rebuilt here, which also moves the
        // current track to position 0.
        if (order == null || order.length != tracks.size()) shuffle();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) return i;
        }
        // Reached only when currentIndex is not in the order, such as -1; advance() then steps to
        // position 0.
        return -1;
    }

    private int trackAt(int position) {
        // The inverse of playPosition(): maps a play position back to a track index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. At the end it wraps around when repeating all
     * tracks or when asked by the user; a track that ended is played again with ONE_TRACK.
     * Returns false when there is no next track.
     */
    public boolean advance(AdvanceType advanceType) {
        int n = tracks.size();
        if (n == 0) return false;
        // A track that ended under ONE_TRACK repeats: the index stays and true tells the caller to
        // play it again. A MANUAL skip still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        int position = playPosition() + 1;
        if (position >= n) {
            // Past the end, only an AUTOMATIC advance without ALL_TRACKS stops; a MANUAL one
            // always wraps. Example: 3 sequential tracks, current 2, repeat OFF: AUTOMATIC returns
            // false and keeps index 2, while MANUAL sets index 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && advanceType != AdvanceType.MANUAL) return false;
            position = 0;
        }
        // In shuffle mode position 0 maps to order[0], so a wrap restarts at the shuffle's first
        // track rather than at track 0.
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order; wraps to the last one when repeating all tracks. */
    public boolean previous() {
        int n = tracks.size();
        if (n == 0) return false;
        int position = playPosition() - 1;
        if (position < 0) {
            // Unlike advance(), stepping back before the first position wraps only with
            // ALL_TRACKS, whoever asks. Otherwise it returns false and leaves the index unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = n - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Builds a playlist: its header fields, then its tracks from the four track arrays, where each
     * feed is fetched and replaced by the tracks of its items.
     */
    public static class PlaylistExpander {
        /**
         * IDLE until addTracks() starts, STARTED while it adds plain tracks, RUNNING from the
         * first feed onward, and DONE when it returns; other threads read it through the volatile
         * field.
         */
        private enum State { IDLE, STARTED, RUNNING, DONE }

        /**
         * Copied into the built playlist's folder field.
         */
        public String key;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String title;
        public String description;
        public String creator;
        public String info;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These fields are volatile so that cancel() and the is...() queries can be called from
         * another thread while addTracks() runs.
         */
        private volatile State state = State.IDLE;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection in progress, if any, kept so cancel() can disconnect it; fetchFeed()
         * clears it when it finishes.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        /** Expands again the playlist with this id whose asset tracks are in folder. */
        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.key = folder;
        }

        /**
         * Resolves the four string-array resources and adds their tracks through addTracks(),
         * blocking while any feed is fetched.
         */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.STARTED;
            // files sets the track count. A shorter titles or descriptions array gives "" for the
            // missing values, and a shorter types array gives a null type. The loop stops early
            // once cancelled.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
                if (source == AudioItem.Source.FEED) {
                    state = State.RUNNING;
                    try {
                        // fetchFeed() does network I/O on the calling thread, so on Android this
                        // call has to run off the main thread.
                        tracks.addAll(fetchFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A failed feed does not stop the loop, but from then on build() returns
                        // null.
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", source));
                }
            }
            state = State.DONE;
            return this;
        }

        /** The built playlist, or null when a feed could not be fetched or expanding was cancelled. */
        public Playlist build() {
            if (failed || cancelled) return null;
            // Copying the list keeps the built playlist independent of any later addTracks() call
            // on this expander.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.creator = creator;
            playlist.info = info;
            playlist.folder = key;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Setting the flag first makes the loops in addTracks() and fetchFeed() stop at their
            // next check. Reading connection into a local avoids a race with fetchFeed() clearing
            // the field.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        /** Reads an RSS 2.0 feed: one remote track per item with an enclosure. */
        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> items = new ArrayList<>();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            // The 15-second connect and read timeouts bound how long a stalled feed can block the
            // caller.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the stream itself.
                parser.setInput(c.getInputStream(), null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                // Cancellation is checked on every parse event. getName() is null for text events,
                // which the equals tests accept.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // The fields are reset at each item so that values from one item never
                            // carry over into the next.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            // A title or description outside any item, such as the channel's own,
                            // is skipped because inItem is false. nextText() leaves the parser on
                            // the element's end tag, so next() continues after it.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items with no enclosure url are dropped.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                    itemDescription != null ? itemDescription : "", AudioItem.Source.REMOTE));
                        }
                    }
                }
            } finally {
                c.disconnect();
                // Clearing the field keeps a later cancel() from disconnecting a connection that
                // has already finished.
                connection = null;
            }
            return items;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files dir.
     */
    public static class PlaylistFile {
        public enum CancelState { NONE, CANCELLED }

        /**
         * Set from another thread to stop open() or to make save() discard what it wrote.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /** When the opened file was last written. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed content from open(); readPlaylist() reads it, so a successful open() must
         * come first.
         */
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /** Reads the file; FileNotFoundException when there is none, failed when it is not a playlist. */
        public void open(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            // A missing file is reported before loading is set, so loading never flips for it.
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            loading = true;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads the whole file into memory, checking for cancellation between 8 KB chunks.
                for (int n; !isCancelled() && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // A cancelled read returns without setting json or timestamp, and without setting
                // failed.
                if (isCancelled()) return;
                timestamp = file.lastModified();
                json = new JSONObject(out.toString("UTF-8"));
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Missing required keys (tracks, uri, source, type, repeatMode, shuffleMode) throw
                // JSONException, and unknown enum names throw IllegalArgumentException; both come
                // out as one IOException.
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // A missing title or description reads back as "", while artist, album and
                    // year fall back to null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                Playlist p = new Playlist(tracks);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.creator = json.optString("creator", null);
                p.info = json.optString("info", null);
                p.folder = json.optString("folder", null);
                p.type = PlaylistType.valueOf(json.getString("type"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // An absent or out-of-range saved index is ignored, leaving 0, or -1 when there
                // are no tracks.
                p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject o = new JSONObject();
                // org.json's put() removes a key whose value is null, so null fields are left out
                // of the file; readPlaylist() restores the header fields as null through
                // optString(key, null).
                o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("creator", playlist.creator).put("info", playlist.info).put("folder", playlist.folder)
                        .put("type", playlist.type.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                o.put("tracks", array);
                File file = new File(context.getFilesDir(), filename);
                // The real file is replaced only by the rename, after the whole content has been
                // written to the .tmp file.
                File tmp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                // When cancelled, the temp file is deleted and save() returns quietly; a failed
                // rename also deletes it but throws IOException.
                if (isCancelled() || !tmp.renameTo(file)) {
                    tmp.delete();
                    if (!isCancelled()) throw new IOException("Cannot write " + file);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }
    }
}
