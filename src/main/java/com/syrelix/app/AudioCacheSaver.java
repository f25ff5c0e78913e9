/*
 * On the worker thread, writes the cache map registered with AudioCacheService under the FILENAME
 * extra to the app-private file of that name, replacing its contents. It then sends one local
 * broadcast of SAVED, CANCELLED or ERROR that carries FILENAME. ERROR covers both an IOException
 * and the case where no map is registered; in that case no file is opened.
 */
package com.syrelix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Differs from AudioCacheUpdater's id of 3.
	 */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs in onCreate(), so the service is in the foreground before it handles any intent;
		// the notification uses channel id audio_cache.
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
		if (intent == null) return;
		String filename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String action = "com.syrelix.app.AudioCacheSaver.broadcast.ERROR";
		if (this.cancelled) {
			action = "com.syrelix.app.AudioCacheSaver.broadcast.CANCELLED";
		} else if (cacheMap != null) {
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.writeTo(out);
				action = "com.syrelix.app.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.syrelix.app.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
