/*
 * Report manager for splash ads. Receive, display and dismiss notifications are relayed to the
 * spread interface when one is present, as onAdReceived, onAdDisplayAd and onAdClosedAd. Click and
 * failure notifications do nothing, and reportImpression and reportClick defer to the base class.
 * Besides the instance AdSpreadManager creates, each adapter lazily builds its own instance to
 * send click and impression reports.
 */
package com.galribex.screen.spreadscreen;

import android.view.View;

import com.galribex.screen.AdViewReportManager;
import com.galribex.common.model.AdRation;

public class AdSpreadReportManager extends AdViewReportManager {


    public AdSpreadReportManager(AdSpreadManager adSpreadManager) {
        super(adSpreadManager);
    }

    @Override
    public void notifyClickAd() {
    }

    @Override
    public void notifyFailedAd() {

    }

    @Override
    public void notifyFailedAd(String errcode) {

    }

    @Override
    public void notifyReceiveAd(int adType, View adView) {

        if (null != getSpreadInterface()) {
            getSpreadInterface().onAdReceived(adView);
        }
    }

    @Override
    public void notifyDisplayAd(View adView) {
        if (null != getSpreadInterface()) {
            getSpreadInterface().onAdDisplayAd();
        }
    }

    @Override
    public void notifyDismissAd() {

        if (null != getSpreadInterface()) {
            getSpreadInterface().onAdClosedAd();
        }
    }

    @Override
    public void reportImpression(AdRation ration) {
        super.reportImpression(ration);
    }

    @Override
    public void reportClick(AdRation ration) {
        super.reportClick(ration);
    }
}
