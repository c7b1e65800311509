/*
 * Splash adapter backed by AdSpreadBIDView, registered only when that class can be loaded. handle
 * builds the view inside the manager's spread parent, applies the settle type, logo and
 * background, then registers itself as the view's listener. The listener callbacks forward
 * receive, close and custom-notify events to AdSpreadManager and send clicks and impressions
 * through a lazily created AdSpreadReportManager. Connect failures other than REQUEST_TIMEOUT make
 * the manager rotate. The adSpreadManager field is set only in handle, so the callbacks that test
 * it return early until handle has run.
 */
package com.galribex.screen.spreadscreen.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.adbid.AdSpreadBIDView;
import com.jalnotra.interfaces.KySpreadListener;
import com.galribex.AdNetworkRegistry;
import com.galribex.AdViewTargeting;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.screen.interstitial.AdInstlManager;
import com.galribex.screen.spreadscreen.AdSpreadManager;
import com.galribex.screen.spreadscreen.AdSpreadReportManager;
import com.galribex.common.AdLogger;
import com.galribex.common.model.AdRation;

public class AdFillSpreadAdapter extends AdViewAdapter implements KySpreadListener {

	private AdSpreadReportManager adReportManager;

	private AdSpreadBIDView adViewRTBSpread = null;

	private AdSpreadManager adSpreadManager;

	public static void load(AdNetworkRegistry registry) {
        try {
			// If the class is absent, Class.forName throws ClassNotFoundException, and the catch
			// skips registration.
			Class clazz = Class.forName("com.jalnotra.adbid.AdSpreadBIDView");
			if(clazz!=null)registry.registerAdapter(networkType(), AdFillSpreadAdapter.class);

        } catch (ClassNotFoundException e) {
			// bid view not available, adapter is not registered
        }
	}

	/**
	 * The same value is passed as a literal to AdSpreadBIDView in handle, so the two must be kept
	 * in step.
	 */
	private static int networkType() {
		return 997;
	}

	/**
	 * Not used by the splash flow, which sets itself up in handle.
	 */
	@Override
	public void initAdapter(AdInstlManager adInstlManager, AdRation ration) {

	}

	@Override
	public void handle() {

		// Cached in a field so that later listener callbacks reach the same manager. If the
		// reference returns null, handle stops without creating a view.
		adSpreadManager = adSpreadMgr.get();
		if (adSpreadManager == null) {
			return;
		}

		Activity activity = adSpreadManager.activityReference;

		if (activity == null) {
			return;
		}

		adViewRTBSpread = new AdSpreadBIDView(activity, adSpreadManager.keyAdView, adSpreadManager.spreadParentView.get(), 997);
		// SPREAD_CPM maps to CPM. Any other targeting value, including null, maps to CPC.
		adViewRTBSpread.setSpreadSettleType(AdViewTargeting.getAdSpreadSettleType() == AdViewTargeting.AdSpreadSettleType.SPREAD_CPM
				? KyAdBaseView.SettleType.CPM : KyAdBaseView.SettleType.CPC);

		// Two checks are needed: the SoftReference is null if no logo was set, and its get() is
		// null if the logo was collected.
		if (null != adSpreadManager.getSpreadLogoDrawable()) {

			if (null != adSpreadManager.getSpreadLogoDrawable().get()) {
				adViewRTBSpread.setLogo(adSpreadManager.getSpreadLogoDrawable().get());
			}
		}

		// Applied to the view's parent layout, only when the host set a colour or drawable.
		if (null != adSpreadManager.getSpreadBackgroundColor()) {
			adViewRTBSpread.getParentLayout().setBackgroundDrawable(adSpreadManager.getSpreadBackgroundColor());
		}
		adViewRTBSpread.setSpreadAdListener(this);
	}

	@Override
	public void onReceivedAd(KyAdBaseView ad) {
		try {
			AdLogger.logInfo("onReceivedAd");
			if (adSpreadManager == null) {
				return;
			}

			adSpreadManager.AdReceiveAd(ad);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onAdClicked(KyAdBaseView ad) {
		try {
			AdLogger.logInfo( "onAdClicked");

			// Tests adSpreadMgr rather than the cached field, so clicks are reported even if
			// handle did not cache a manager.
			if (adSpreadMgr == null) {
				return;
			}

			// Created on first use and shared with onDisplayed, so each adapter instance makes at
			// most one report manager.
			if (adReportManager == null) {
				adReportManager = new AdSpreadReportManager(adSpreadMgr.get());
			}

			adReportManager.reportClick(ration);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClose(KyAdBaseView ad) {

		try {
			AdLogger.logInfo( "onAdClose");
			if (adSpreadManager == null) {
				return;
			}

			adSpreadManager.AdDismiss();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClosedByUser(KyAdBaseView ad) {
		try {
			AdLogger.logInfo( "onAdClose");
			if (adSpreadManager == null) {
				return;
			}
			adSpreadManager.AdDismissByUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup adLayout, int type, int sec) {

		try {

			AdLogger.logInfo( "onAdCustomCallback");
			if (adSpreadManager == null) {
				return;
			}
			adSpreadManager.AdCustomNotify(adLayout, type, sec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdReady(KyAdBaseView ad) {

	}

	@Override
	public void onConnectFailed(KyAdBaseView ad, String msg) {
		try {
			AdLogger.logInfo("onConnectFailed:" + msg);
			if (adSpreadMgr == null) {
				return;
			}
			// A REQUEST_TIMEOUT message leads to no rotation. Any other message triggers
			// rotateThreadedPri. A null msg throws inside the try and is only printed.
			if (!msg.equals("REQUEST_TIMEOUT")) {

				AdSpreadManager spreadManager = adSpreadMgr.get();
		
				if (spreadManager != null)
					spreadManager.rotateThreadedPri();

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onDisplayed(KyAdBaseView ad) {

		try {

			if (adReportManager == null) {
				adReportManager = new AdSpreadReportManager(adSpreadMgr.get());
			}

			// Each display reports an impression for the ration inherited from AdViewAdapter.
			adReportManager.reportImpression(ration);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void stopSpreadAd() {
		try {
			// Null until handle has built the view, so a stop before that does nothing.
			if (adViewRTBSpread != null) {
				adViewRTBSpread.cancelAd();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
