/*
 * Routes interstitial events to the app's interface from getInstlInterface(). Each notify method
 * does nothing when that interface is null. Click and impression reporting is left to the base
 * AdViewReportManager.
 */
package com.galribex.screen.interstitial;

import android.view.View;

import com.galribex.common.model.AdRation;
import com.galribex.screen.AdViewReportManager;

public class AdInstlReportManager extends AdViewReportManager {

	public AdInstlReportManager(AdInstlManager adViewMgr) {
		super(adViewMgr);
	}

	

	@Override
	public void notifyDismissAd() {
		if(null!=getInstlInterface())
		getInstlInterface().onAdDismiss();
	}

	@Override
	public void notifyClickAd() {
		if(null!=getInstlInterface())
		getInstlInterface().onClickAd();	
	}

	@Override
	public void notifyDisplayAd(View view) {
		if(null!=getInstlInterface())
		getInstlInterface().onDisplayAd();
	}

	@Override
	public void notifyReceiveAd(int type, View view) {
		if(null!=getInstlInterface())
		getInstlInterface().onReceivedAd(type, view);
	}
	
	

	@Override
	public void notifyFailedAd() {
		// A failure without a message reaches the app as an empty error string.
		if(null!=getInstlInterface())
		getInstlInterface().onReceivedAdFailed("");
	}
	
	@Override
	public void notifyFailedAd(String error) {
		if(null!=getInstlInterface())
		getInstlInterface().onReceivedAdFailed(error);
		
	}
	@Override
	public void reportClick(AdRation ration) {
		super.reportClick(ration);
		
	}



	@Override
	public void reportImpression(AdRation ration) {

		super.reportImpression(ration);
		
	}
	
	
	
}
