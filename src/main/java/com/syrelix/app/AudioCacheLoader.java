/*
 * Fills a cache map from the app-private file named by the FILENAME extra on the IntentService
 * worker thread. It registers that map with AudioCacheService under the same name. It then sends
 * one local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast echoes FILENAME
 * and MERGE_AND_DELETE (false when absent), so a receiver can act on the original request.
 */
package com.syrelix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into the cache map registered under that name, or into a
 * new map that it registers once the file is read.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy() on the main thread and read by the worker, hence volatile. It is
	 * checked only once, before reading starts, so a read already under way still completes.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		String action = "com.syrelix.app.AudioCacheLoader.broadcast.ERROR";
		if (this.cancelled) {
			action = "com.syrelix.app.AudioCacheLoader.broadcast.CANCELLED";
		} else {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			// A map already registered under the name is read into in place, so keys in the file
			// overwrite or add to its entries. Otherwise a fresh map is used, with the default
			// capacity and no delete callback.
			if (cacheMap == null) cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			try (InputStream in = openFileInput(filename)) {
				cacheMap.readFrom(in);
				// Reached only after readFrom() returns normally, so a fresh map that failed to
				// parse is never registered.
				AudioCacheService.registerCacheMap(filename, cacheMap);
				action = "com.syrelix.app.AudioCacheLoader.broadcast.LOADED";
			} catch (FileNotFoundException e) {
				action = "com.syrelix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.syrelix.app.extra.FILENAME", filename);
		result.putExtra("com.syrelix.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.syrelix.app.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
