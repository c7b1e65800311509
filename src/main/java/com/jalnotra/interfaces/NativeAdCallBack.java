package com.jalnotra.interfaces;

import java.util.List;

/**
 * The app's callback of AdViewNative.
 */
public interface NativeAdCallBack {
	void onNativeAdReceived(List nativeAds);

	void onNativeAdReceiveFailed(String reason);

	void onDownloadStatusChange(int status);
}
