/*
 * Declares the callback that AudioCacheMap.setStatus() invokes on status changes.
 */
package com.syrelix.app;

public interface CacheStatusObserver {
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
