package com.syrelix.app;

/**
 * One entry of the audio cache: the state of the audio file cached for a URI.
 */
public class CacheItem {
	public enum Status {
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR
	}

	public Status status = Status.READY;
	public int progress;
	public boolean pinned;
	public String cachePath = "";

	/**
	 * The item reported for a key that has no entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
