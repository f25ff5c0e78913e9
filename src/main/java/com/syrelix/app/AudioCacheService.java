/*
 * Runs a started and bindable Android service that keeps a live AudioCacheMap of audio files,
 * keyed by source URI, and drives helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) through intents. Their results come back as local
 * broadcasts, which the service turns into status updates on the map and its own AudioCache
 * broadcasts. The map, currentFilename, the pending URI set and a foreground counter are shared
 * between the command handlers and the receivers. A static registry lets other components look up
 * a map by cache filename. Receivers are registered in onCreate and unregistered in onDestroy
 * before the map is dropped.
 */
package com.syrelix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * cacheMap is non-null from construction until onDestroy, and the receivers are unregistered
 * before it is nulled, which is why the receivers use it without null checks.
 */
public class AudioCacheService extends Service implements CacheStatusObserver {
	/**
	 * Wall-clock millisecond marks: lastChangeTime moves on every status change, load or merge,
	 * and lastSaveTime moves when a save of savingFilename completes. A change after the last save
	 * means unsaved data.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Reports the outcome of a map-driven file deletion: success sends DELETED, and failure sends
	 * an ERROR carrying the localized message with the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean result) {
			if (result) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				String message = getString(R.string.unable_to_delete_file, path);
				AudioCacheService.this.broadcastErrorMessage(key, message);
			}
		}
	};

	/**
	 * Built during field initialization, before onCreate runs. onCreate still rebuilds it if it is
	 * null or the shared EMPTY map, and attaches the status callback.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteCallback);
	/**
	 * Name of the cache file whose map is live. It is tagged onto each download so the results can
	 * be matched back, and it is the fallback for save and load commands with no filename.
	 */
	String currentFilename = "";
	/**
	 * When it holds a name, the saver receiver starts loading that file once the current save
	 * settles, then clears it.
	 */
	private String nextFilename = "";
	/**
	 * loadingFilename and savingFilename act as in-flight guards. A second start for the same name
	 * is ignored until the matching result broadcast resets the field to "".
	 */
	private String loadingFilename;
	private String savingFilename;

	/**
	 * URIs whose downloads this service is still waiting on. It is created lazily and reset to
	 * null when it empties, so every reader checks for null first.
	 */
	private Set<String> pendingFiles;
	/**
	 * Number of download notifications shown via startForeground and not yet settled. When a
	 * settling event brings it to zero or below, it is clamped to 0, pending changes are saved and
	 * foreground mode ends.
	 */
	private int foregroundCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. The id "audio_cache" must match
		// the one given to the NotificationCompat.Builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the channel for Oreo (and above)
			final String CHANNEL_ID = "audio_cache";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// Set the foreground service notification icon badge off
			channel.setShowBadge(false);

			// Indicate that no lights should flash for this notification
			channel.enableLights(false);

			// No vibrations
			channel.enableVibration(false);

