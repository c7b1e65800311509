/*
 * Interstitial adapter, registered as network type 998, that drives a shared static AdInstlBIDView
 * much as the 997 adapter does. handle builds the view from the Context taken in initAdapter and
 * registers this adapter as the listener. onReceivedAd either shows the ad at once, if a show was
 * already requested, or keeps it until showInstl. The two paths are coordinated through isRecieved
 * and the base class's isShow. clear empties only the view's dialog and keeps the static
 * reference.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.SdkUtils;
import com.jalnotra.adbid.AdInstlBIDView;
import com.jalnotra.interfaces.AdInstlListener;
import com.galribex.AdNetworkRegistry;
import com.galribex.AdViewTargeting;
import com.galribex.common.AdLogger;
import com.galribex.common.model.AdRation;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.screen.AdViewReportManager;
import com.galribex.screen.interstitial.AdInstlManager;
import com.galribex.screen.interstitial.AdInstlReportManager;

import java.util.HashMap;

public class AdViewBIDAdapter extends AdViewAdapter implements AdInstlListener {

	public static final int NOTIFYRECEIVEADOK = 0;
	public static final int NOTIFYRECEIVEADERROR = 1;
	public static final int NOTIFYREFRESHGIF = 2;
	public static HashMap reportMaps = null;
	public static AdInstlBIDView adInstlBIDView = null;
	private Context context = null;
	public static AdInstlListener onAdListener = null;
	private AdViewReportManager adReportManager;
	private boolean isRecieved = false;

	private static int networkType() {
		// Registry key for this adapter.
		return 998;
	}

	public static void load(AdNetworkRegistry registry) {
		try {
			// A missing class makes Class.forName throw; the catch leaves the adapter
			// unregistered.
			if (Class.forName("com.jalnotra.adbid.AdInstlBIDView") != null)
				registry.register(networkType(), AdViewBIDAdapter.class);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void initAdapter(AdInstlManager adInstlMgr, AdRation ration) {
		context = adInstlMgr.activityReference;
	}

	@Override
	public void handle() {
		AdLogger.logInfo("Into AdBid");
		AdInstlManager adInstlManager;
		// If the manager reference yields null, no view is built and no callbacks follow.
		if ((adInstlManager = adInstlMgr.get()) == null) {
			return;
		}
		adInstlBIDView = new AdInstlBIDView(context,
						adInstlManager.keyAdView, 998, AdViewTargeting.getInstlSwitcher() == AdViewTargeting.InstlSwitcher.CANCLOSED);
		if (AdViewTargeting.getInstlDisplayMode() == AdViewTargeting.InstlDisplayMode.DIALOG_MODE)
			adInstlBIDView.setDisplayMode(AdInstlBIDView.DISPLAYMODE_DIALOG);
		else
			adInstlBIDView.setDisplayMode(AdInstlBIDView.DISPLAYMODE_POPUPWINDOWS);
		adInstlBIDView.setInstlAdListener(this);
	}

	@Override
	public void onAdClosedByUser(KyAdBaseView adView) {
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup adView, int errCode, int requestType) {
	}

	@Override
	public void onDisplayed(KyAdBaseView adView) {
	}

	@Override
	public void clear() {
		try {
			if (adInstlBIDView != null) {
				// Exceptions are ignored silently here, unlike the other callbacks.
				adInstlBIDView.setDialogView(null);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceivedAd(KyAdBaseView adView) {
		AdLogger.logInfo("onReceivedAd");
		try {
			// Marked ready before the app is told, so getContent and showInstl see the ad.
			isRecieved = true;
			adInstlBIDView = (AdInstlBIDView) adView;
			adInstlMgr.get().AdReceiveAd(ration.type,
					adInstlBIDView.getDialogView());
			// With no earlier show request, the ad waits for showInstl.
			if (!isShow)
				return;
			// Both flags are cleared so this ad is shown only once.
			isRecieved = false;
			isShow = false;
			if (AdViewTargeting.getInstlControlMode() == AdViewTargeting.InstlControlMode.UNSPECIFIED) {
				show(null);
			} else {
				SdkUtils.logDebug("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectFailed(KyAdBaseView adView, String msg) {
		AdLogger.logInfo("onConnectFailed:" + msg);
		try {
			// Returns early only when both the run mode is TEST and the manager reference is null;
			// otherwise it asks for priority rotation.
			if (AdViewTargeting.getRunMode() == AdViewTargeting.RunMode.TEST
					&& adInstlMgr == null) {
				return;
			}
			adInstlMgr.get().rotateThreadedPri();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClicked(KyAdBaseView adView) {
		AdLogger.logInfo("onAdClicked");
		try {
			// A report manager is made only when a manager reference exists, and the click is
			// reported only if one is then available.
			if (adReportManager == null && adInstlMgr != null)
				adReportManager = new AdInstlReportManager(adInstlMgr.get());
			if (adReportManager != null)
				adReportManager.reportClick(ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClose(KyAdBaseView adView) {
		AdLogger.logInfo("onAdClose");
		try {
			if (adInstlMgr != null)
				adInstlMgr.get().AdDismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showInstl(Context c) {
		// The base showInstl runs before the receipt check here.
		super.showInstl(c);
		if (isRecieved == true) {
			// Consumes the ready flag, so repeated calls show the ad once.
			isRecieved = false;
			if (AdViewTargeting.getInstlControlMode() == AdViewTargeting.InstlControlMode.UNSPECIFIED) {
				show(c);
			} else {
				SdkUtils.logDebug("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
			}
		}
	}

	@Override
	public void onAdReady(KyAdBaseView adView) {

	}

	@Override
	public View getContent() {
		try {
			// USERCONTROL returns the view even before receipt; an exception gives null.
			if ((isRecieved == true)
					|| (AdViewTargeting.getInstlControlMode() == AdViewTargeting.InstlControlMode.USERCONTROL))
				return adInstlBIDView.getDialogView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void reportClickAd(MotionEvent event) {
		try {
			super.reportClickAd(event);
			if (adInstlBIDView != null) {
				adInstlBIDView.clickAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportImpressionAd() {
		try {
			AdLogger.logInfo("reportImpressionAd");
			super.reportImpressionAd();
			if (adReportManager == null) {
				// Created lazily and reused for later impression reports.
				adReportManager = new AdInstlReportManager(adInstlMgr.get());
			}
			adReportManager.reportImpression(ration);
			if (adInstlBIDView != null) {
				adInstlBIDView.reportImpression();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(Context c) {
		try {
			// c is cast to Activity; onReceivedAd passes null here.
			if (adInstlBIDView.showInstl((Activity) c)) {
				AdInstlReportManager adInstlReportManager;
				// Reuses the manager's own report manager when it has one, otherwise reports
				// through a new one.
				if (adInstlMgr.get().adInstlReportManager == null)
					adInstlReportManager = new AdInstlReportManager(
							adInstlMgr.get());
				else
					adInstlReportManager = adInstlMgr.get().adInstlReportManager;
				adInstlReportManager.reportImpression(ration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
