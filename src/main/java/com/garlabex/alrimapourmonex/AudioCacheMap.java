/*
 * Lookups go by key: setters create a missing item, and getters return CacheItem.empty() without
 * adding one. Eviction happens inside the LinkedHashMap's put, so any write that adds a new key
 * can drop the oldest entry. writeTo and readFrom give a binary form that keeps the usage order.
 */
package com.garlabex.alrimapourmonex;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI, least recently used first. Past the capacity the
 * oldest item is dropped and its file deleted, with the result going to removalListener. It is
 * read and changed from the service and from the loader, saver and updater threads, so every
 * access holds the map's lock.
 */
public class AudioCacheMap {

	public interface FileRemovalListener {
		void onRemoved(String key, String filePath, boolean result);
	}

	/**
	 * With capacity 0, every item put is evicted at once, so this map always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	static final String TEMP_SUFFIX = ".part";

	AsyncAction.StatusCallback statusCallback;

	FileRemovalListener removalListener;

	private final int capacity;

	/**
	 * The third argument true makes iteration follow access order, and get counts as an access
	 * while containsKey does not. With capacity 2: put A, put B, get A, put C evicts B.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= capacity) {
				return false;
			}
			final String key = eldest.getKey();
			final String path = eldest.getValue().path;
			// The file is deleted through FileDeleteTask only for an evicted item that is pinned
			// and whose file exists. The entry leaves the map in every case.
			if (eldest.getValue().pinned && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean result) {
						if (removalListener != null) {
							removalListener.onRemoved(key, path, result);
						}
					}
				}).execute(path);
			}
			return true;
		}
	};

	AudioCacheMap(int capacity, FileRemovalListener removalListener) {
		this.capacity = capacity;
		this.removalListener = removalListener;
	}

	/**
	 * Every setter goes through here, so writing to an unknown key creates it, which can evict the
	 * eldest entry.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Reads never add an entry, but get still moves an existing key to most recently used.
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	synchronized void setState(String key, CacheItem.CacheState state) {
		setState(key, item(key).progress, state);
	}

	synchronized void setState(String key, int progress, CacheItem.CacheState state) {
		CacheItem item = item(key);
		item.progress = progress;
		item.state = state;
		if (statusCallback != null) {
			statusCallback.onStatusChanged(key, state);
		}
	}

	synchronized boolean isCached(String key) {
		return getItem(key).pinned;
	}

	synchronized void setCached(String key, boolean cached) {
		item(key).pinned = cached;
	}

	synchronized String getPath(String key) {
		return getItem(key).path;
	}

	synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	synchronized String getTempPath(String key) {
		String path = getPath(key);
		// For example, /x/a.mp3 gives /x/a.mp3.part, and a zero-length path gives a zero-length
		// result.
		return path.length() > 0 ? path + TEMP_SUFFIX : "";
	}

	synchronized void setSize(String key, int size) {
		// Unlike the other setters, this one never creates an item; an unknown key is ignored.
		if (items.containsKey(key)) {
			items.get(key).size = size;
		}
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.garlabex.alrimapourmonex/cache/audio").getAbsolutePath();
	}

	/**
	 * The file name comes from the URI's hash, keeping a short extension of its last segment, so
	 * "http://host/a/song.mp3" gives something like ".../cache/audio/1f3a09c27be45d10.mp3".
	 */
	String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Only a final extension of one to five word characters is kept: song.mp3 keeps .mp3,
		// while file.backup1 and noext keep none. A URI without a path segment gives null, hence
		// the check.
		String ext = name != null && name.matches(".*\\.\\w{1,5}") ? name.substring(name.lastIndexOf('.')) : "";
		// Each int hash prints as eight hex digits, negatives in two's complement, so the name is
		// always sixteen hex digits before the extension.
		return getDirectory() + "/" + String.format("%08x%08x", uri.hashCode(),
				new StringBuilder(uri).reverse().toString().hashCode()) + ext;
	}

	/**
	 * The other map's items replace this map's items of the same key.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken, so the two locks are never held together.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// Copied items become the most recently used here, in the other map's order. Adding
			// new keys can evict this map's oldest entries.
			items.putAll(copy);
		}
	}

	synchronized void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		// The layout is the count, then for each item its key, path, pinned, state name, progress
		// and size. readFrom reads in the same order. The stream is only flushed; the caller
		// closes it.
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.path);
			data.writeBoolean(item.pinned);
			data.writeUTF(item.state.name());
			data.writeInt(item.progress);
			data.writeInt(item.size);
		}
		data.flush();
	}

	synchronized void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		// Items are put in file order, least recently used first, so the order writeTo wrote comes
		// back. A count of zero or less reads nothing.
		for (int count = data.readInt(); count > 0; --count) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.path = data.readUTF();
			item.pinned = data.readBoolean();
			// An unknown name makes valueOf throw IllegalArgumentException.
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			item.progress = data.readInt();
			item.size = data.readInt();
			items.put(key, item);
		}
	}
}
