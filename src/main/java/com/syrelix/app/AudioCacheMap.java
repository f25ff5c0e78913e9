/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap bounded by capacity, and
 * persists it as a JSON array through writeTo() and readFrom(). Every setter goes through
 * obtain(), which creates a missing entry and, if the size then exceeds capacity, evicts one entry
 * and deletes its file. Map access is guarded by the instance monitor. The delete callback runs
 * while that lock is held; the status callback runs after it is released.
 */
package com.syrelix.app;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the audio cache: a CacheItem for each URI, at most capacity of them. Adding one
 * more drops the least recently used unpinned entry and deletes its file.
 */
public class AudioCacheMap {
	/**
	 * Called once for each evicted entry with a non-empty path; result is what File.delete()
	 * returned for that path.
	 */
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheStatusObserver.StatusCallback statusCallback;
	public DeleteCallback deleteCallback;

	private final int capacity;
	// In access order, so the first entry is the least recently used.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Every caller holds the monitor. get() on an access-ordered map moves the key to the end.
	 * Example with capacity 2 holding A then B: obtain(C) adds C, the size of 3 exceeds 2, and
	 * evict(C) removes A, the eldest unpinned key.
	 */
	private synchronized CacheItem obtain(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
			if (this.items.size() > this.capacity) evict(key);
		}
		return item;
	}

	/**
	 * Removes at most one entry: the first in access order that is neither pinned nor the key just
	 * added. If every other entry is pinned, the size stays above capacity.
	 */
	private void evict(String addedKey) {
		Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			if (entry.getKey().equals(addedKey) || entry.getValue().pinned) continue;
			iterator.remove();
			String path = entry.getValue().cachePath;
			if (path != null && path.length() > 0) {
				boolean deleted = new File(path).delete();
				if (this.deleteCallback != null) this.deleteCallback.onDelete(entry.getKey(), path, deleted);
			}
			return;
		}
	}

	/**
	 * For a key with no entry, oldStatus is null, so the callback fires even when the new status
	 * equals the default READY.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem.Status oldStatus;
		synchronized (this) {
			boolean isNew = !this.items.containsKey(key);
			CacheItem item = obtain(key);
			oldStatus = isNew ? null : item.status;
			item.status = status;
		}
		if (status != oldStatus && this.statusCallback != null) this.statusCallback.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
	}

	public synchronized void setCachePath(String key, String path) {
		obtain(key).cachePath = path;
	}

	public synchronized boolean isCached(String key) {
		return this.items.containsKey(key);
	}

	public synchronized boolean isDownloading(String key) {
		CacheItem item = this.items.get(key);
		return item != null && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
	}

	/**
	 * For a present key, returns the stored item itself, and the get() counts as an access for
	 * eviction order. For a missing key, returns a new default item that is not added to the map.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public String getCachePath(String key) {
		String path = getItem(key).cachePath;
		return path != null ? path : "";
	}

	public String getCacheFileName(String key) {
		return new File(getCachePath(key)).getName();
	}

	/**
	 * The directory that downloads go to.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A full path in the directory, named from the URI's last path segment, that no other entry
	 * uses and no file holds.
	 */
	public synchronized String allocateFilename(String uri) {
		// Falls back to "audio" when the URI has no last segment. Example: if song.mp3 exists on
		// disk, it tries 1_song.mp3, then 2_song.mp3, and so on. A path is used only if no file is
		// there and no entry for another URI holds it.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) name = "audio";
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists() || isUsed(uri, file.getAbsolutePath()); n++)
			file = new File(getDirectory(), n + "_" + name);
		return file.getAbsolutePath();
	}

	private boolean isUsed(String uri, String path) {
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().cachePath)) return true;
		return false;
	}

	/**
	 * Adds the entries of other that this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock, which is released before this lock is taken,
		// so the two monitors are never held together. New keys go through obtain(), so a merge
		// can evict this map's unpinned entries.
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet())
				if (!this.items.containsKey(entry.getKey())) copy(entry.getValue(), obtain(entry.getKey()));
		}
	}

	private static void copy(CacheItem from, CacheItem to) {
		to.status = from.status;
		to.progress = from.progress;
		to.pinned = from.pinned;
		to.cachePath = from.cachePath;
	}

	/**
	 * Writes the entries as a JSON array.
	 */
	public void writeTo(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
							.put("progress", item.progress).put("pinned", item.pinned).put("path", item.cachePath));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Only the JSON building happens under the lock; the stream write happens after the lock
		// is released.
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads entries written by writeTo into this map.
	 */
	public void readFrom(InputStream in) throws IOException {
		// The whole stream is buffered before parsing. Entries are applied in array order through
		// obtain(), overwriting existing keys and possibly evicting. A malformed entry or an
		// unknown status name throws IOException, but entries before it are already applied.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0; ) content.write(buffer, 0, count);
		try {
			JSONArray array = new JSONArray(content.toString("UTF-8"));
			synchronized (this) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					CacheItem item = obtain(entry.getString("key"));
					item.status = CacheItem.Status.valueOf(entry.getString("status"));
					item.progress = entry.getInt("progress");
					item.pinned = entry.getBoolean("pinned");
					item.cachePath = entry.getString("path");
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
