/*
 * Runs ad file downloads one at a time on a background thread, each started by an intent whose
 * data string is the URL. A client that binds gets the service through DownloadBinder.getService
 * and sets the listener that notifyStatus calls.
 */
package com.galribex;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalnotra.interfaces.DownloadStatusListener;
import com.jalnotra.utils.SdkUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the file of a download ad, the URL in its start intent's data, and tells the bound
 * listener of each status: STATUS_STARTED, then STATUS_DONE or STATUS_FAILED.
 */
public class DownloadService extends Service {
	public static final int STATUS_STARTED = 0;
	public static final int STATUS_DONE = 1;
	public static final int STATUS_FAILED = 2;

	private final DownloadBinder binder = new DownloadBinder();
	/**
	 * A single thread runs queued downloads one after another, in the order onStartCommand
	 * received them.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private DownloadStatusListener listener;

	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setDownloadStatusListener(DownloadStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A restarted service can get a null intent; like an intent without data, it only ends
		// this start request, and stopSelf(startId) stops the service only if no later start came
		// in.
		final String url = intent == null ? null : intent.getDataString();
		if (url == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// STARTED goes out on the calling thread before the download is queued, while DONE or
		// FAILED comes later from the executor thread.
		notifyStatus(STATUS_STARTED);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String path = SdkUtils.downloadFile(DownloadService.this, url, 2);
				// A null path from downloadFile counts as a failure.
				notifyStatus(path != null ? STATUS_DONE : STATUS_FAILED);
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * With no listener set yet, the status is dropped.
	 */
	private void notifyStatus(int status) {
		if (listener != null) {
			listener.onDownloadStatusChange(status);
		}
	}
}
