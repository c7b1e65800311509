package com.jalnotra.interfaces;

import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;

/**
 * Callbacks of an ad view (banner, interstitial or splash) to the code that created it.
 */
public interface AdInstlListener {
	void onReceivedAd(KyAdBaseView view);

	void onConnectFailed(KyAdBaseView view, String msg);

	void onAdReady(KyAdBaseView view);

	void onDisplayed(KyAdBaseView view);

	void onAdClicked(KyAdBaseView view);

	void onAdClose(KyAdBaseView view);

	void onAdClosedByUser(KyAdBaseView view);

	void onAdNotifyCustomCallback(ViewGroup adLayout, int ruleTime, int delayTime);
}
