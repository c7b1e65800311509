package com.galribex.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.galribex.AdNetworkRegistry;
import com.galribex.common.AdLogger;
import com.galribex.common.model.AdRation;
import com.galribex.screen.interstitial.AdInstlManager;
import com.galribex.screen.spreadscreen.AdSpreadManager;

import java.lang.ref.WeakReference;

/**
 * Base of the network adapters. The statics keep the current interstitial and splash adapter,
 * which the managers reach through them.
 */
public abstract class AdViewAdapter {
	private static AdViewAdapter instlAdapter = null;
	private static AdViewAdapter spreadAdapter = null;
	/** A show asked for before any interstitial adapter existed. */
	private static boolean instlShowPending = false;

	public WeakReference<AdInstlManager> adInstlMgr;
	public WeakReference<AdSpreadManager> adSpreadMgr;
	public AdRation ration;
	/** A show was asked for; the ad is shown when it arrives. */
	public boolean isShow = false;

	public void initAdapter(AdInstlManager adInstlManager, AdRation ration) {
	}

	/** Requests the network's ad. */
	public abstract void handle();

	/** Shows the received ad; the base records that a show was asked for. */
	public void showInstl(Context context) {
		isShow = true;
	}

	/** The received ad's view, or null. */
	public View getContent() {
		return null;
	}

	public void reportClickAd(MotionEvent event) {
	}

	public void reportImpressionAd() {
	}

	/** Drops the ad's view. */
	public void clear() {
	}

	public void stopSpreadAd() {
	}

	/**
	 * Makes the interstitial adapter of the ration's type the current one and starts it. A type
	 * with no adapter moves on to the next ration.
	 */
	public static void handleInstl(AdInstlManager adInstlManager, AdRation ration) throws Exception {
		Class adapterClass = AdNetworkRegistry.getInstance().getInstlAdapter(ration.type);
		if (adapterClass == null) {
			AdLogger.logInfo("no adapter for type " + ration.type);
			adInstlManager.rotateThreadedPri();
			return;
		}
		AdViewAdapter adapter = (AdViewAdapter) adapterClass.getDeclaredConstructor().newInstance();
		adapter.adInstlMgr = new WeakReference<AdInstlManager>(adInstlManager);
		adapter.ration = ration;
		// A show still waiting, from before or from an adapter that failed, waits on this one.
		adapter.isShow = instlShowPending || (instlAdapter != null && instlAdapter.isShow);
		instlShowPending = false;
		instlAdapter = adapter;
		adapter.initAdapter(adInstlManager, ration);
		adapter.handle();
	}

	/**
	 * Makes the splash adapter of the ration's type the current one and starts it. A type with no
	 * adapter moves on to the next ration.
	 */
	public static void handleSpread(AdSpreadManager adSpreadManager, AdRation ration) throws Exception {
		Class adapterClass = AdNetworkRegistry.getInstance().getSpreadAdapter(ration.type);
		if (adapterClass == null) {
			AdLogger.logInfo("no adapter for type " + ration.type);
			adSpreadManager.rotateThreadedPri();
			return;
		}
		AdViewAdapter adapter = (AdViewAdapter) adapterClass.getDeclaredConstructor().newInstance();
		adapter.adSpreadMgr = new WeakReference<AdSpreadManager>(adSpreadManager);
		adapter.ration = ration;
		spreadAdapter = adapter;
		adapter.handle();
	}

	/** Shows the current interstitial, or the first to arrive when there is none yet. */
	public static void showAd(Context context) {
		if (instlAdapter == null) {
			instlShowPending = true;
			return;
		}
		boolean received = instlAdapter.getContent() != null;
		instlAdapter.showInstl(context);
		// A received ad is shown now, so nothing is left waiting for the next one.
		if (received) {
			instlAdapter.isShow = false;
		}
	}

	public static void reportInstlClick(MotionEvent event) {
		if (instlAdapter != null) {
			instlAdapter.reportClickAd(event);
		}
	}

	public static void reportInstlImpression() {
		if (instlAdapter != null) {
			instlAdapter.reportImpressionAd();
		}
	}

	/** Clears the current interstitial adapter. */
	public static void recycle() {
		if (instlAdapter != null) {
			instlAdapter.clear();
			instlAdapter = null;
		}
		instlShowPending = false;
	}

	/** Stops the current splash ad. */
	public static void stopSpread() {
		if (spreadAdapter != null) {
			spreadAdapter.stopSpreadAd();
		}
	}
}
