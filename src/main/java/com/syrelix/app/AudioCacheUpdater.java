/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered for AUDIO_CACHE_FILENAME, or
 * else reads one from that file, or starts an empty one when the file is missing. It marks KEY as
 * pinned and DOWNLOADED at PATH, then writes the whole map back to the file. One local broadcast
 * of SAVED, CANCELLED or ERROR follows, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT for a
 * receiver that starts playback.
 */
package com.syrelix.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME when that file
 * is not the live cache. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 3;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action return without sending any broadcast.
		if (intent == null || !"com.syrelix.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.syrelix.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.syrelix.app.extra.KEY");
		String path = intent.getStringExtra("com.syrelix.app.extra.PATH");
		String action = "com.syrelix.app.AudioCacheUpdater.broadcast.ERROR";
		if (this.cancelled) {
			action = "com.syrelix.app.AudioCacheUpdater.broadcast.CANCELLED";
		} else {
			try {
				// The registered map of that file, or else the one saved in it.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					try (InputStream in = openFileInput(filename)) {
						cacheMap.readFrom(in);
					} catch (FileNotFoundException e) {
					}
				}
				// The path and pin are set before the status, so a status callback sees a complete
				// entry. The pin also keeps evict() from dropping the entry.
				cacheMap.setCachePath(key, path);
				cacheMap.setPinned(key, true);
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				// MODE_PRIVATE replaces the file, so the whole map is written, not just this
				// entry.
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					cacheMap.writeTo(out);
				}
				action = "com.syrelix.app.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.syrelix.app.extra.KEY", key);
		result.putExtra("com.syrelix.app.extra.PATH", path);
		result.putExtra("com.syrelix.app.extra.AUTOPLAY", intent.getBooleanExtra("com.syrelix.app.extra.AUTOPLAY", false));
		result.putExtra("com.syrelix.app.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.syrelix.app.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
