/*
 * Callbacks the app implements to hear of a splash ad's arrival, failure, display and closing, and
 * to get the ad's layout with two times.
 */
package com.galribex.screen.spreadscreen;

import android.view.View;
import android.view.ViewGroup;

/**
 * The app's splash listener, set with AdViewManager.setAdSpreadInterface.
 */
public interface AdSpreadInterface {
	void onAdReceived(View view);

	void onAdClosedByUser();

	void onAdSpreadPrepareClosed();

	void onAdReceiveFailed(String error);

	void onAdNotifyCustomCallback(ViewGroup adLayout, int ruleTime, int delayTime);

	void onAdDisplayAd();

	void onAdClosedAd();
}
