package com.galribex.screen.interstitial;

import android.view.View;

/**
 * The app's interstitial listener, set with AdViewManager.setAdInstlInterface.
 */
public interface AdInstlInterface {
	void onAdDismiss();

	void onDisplayAd();

	void onClickAd();

	/** type is the network type of the ad (997, 998). */
	void onReceivedAd(int type, View view);

	void onReceivedAdFailed(String error);
}
