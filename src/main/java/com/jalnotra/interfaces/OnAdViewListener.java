package com.jalnotra.interfaces;

import com.jalnotra.KyAdBaseView;

/**
 * The app's listener of a banner or interstitial view.
 */
public interface OnAdViewListener {
	void onAdRecieved(KyAdBaseView view);

	void onAdRecieveFailed(KyAdBaseView view, String reason);

	void onAdDisplayed(KyAdBaseView view);

	void onAdClicked(KyAdBaseView view);

	void onAdClosedAd(KyAdBaseView view);
}
