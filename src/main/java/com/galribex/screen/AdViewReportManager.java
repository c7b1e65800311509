package com.galribex.screen;

import android.app.Activity;
import android.view.View;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.SdkUtils;
import com.galribex.common.AdLogger;
import com.galribex.common.model.AdRation;
import com.galribex.screen.interstitial.AdInstlInterface;
import com.galribex.screen.spreadscreen.AdSpreadInterface;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * Reports a ration's impressions and clicks to the mediation server and passes the events to the
 * app's listener, which is held by the manager.
 */
public abstract class AdViewReportManager {
	private static String packageName = "";

	private final WeakReference<AdViewManager> adViewManager;

	public AdViewReportManager(AdViewManager adViewManager) {
		this.adViewManager = new WeakReference<AdViewManager>(adViewManager);
	}

	/** Keeps the app's package name for the reports. */
	public static void getAppInfo(Activity activity) {
		if (activity != null) {
			packageName = activity.getPackageName();
		}
	}

	public abstract void notifyDismissAd();

	public abstract void notifyClickAd();

	public abstract void notifyDisplayAd(View view);

	public abstract void notifyReceiveAd(int type, View view);

	public abstract void notifyFailedAd();

	public abstract void notifyFailedAd(String error);

	/** Reports a click on the ration's ad; the app hears it as a click. */
	public void reportClick(AdRation ration) {
		send("/mediation/click", ration);
		try {
			notifyClickAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reports an impression of the ration's ad; the app hears it as the ad being displayed. */
	public void reportImpression(AdRation ration) {
		send("/mediation/impression", ration);
		try {
			notifyDisplayAd(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AdInstlInterface getInstlInterface() {
		AdViewManager manager = adViewManager.get();
		return manager == null ? null : manager.getAdInstlInterface();
	}

	public AdSpreadInterface getSpreadInterface() {
		AdViewManager manager = adViewManager.get();
		return manager == null ? null : manager.getAdSpreadInterface();
	}

	/** GETs SERVER + path with the key, the ration and the package, on a background thread. */
	private void send(String path, AdRation ration) {
		AdViewManager manager = adViewManager.get();
		if (ration == null || manager == null) {
			return;
		}
		try {
			String url = SdkUtils.SERVER + path
					+ "?key=" + URLEncoder.encode(String.valueOf(manager.keyAdView), "UTF-8")
					+ "&type=" + ration.type
					+ "&name=" + URLEncoder.encode(String.valueOf(ration.name), "UTF-8")
					+ "&package=" + URLEncoder.encode(packageName, "UTF-8");
			new Thread(new KyAdBaseView.HttpTask("", url, "GET")).start();
		} catch (Exception e) {
			AdLogger.logError("report failed", e);
		}
	}
}
