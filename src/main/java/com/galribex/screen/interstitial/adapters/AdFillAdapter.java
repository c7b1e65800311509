/*
 * Interstitial adapter, registered as network type 997, that drives an AdInstlBIDView. handle
 * builds the view and sets its display mode. It also registers this adapter as the listener, and
 * the view then calls back with receive, fail, click and close events. isRecieved marks a received
 * ad not yet shown. The base class's isShow marks a show request made before the ad arrived, so
 * the ad is shown once, at whichever comes last. adFillView is static, so every instance shares
 * the last view.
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

public class AdFillAdapter extends AdViewAdapter implements AdInstlListener {

	public static final int NOTIFYRECEIVEADOK = 0;
	public static final int NOTIFYRECEIVEADERROR = 1;
	public static final int NOTIFYREFRESHGIF = 2;
	public static HashMap reportMaps = null;
	public static AdInstlBIDView adFillView = null;
	private Activity activity = null;
	public static AdInstlListener onAdListener = null;
	private AdViewReportManager adReportManager;
	private boolean isRecieved = false;

	private static int networkType() {
		// Registry key for this adapter.
		return 997;
	}

	public static void load(AdNetworkRegistry registry) {
		try {
			// Class.forName throws rather than returning null, so a missing class is caught and
			// the adapter stays unregistered.
			if (Class.forName("com.jalnotra.adbid.AdInstlBIDView") != null)
				registry.register(networkType(), AdFillAdapter.class);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void initAdapter(AdInstlManager adInstlManager, AdRation ration) {
		activity = adInstlManager.activityReference;
	}

	@Override
	public void handle() {
		AdLogger.logInfo("Into AdFill");
		// The final boolean makes the ad closable only when the switcher is CANCLOSED.
		AdInstlManager adInstlManager = adInstlMgr.get();
		// The last argument makes the ad closable only when the switcher is CANCLOSED.
		adFillView = new AdInstlBIDView(activity, adInstlManager.keyAdView,
						997, AdViewTargeting.getInstlSwitcher() == AdViewTargeting.InstlSwitcher.CANCLOSED);
		// Any display mode other than DIALOG_MODE falls back to a popup window.
		if (AdViewTargeting.getInstlDisplayMode() == AdViewTargeting.InstlDisplayMode.DIALOG_MODE)
			adFillView.setDisplayMode(AdInstlBIDView.DISPLAYMODE_DIALOG);
		else
			adFillView.setDisplayMode(AdInstlBIDView.DISPLAYMODE_POPUPWINDOWS);
		adFillView.setInstlAdListener(this);
	}

	@Override
	public void onAdClosedByUser(KyAdBaseView view) {
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup adView, int errCode,
			int requestType) {

	}

	@Override
	public void onReceivedAd(KyAdBaseView adView) {
		try {
			AdLogger.logInfo("onReceivedAd");
			// Keeps the view delivered by the callback in the shared static field.
			adFillView = (AdInstlBIDView) adView;
			// Set before the app is told, so showInstl and getContent can use the ad right away.
			isRecieved = true;
			adInstlMgr.get().AdReceiveAd(ration.type,
					adFillView.getDialogView());
			// With no earlier show request, the ad waits for showInstl.
			if (!isShow)
				return;

			// Both flags are cleared so the ad is shown only once.
			isRecieved = false;
			isShow = false;
			if (AdViewTargeting.getInstlControlMode() == AdViewTargeting.InstlControlMode.UNSPECIFIED) {
				// A null activity is passed on to AdInstlBIDView.showInstl.
				show(null);
			} else {
				SdkUtils.logDebug("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectFailed(KyAdBaseView view, String msg) {
		try {
			AdLogger.logInfo("onConnectFailed:" + msg);
			if (this.adInstlMgr == null) {
				return;
			}
			AdInstlManager instlManager = this.adInstlMgr.get();
			if (instlManager != null) {
				// A connection failure asks the manager to rotate to the next priority ration.
				instlManager.rotateThreadedPri();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClicked(KyAdBaseView view) {
		try {
			AdLogger.logInfo("onAdClicked");
			if (this.adInstlMgr == null) {
				return;
			}
			if (adReportManager == null) {
				// The report manager is created lazily, and show and reportImpressionAd reuse it.
				adReportManager = new AdInstlReportManager(adInstlMgr.get());
			}
			adReportManager.reportClick(ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClose(KyAdBaseView adView) {
		AdLogger.logInfo("onAdClose");
		try {
			if (adInstlMgr != null) {
				adInstlMgr.get().AdDismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showInstl(Context c) {
		try {
			if (isRecieved == true) {
				// The flag is used up, so a second showInstl call does not show the same ad again.
				isRecieved = false;

				if (AdViewTargeting.getInstlControlMode() == AdViewTargeting.InstlControlMode.UNSPECIFIED) {
					show((Activity) c);
				} else {
					SdkUtils.logDebug("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
				}
			}
			super.showInstl(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getContent() {
		try {
			// In USERCONTROL mode the view is returned even before receipt; an exception here ends
			// in null.
			if ((isRecieved) || (AdViewTargeting.getInstlControlMode() == AdViewTargeting.InstlControlMode.USERCONTROL)) {
				return adFillView.getDialogView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onAdReady(KyAdBaseView view) {
	}

	@Override
	public void onDisplayed(KyAdBaseView view) {
	}

	@Override
	public void reportClickAd(MotionEvent event) {
		try {
			super.reportClickAd(event);
			// The base report runs first, then the click is passed to the view.
			if (adFillView != null)
				adFillView.clickAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(Activity context) {
		try {
			if (adReportManager == null) {
				adReportManager = new AdInstlReportManager(adInstlMgr.get());
			}
			// The impression report, which the app hears as onDisplayAd, is made only when
			// showInstl returns true.
			if (this.adFillView.showInstl(context)) {
				this.adReportManager.reportImpression(this.ration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportImpressionAd() {
		try {
			super.reportImpressionAd();
			if (adReportManager == null) {
				adReportManager = new AdInstlReportManager(adInstlMgr.get());
			}
			adReportManager.reportImpression(ration);
			// Reports to both the report manager and the view itself.
			if (adFillView != null)
				adFillView.reportImpression();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		// Drops the dialog view, then the static view object, which holds the Activity.
		if (adFillView != null)
			adFillView.setDialogView(null);
		adFillView = null;
	}
}
