/*
 * Callback that receives a download's status as a plain integer code.
 */
package com.jalnotra.interfaces;

public interface DownloadStatusListener {
	void onDownloadStatusChange(int status);
}