			this.notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY placeholder, so callers never mutate EMPTY.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
			this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteCallback);
		// Routes every status change of the live map through statusCallback, which marks unsaved
		// changes and rebroadcasts them.
		this.cacheMap.statusCallback = this.statusCallback;

		// Each receiver is registered only if not already present. onDestroy nulls the fields, so
		// a re-created service registers again.
		if (this.downloaderReceiver == null) {
			// Register for downloader notifications
			IntentFilter downloadFilter = new IntentFilter("com.syrelix.app.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.syrelix.app.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.syrelix.app.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.syrelix.app.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.syrelix.app.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
		}

		if (this.saverReceiver == null) {
			// Register for saver notifications
			IntentFilter saverFilter = new IntentFilter("com.syrelix.app.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.syrelix.app.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.syrelix.app.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
				// Resets the save guard so the first save is never skipped as a duplicate.
				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			// Register for loader notifications
			IntentFilter loaderFilter = new IntentFilter("com.syrelix.app.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.syrelix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.syrelix.app.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.syrelix.app.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
				this.loadingFilename = "";
			}
		}

		if (this.updaterReceiver == null) {
			// Register for updater notifications
			IntentFilter saverFilter = new IntentFilter("com.syrelix.app.AudioCacheUpdater.broadcast.SAVED");
			saverFilter.addAction("com.syrelix.app.AudioCacheUpdater.broadcast.CANCELLED");
			saverFilter.addAction("com.syrelix.app.AudioCacheUpdater.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, saverFilter);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The do/while(false) lets each matched action break out to the single return.
		final String action = intent.getAction();
		do {
			if (action.equals("com.syrelix.app.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				// An absent or empty FILENAME extra falls back to the live cache file. If both are
				// empty, the filename stays empty and startSaver or startLoader ignores it.
				if (filename == null || filename.length() == 0)
					if (this.currentFilename != null && this.currentFilename.length() > 0)
						filename = this.currentFilename;
				// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the
				// last save. For example, a change at 5000 ms and a save at 4000 ms saves, while a
				// save at 6000 ms skips.
				if (!intent.getBooleanExtra("com.syrelix.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) saveCache(filename);
				break;
			}

			if (action.equals("com.syrelix.app.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					if (this.currentFilename != null && this.currentFilename.length() > 0)
						filename = this.currentFilename;
				startLoader(filename);
				break;
			}

			if (action.equals("com.syrelix.app.AudioCache.action.SET_ITEM")) {
				break;
			}

			// Success or failure is reported only through broadcasts, because the boolean result
			// of enqueueDownload is dropped here.
			if (action.equals("com.syrelix.app.AudioCache.action.DOWNLOAD")) {
				// Download an audio file, optionally with a PendingIntent
				// that is sent after a successful download.
				String fromUri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.syrelix.app.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.syrelix.app.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrelix.app.extra.AUTOPLAY_INTENT");
				enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("com.syrelix.app.AudioCache.action.DELETE")) {
				String uri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				deleteCachedFile(uri);
			}
		} while (false);

		// The system will not recreate the service on its own after it is killed, so a cache is
		// reloaded only by a new command.
		return START_NOT_STICKY;
	}

	/**
	 * Every call adds one to the counter, even while already in the foreground. Each counted
	 * download therefore needs exactly one settling event to bring the count back down.
	 */
	private void showDownloadNotification(Notification notification) {
		this.foregroundCount = this.foregroundCount + 1;
		startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * Saves the live map under currentFilename only when hasUnsavedChanges holds. It is called
	 * each time the last foreground download settles, and from onDestroy.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(this.currentFilename, this.cacheMap);
		}
	}

	final void saveCache(String filename) {
		startSaver(filename, this.cacheMap);
	}

	/**
	 * Null or empty filenames and a null map are ignored. A save already running for the same
	 * filename is not started twice.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (filename.equals(this.savingFilename)) return;
			Intent saver = new Intent(this, AudioCacheSaver.class);
			// Registers the map before the saver starts, so getCacheMap returns it under this
			// filename.
			AudioCacheService.registerCacheMap(filename, cacheMap);
			saver.putExtra("com.syrelix.app.extra.FILENAME", filename);
			this.savingFilename = filename;
			// startForegroundService is used because the save may begin while the app is in the
			// background. On Android O and later, the started service must then call
			// startForeground.
			ContextCompat.startForegroundService(this, saver);
		}
	}

	/**
	 * Starts the loader service for a non-empty filename unless that file is already loading. The
	 * result comes back through AudioCacheLoaderReceiver.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(this.loadingFilename)) return;
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.syrelix.app.extra.FILENAME", filename);
			this.loadingFilename = filename;
			startService(loader);
			// A load started directly consumes any queued nextFilename of the same name, so the
			// saver receiver will not load it again.
			if (filename.equals(this.nextFilename)) this.nextFilename = "";
		}
	}

	/**
	 * Maps each cache filename to its AudioCacheMap. It is created lazily as a ConcurrentHashMap,
	 * and being static it is shared across service instances.
	 */
	private static Map<String, AudioCacheMap> audioMaps;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * A non-null map is stored under the filename, replacing any earlier one, and a null map
	 * removes the entry. Empty or null filenames are ignored.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (audioMaps == null) audioMaps = new ConcurrentHashMap<>();
			if (audioMaps != null) {
				if (cacheMap != null) {
					audioMaps.put(filename, cacheMap);
				} else {
					audioMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && audioMaps != null) {
			return audioMaps.get(filename);
		}
		return null;
	}

	/**
	 * Makes filename the live cache and sets currentFilename in both branches. An unregistered
	 * file gets a fresh empty map that is registered at once and filled by a loader. A registered
	 * one is reused, with callbacks re-pointed at this service.
	 */
	final void selectCacheFile(String filename, boolean append) {
		AudioCacheMap oldCache = this.cacheMap;
		AudioCacheMap newCache = getCacheMap(filename);

		// When called from the LOADED receiver with no registered map, startLoader returns at
		// once, because loadingFilename still equals this filename at that point.
		if (newCache == null) {
			// No cache found.
			// Create a new one, to be filled by the loader:
			this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteCallback);
			this.cacheMap.statusCallback = this.statusCallback;
			AudioCacheService.registerCacheMap(filename, this.cacheMap);
			startLoader(filename);
		} else {
			// Cache already exists. Simply reuse it, after merging the
			// previous cache into it:
			//
			newCache.deleteCallback = this.deleteCallback;
			newCache.statusCallback = this.statusCallback;
			// With append, the items of the previous live map are merged into the selected one,
			// unless they are the same object.
			if (append && oldCache != null && newCache != oldCache)
				newCache.mergeFrom(oldCache);
			this.cacheMap = newCache;
		}
		this.currentFilename = filename;
	}

	/**
	 * Compares the two timestamps. With both at 0, as they start, this is false.
	 */
	private boolean hasUnsavedChanges() {
		return (this.lastChangeTime > this.lastSaveTime);
	}

	/**
	 * ArraySet keeps one entry per URI, so repeated marks are harmless.
	 */
	private void markPending(String uri) {
		if (this.pendingFiles == null) this.pendingFiles = new ArraySet<>();
		this.pendingFiles.add(uri);
	}

	/**
	 * A null uri or a null set counts as not pending.
	 */
	final boolean isPending(String uri) {
		return this.pendingFiles != null && uri != null && this.pendingFiles.contains(uri);
	}

	/**
	 * Queue a download of the specified URI into the cache, without overwriting
	 * and without autoplay.
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Builds the shared download notification once and reuses it. Later calls change only the text
	 * and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null)
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return this.notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already present on disk, or newly queued. It
	 * returns false for a null map, an empty URI, or no network. Only the queued case shows the
	 * notification and adds to foregroundCount.
	 */
	public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
		// A URI that is already pending is not downloaded again, so the foreground count is not
		// raised twice for it.
		if (isPending(fromUri)) {
			return true;
		}
		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
			File path = null;
			// A cached entry whose file has vanished from disk falls through and is downloaded
			// again.
			if (!overwrite && this.cacheMap.isCached(fromUri)) {
				String filename = this.cacheMap.getCachePath(fromUri);
				path = new File(filename);
				if (path.exists()) {
					this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, filename);
					return true;
				}
			}
			// Without a network, nothing is queued or marked and false is returned.
			if (NetworkUtils.isAvailable()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The notification is shown before the download starts, so the service is in the
				// foreground while FileDownloader runs.
				this.showDownloadNotification(notification);
				this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				String directory = this.cacheMap.getDirectory();
				new File(directory).mkdirs();
				// Allocates a file in the cache directory, which mkdirs just created. TO_PATH
				// reads the path back from the map after setCachePath, so the downloader writes
				// exactly where the map points.
				String filename = this.cacheMap.allocateFilename(fromUri);
				this.cacheMap.setCachePath(fromUri, filename);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.syrelix.app.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.syrelix.app.extra.TO_PATH", this.cacheMap.getCachePath(fromUri));
				downloadIntent.putExtra("com.syrelix.app.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.syrelix.app.extra.AUTOPLAY", autoplay);
				// The live cache filename at enqueue time. FileDownloaderReceiver compares it with
				// currentFilename to decide whether the result belongs to the live map or to an
				// older cache file.
				downloadIntent.putExtra("com.syrelix.app.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				downloadIntent.putExtra("com.syrelix.app.extra.TIMESTAMP", System.currentTimeMillis());
				if (intent != null) {
					downloadIntent.putExtra("com.syrelix.app.extra.AUTOPLAY_INTENT", intent);
				}
				downloadIntent.putExtra("com.syrelix.app.extra.OVERWRITE", false);
				ArrayList<String> badmimes = new ArrayList<>();
				badmimes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.syrelix.app.extra.UNACCEPTABLE_MIME_TYPES", badmimes);
				startService(downloadIntent);
				markPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the file behind a cached URI. It proceeds only with a non-empty URI, a live map, an
	 * available network and a cached entry. It returns true once the entry is cached, even when
	 * the path is empty and nothing is done. It returns false otherwise.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (this.cacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable()) {
			if (this.cacheMap.isCached(uri)) {
				final String path = this.cacheMap.getCachePath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// Captures the current map, because the deletion completes asynchronously
						// and cacheMap may have changed by then.
						final AudioCacheMap map = this.cacheMap;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onComplete(boolean result) {
								// Runs when FileDeleteTask completes and updates the map checked above,
								// even if cacheMap has since been replaced or cleared by onDestroy.
								if (result) {
									map.setPinned(uri, false);
									map.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						this.cacheMap.setPinned(uri, false);
						this.cacheMap.setStatus(uri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieve the cache directory.
	 * @return a string representation of the directory or an empty string
	 */
	public final String getCacheDirectory() {
		if (this.cacheMap != null) return this.cacheMap.getDirectory();
		return "";
	}

	/**
	 * Retrieve the CacheItem for the specified key.
	 */
	public final CacheItem getCacheItem(String key) {
		if (this.cacheMap != null) return this.cacheMap.getItem(key);
		return CacheItem.empty();
	}

	/**
	 * Returns true if the specified key is currently being downloaded, false otherwise.
	 */
	public final boolean isDownloading(String key) {
		if (this.cacheMap != null) return this.cacheMap.isDownloading(key);
		return false;
	}

	/**
	 * Returns true if the specified key is in the cache, false otherwise.
	 */
	public final boolean isCached(String key) {
		if (this.cacheMap != null) return this.cacheMap.isCached(key);
		return false;
	}

	/**
	 * Sets the pinned flag in the CacheItem to the value specified.
	 */
	public final void setPinned(String key, boolean value) {
		if (this.cacheMap != null) this.cacheMap.setPinned(key, value);
	}

	/**
	 * Sets the progress of the specified key to the value specified.
	 */
	public final void setProgress2(String key, int progress) {
		if (this.cacheMap != null) this.cacheMap.setProgress(key, progress);
	}

	/**
	 * Sets the status of the specified key to the value specified.
	 */
	public final void setStatus(String key, CacheItem.Status status) {
		if (this.cacheMap != null) this.cacheMap.setStatus(key, status);
	}

	/**
	 * Sets the progress & status of the specified key to the value specified.
	 */
	public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
		if (this.cacheMap != null) this.cacheMap.setProgressStatus(key, progress, status);
	}

	/**
	 * Return the cache path for the specified key.
	 * The empty string is returned if there is no cache.
	 */
	public final String getCachePath(String fromUri) {
		if (this.cacheMap != null) return this.cacheMap.getCachePath(fromUri);
		return "";
	}

	/**
	 * Return the cache file name for the specified key.
	 * The empty string is returned if there is no cache.
	 */
	public final String getCacheFileName(String fromUri) {
		if (this.cacheMap != null) return this.cacheMap.getCacheFileName(fromUri);
		return "";
	}

	/**
	 * Receivers are unregistered first, so no late broadcast touches cacheMap once it is nulled
	 * below.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Runs while cacheMap is still set, because startSaver ignores a null map.
		saveIfChanged();

		// The map may stay reachable through the static registry, so its callbacks are cleared to
		// stop it calling into this destroyed service.
		if (this.cacheMap != null) {
			this.cacheMap.statusCallback = null;
			this.cacheMap.deleteCallback = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles FileDownloader results. An event is acted on when it belongs to the live cache file,
	 * or when the live map reports its URI as downloading. Terminal events (DOWNLOADED, CANCELLED,
	 * ERROR) for pending or current-file URIs release one foreground count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.AUDIO_CACHE_FILENAME");
			// A null AUDIO_CACHE_FILENAME extra never counts as current.
			final boolean eventIsCurrent = eventFilename != null && eventFilename.equals(currentFilename);
			if ("com.syrelix.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(eventIsCurrent || AudioCacheService.this.cacheMap.isDownloading(uri))) {
					String path = intent.getStringExtra("com.syrelix.app.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Marks the URI again, so a download started from another path still releases
					// the foreground count when it ends.
					AudioCacheService.this.markPending(uri);
					AudioCacheService.this.broadcastDownloading(uri, path);
				}
			}
			if ("com.syrelix.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (eventIsCurrent || AudioCacheService.this.cacheMap.isDownloading(uri)) {
						String path = intent.getStringExtra("com.syrelix.app.extra.TO_PATH");
						AudioCacheService.this.cacheMap.setPinned(uri, true);
						AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						// Autoplay fires only if requested and an intent was attached. A cancelled
						// PendingIntent is silently ignored.
						if (intent.getBooleanExtra("com.syrelix.app.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrelix.app.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URI is removed from pendingFiles. Checking
						// afterwards would always read false, and the foreground count would never
						// be released.
						boolean isPendingFile = (eventIsCurrent || AudioCacheService.this.isPending(uri));
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(uri);
							if (AudioCacheService.this.pendingFiles.isEmpty())
								AudioCacheService.this.pendingFiles = null;
						}
						AudioCacheService.this.broadcastDownloaded(uri, path);
						// Only pending or current-file downloads were counted, so only they
						// decrement. For example, two queued downloads give a count of 2, the
						// first completion leaves 1, and the second reaches 0, saves and leaves
						// the foreground.
						if (isPendingFile) {
							AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
							if (AudioCacheService.this.foregroundCount <= 0) {
								AudioCacheService.this.foregroundCount = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// The result belongs to a cache file that is no longer live, so
					// AudioCacheUpdater records it in that file. It gets all the original extras
					// plus explicit file, key and path. This can run in addition to the local
					// handling above when the live map also lists the URI as downloading.
					if (!eventIsCurrent) {
						String path = intent.getStringExtra("com.syrelix.app.extra.TO_PATH");
						if (eventFilename != null && !eventFilename.isEmpty()
								&& uri != null && !uri.isEmpty()
								&& path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.syrelix.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.syrelix.app.extra.AUDIO_CACHE_FILENAME", eventFilename);
							updateIntent.putExtra("com.syrelix.app.extra.KEY", uri);
							updateIntent.putExtra("com.syrelix.app.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}
			if ("com.syrelix.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(eventIsCurrent || AudioCacheService.this.cacheMap.isDownloading(uri))) {
					long bytes = intent.getLongExtra("com.syrelix.app.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.syrelix.app.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.syrelix.app.extra.TO_PATH");
					String textStatus = "";
					if (path != null)
						textStatus = getFileName(path);
					// Uses the same notification id as startForeground, so the foreground
					// notification itself shows the file name and progress. A path like
					// "/a/b/song.mp3" shows as "song.mp3".
					Notification n = getNotificationBuilder()
							.setContentText(textStatus)
							.setProgress((int)total, (int)bytes, false)
							.build();
					// The long byte counts are cast to int for setProgress. A missing TOTAL_BYTES
					// gives 0.
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
				}
				return;
			}
			if ("com.syrelix.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(eventIsCurrent || AudioCacheService.this.cacheMap.isDownloading(uri))) {
					// Cancellation marks the item CANCELLED but leaves its cache path in the map.
					AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
					if (eventIsCurrent || AudioCacheService.this.isPending(uri)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(uri);
							if (AudioCacheService.this.pendingFiles.isEmpty()) AudioCacheService.this.pendingFiles = null;
						}
						AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.syrelix.app.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(eventIsCurrent || AudioCacheService.this.cacheMap.isDownloading(uri))) {
					AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
					// A non-empty downloader message is forwarded with the URI as FILE. Otherwise
					// the generic error goes out with an empty FILE.
					String errorMessage = intent.getStringExtra("com.syrelix.app.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.syrelix.app.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.syrelix.app.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.syrelix.app.extra.FILE", uri);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
					if (eventIsCurrent || AudioCacheService.this.isPending(uri)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(uri);
							if (AudioCacheService.this.pendingFiles.isEmpty()) AudioCacheService.this.pendingFiles = null;
						}
						AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				return;

			}
		}
	}
	/**
	 * Each broadcast helper sends a local-only intent with the default category, as the service's
	 * own receivers also require. Listeners match on the action and read FROM_URI, TO_PATH,
	 * FILENAME or FILE.
	 */
	final void broadcastDownloaded(String uri, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FROM_URI", uri);
		intent.putExtra("com.syrelix.app.extra.TO_PATH", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String uri, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FROM_URI", uri);
		intent.putExtra("com.syrelix.app.extra.TO_PATH", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FROM_URI", uri);
		intent.putExtra("com.syrelix.app.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FROM_URI", uri);
		intent.putExtra("com.syrelix.app.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE, so listeners cannot tie it to a particular
		// item.
		intent.putExtra("com.syrelix.app.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.syrelix.app.extra.FILE", uri);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles AudioCacheSaver results. Only events for the filename currently being saved are
	 * used, which also clears the save guard. In every outcome, a queued nextFilename load is then
	 * started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.syrelix.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				if (eventFilename != null && eventFilename.equals(AudioCacheService.this.savingFilename)) {
					// Only a successful save moves lastSaveTime. A cancelled or failed save leaves
					// the changes counted as unsaved.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(eventFilename);
					AudioCacheService.this.savingFilename = "";
					// Startup of the queued load waits until the save settles, so a file is not
					// loaded while it is still being written.
					if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
						AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
						AudioCacheService.this.nextFilename = "";
					}
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				if (eventFilename != null && eventFilename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastCancelled(eventFilename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
						AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
						AudioCacheService.this.nextFilename = "";
					}
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				if (eventFilename != null && eventFilename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
						AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
						AudioCacheService.this.nextFilename = "";
					}
				}
			}
		}
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another cache file into the
	 * live one. A normal load is applied only if it is still the live file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.syrelix.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				if (eventFilename != null && eventFilename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.syrelix.app.extra.MERGE_AND_DELETE", false);
					// Success counts as a change, so the merged data is written on the next save.
					if (mergeAndDelete) {
						// Merge the newly loaded cache with the live one and
						// delete the file on disk.
						if (AudioCacheService.this.mergeAndDelete(eventFilename)) {
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(eventFilename);
						}
					} else {
						// Do a full load, make the newly loaded cache the live one...
						if (eventFilename.equals(AudioCacheService.this.currentFilename)) {
							// Select the loaded cache, merging in any loaded value...
							AudioCacheService.this.selectCacheFile(eventFilename, true);
							// A plain LOADED for a file other than currentFilename is ignored, and
							// loadingFilename keeps its value.
							if (eventFilename.equals(AudioCacheService.this.nextFilename))
								AudioCacheService.this.nextFilename = "";
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(eventFilename);
							// Cleared after selectCacheFile, because the load guard is what stops
							// it from starting a second loader.
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				if (eventFilename != null && eventFilename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(eventFilename);
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.syrelix.app.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is recorded in preferences and no error is
				// broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, eventFilename);
					return;
				}
				if (eventFilename != null && eventFilename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String eventFilename = intent.getStringExtra("com.syrelix.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.syrelix.app.extra.MERGE_AND_DELETE", false);
				// Merge-load errors are dropped without a broadcast or a change to the load guard.
				if (mergeAndDelete) return;
				if (eventFilename != null && eventFilename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into a cache file that is no longer
	 * live. A pending key releases one foreground count, as a downloader terminal event would.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.syrelix.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.syrelix.app.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.syrelix.app.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.syrelix.app.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrelix.app.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Keys already removed from pendingFiles by the downloader receiver only get
					// the DOWNLOADED broadcast, so the count is not released twice.
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) AudioCacheService.this.pendingFiles = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.syrelix.app.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) AudioCacheService.this.pendingFiles = null;
						}
						AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.syrelix.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.syrelix.app.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) AudioCacheService.this.pendingFiles = null;
						}
						AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the part after the last '/'. If no '/' exists, it uses the last '\\'. "dir/a.mp3"
	 * and "c:\\x\\a.ogg" give "a.mp3" and "a.ogg", "plain" stays "plain", and null gives "".
	 */
	private static String getFileName(String path) {
		if (path == null) return "";
		int separator = path.lastIndexOf('/');
		if (separator < 0) {
			separator = path.lastIndexOf('\\');
		}
		if (separator >= 0)
			path = path.substring(separator + 1);
		return path;
	}

	/**
	 * When set, it is notified after each status change has been broadcast.
	 */
	private CacheStatusObserver.StatusCallback statusListener;

	/**
	 * Attached to every map this service makes live. Each status change counts as an unsaved
	 * change, so the next check saves the map.
	 */
	private CacheStatusObserver.StatusCallback statusCallback = new CacheStatusObserver.StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChanged(key, status);
			if (AudioCacheService.this.statusListener != null)
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
		}
	};

	final void broadcastStatusChanged(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.syrelix.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name, so a null status throws here.
		intent.putExtra("com.syrelix.app.extra.STATUS", status.name());
		intent.putExtra("com.syrelix.app.extra.FILE", key);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Records under "notfound_" plus the filename in the private "AudioCacheService" preferences.
	 * apply() writes asynchronously. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Folds a loaded side cache file into the live cache and retires that file. It returns false
	 * for an empty name, for the live file itself, or when no map is registered for it. Otherwise
	 * it returns true after merging, deleting and unregistering.
	 */
	private boolean mergeAndDelete(String filename) {
		do {
			if (filename == null || filename.length() == 0) break;

			if (filename.equals(this.currentFilename))
				break;

			// The loader must already have registered the loaded map under this filename.
			AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
			if (newCache == null)
				break;

			if (newCache != null) {
				newCache.deleteCallback = this.deleteCallback;
				newCache.statusCallback = this.statusCallback;
				// The live map is merged into the loaded one, so the loaded map, holding both data
				// sets, becomes the live map below.
				if (newCache != this.cacheMap && this.cacheMap != null) {
					// The loaded cache differs from the live one:
					// merge the live data set into it.
					newCache.mergeFrom(this.cacheMap);
				}
				// Re-registers under currentFilename, so a later save writes the merged map to the
				// live cache file.
				this.cacheMap = newCache;
				AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
			}

			// The file is looked up in the app's private files directory and deleted in the
			// background. The delete result is ignored.
			File file = getFileStreamPath(filename);
			String targetPath = file.getAbsolutePath();
			boolean exists = file.exists();
			if (exists) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
					@Override
					public void onComplete(boolean result) {
					}
				});
				task.execute(targetPath);
			}
			// Recorded as not found even when the file was already missing from disk.
			markNotFound(this, filename);

			if (filename != null && filename.length() > 0) {
				// Dropping the registry entry makes getCacheMap return null for the retired
				// filename.
				if (audioMaps != null) audioMaps.remove(filename);
			}
			return true;
		} while (false);

		return false;
	}
}
