/*
 * Streams a URL's content into a local file on the worker thread and reports each stage as a local
 * broadcast built by broadcast(). HTTP responses must be 2xx. A bare MIME type listed in
 * UNACCEPTABLE_MIME_TYPES is refused. Both checks run before the target file is created. Any
 * IOException, including a malformed or null URL, ends in a single ERROR broadcast whose message
 * describes it.
 */
package com.syrelix.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, reporting DOWNLOADING, PROGRESS and then DOWNLOADED, or ERROR or
 * CANCELLED. Every broadcast carries the start intent's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set by onDestroy() on the main thread and polled by the worker between chunks.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fromUri = intent.getStringExtra("com.syrelix.app.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.syrelix.app.extra.TO_PATH");
		String accept = intent.getStringExtra("com.syrelix.app.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syrelix.app.extra.UNACCEPTABLE_MIME_TYPES");
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			if (accept != null) connection.setRequestProperty("Accept", accept);
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// Integer division keeps only the status class: 204 gives 2 and passes, while 301
				// gives 3 and is reported as an error.
				if (code / 100 != 2) {
					sendError(intent, "HTTP " + code + " from " + fromUri);
					return;
				}
			}
			String mimeType = connection.getContentType();
			// Parameters are stripped, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A
			// missing type stays null and is refused only if the list contains null.
			if (mimeType != null) mimeType = mimeType.split(";")[0].trim();
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(intent, "Unacceptable content type " + mimeType + " from " + fromUri);
				return;
			}
			send(broadcast(intent, "com.syrelix.app.FileDownloader.broadcast.DOWNLOADING"));
			// This is -1 when the server gives no length, and the value is passed on unchanged in
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
				byte[] buffer = new byte[65536];
				// The loop ends when read() returns -1 at end of stream. A PROGRESS broadcast with
				// the running byte count follows every chunk written.
				for (int count; (count = in.read(buffer)) > 0; ) {
					// The check follows the read, so a cancel is noticed only when the next chunk
					// arrives, and that chunk is not written.
					if (this.cancelled) break;
					out.write(buffer, 0, count);
					bytes += count;
					Intent progress = broadcast(intent, "com.syrelix.app.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.syrelix.app.extra.PROGRESS_BYTES", bytes);
					progress.putExtra("com.syrelix.app.extra.TOTAL_BYTES", total);
					send(progress);
				}
			}
			if (this.cancelled) {
				// The partial file is removed before CANCELLED is sent, so DOWNLOADED is reached
				// only after the stream has been read to its end.
				new File(toPath).delete();
				send(broadcast(intent, "com.syrelix.app.FileDownloader.broadcast.CANCELLED"));
				return;
			}
			send(broadcast(intent, "com.syrelix.app.FileDownloader.broadcast.DOWNLOADED"));
		} catch (IOException e) {
			sendError(intent, e.toString());
		}
	}

	private void sendError(Intent request, String message) {
		Intent error = broadcast(request, "com.syrelix.app.FileDownloader.broadcast.ERROR");
		error.putExtra("com.syrelix.app.extra.ERROR_MESSAGE", message);
		send(error);
	}

	private static Intent broadcast(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrelix.app.extra.FROM_URI", request.getStringExtra("com.syrelix.app.extra.FROM_URI"));
		intent.putExtra("com.syrelix.app.extra.TO_PATH", request.getStringExtra("com.syrelix.app.extra.TO_PATH"));
		intent.putExtra("com.syrelix.app.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.syrelix.app.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.syrelix.app.extra.AUTOPLAY", request.getBooleanExtra("com.syrelix.app.extra.AUTOPLAY", false));
		intent.putExtra("com.syrelix.app.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.syrelix.app.extra.AUTOPLAY_INTENT"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
