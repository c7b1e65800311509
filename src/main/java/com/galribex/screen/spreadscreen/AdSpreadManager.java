/*
 * Drives a splash-screen ad. rotateAd, rotatePriAd and rollover each choose the next ration from
 * adSpreadConfigManager and post a HandleAdRunnable on the handler. handle then does one of three
 * things: it reports AD_ALL_FAILED when no ration is left, retries after 5 seconds when the
 * network is down, or passes the ration to the adapter layer. The host sets the logo and
 * background here, and the adapters read them back when they build their view. Adapter events come
 * back through the Ad* methods, which forward them to the report manager's spread interface.
 */
package com.galribex.screen.spreadscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotra.utils.SdkUtils;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.screen.AdViewManager;
import com.galribex.screen.AdViewReportManager;
import com.galribex.common.AdLogger;

import java.lang.ref.SoftReference;
import java.util.concurrent.TimeUnit;

/**
 * Splash-screen manager. It takes rations from adSpreadConfigManager, hands each one to
 * AdViewAdapter.handleSpread, and forwards adapter events to the spread interface held by
 * adSpreadReportManager.
 */
public class AdSpreadManager extends AdViewManager {

    public static final int NOTIFY_NULL = 0;
    public static final int NOTIFY_NUM = 1;
    public static final int NOTIFY_TEXT = 2;
    public static final int NOTIFY_CUSTOM = 3;

    /**
     * The report manager is created before anything else, because every Ad* forwarding method
     * reads its spread interface and skips the call when it is null.
     */
    public AdSpreadManager(Activity context, String keyAdView, ViewGroup view) {
        super(context, keyAdView, view);

        adSpreadReportManager = new AdSpreadReportManager(this);
        AdViewReportManager.getAppInfo(context);
    }

    @Override
    public void destroy() {
        // Cancels any retry that handle has scheduled and not yet run. Does nothing when scheduler
        // is null.
        if (scheduler != null)
            scheduler.shutdownNow();
    }

    public void setSpreadNotifyType(Context ctx, int index) {
        // Stored in the private preferences file "sp_spread_info" under the key "notify_type". It
        // uses the ctx argument, not this manager's context.
        SharedPreferences sp = ctx.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("notify_type", index);
        // commit writes synchronously, so the value is already saved when this method returns.
        ed.commit();
    }

    @SuppressWarnings("unused")
    public void notifySpreadAdStop() {
        AdViewAdapter.stopSpread();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Wrapping the colour in a ColorDrawable means that colour and drawable backgrounds end up
        // in the same field, and adapters only ever read a Drawable.
        setBackgroundDrawable(new ColorDrawable(color));
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        spreadBackground = drawable;
    }

    @Override
    public void setLogo(int resid) {
        // Decodes the resource into a bitmap and hands it to the Drawable overload, so both
        // overloads store the logo the same way.
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resid));
        setLogo(bd);
    }

    @Override
    public void setLogo(Drawable drawable) {
        // The garbage collector may clear a SoftReference under memory pressure. Readers must
        // check both the reference and get() for null, as the adapters do.
        this.spreadLogoDrawable = new SoftReference<Drawable>(drawable);
    }

    @Override
    public SoftReference<Drawable> getSpreadLogoDrawable() {
        return this.spreadLogoDrawable;
    }

    @Override
    public Drawable getSpreadBackgroundColor() {
        return this.spreadBackground;
    }

    /**
     * The null checks and the catch make a missing interface or a failing callback a silent no-op
     * instead of an exception thrown back into the adapter.
     */
    public void AdReceiveAd(View adView) {
        try {
            if (null != adSpreadReportManager && null != adSpreadReportManager.getSpreadInterface()) {
                adSpreadReportManager.getSpreadInterface().onAdReceived(adView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps to onAdClosedByUser, while AdDismiss below maps to onAdSpreadPrepareClosed. Adapters
     * call this one from onAdClosedByUser and AdDismiss from onAdClose.
     */
    public void AdDismissByUser() {
        try {
            if (null != adSpreadReportManager && null != adSpreadReportManager.getSpreadInterface()) {
                adSpreadReportManager.getSpreadInterface().onAdClosedByUser();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void AdDismiss() {
        try {
            if (null != adSpreadReportManager && null != adSpreadReportManager.getSpreadInterface()) {
                adSpreadReportManager.getSpreadInterface().onAdSpreadPrepareClosed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handle passes the code "AD_ALL_FAILED" here when the ration chain is exhausted.
     */
    public void AdFailed(String errcode) {

        try {

            if (null != adSpreadReportManager && null != adSpreadReportManager.getSpreadInterface()) {
                adSpreadReportManager.getSpreadInterface().onAdReceiveFailed(errcode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void AdReceiveAd(int adType, View adView) {
        try {
            if (null != adSpreadReportManager && null != adSpreadReportManager.getSpreadInterface()) {
                adSpreadReportManager.getSpreadInterface().onAdReceived(adView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The layout and both ints are passed through unchanged. The adapters supply them from
     * onAdNotifyCustomCallback(type, sec).
     */
    public void AdCustomNotify(ViewGroup adLayout, int ruleTime, int delayTime) {
        try {
            if (null != adSpreadReportManager && null != adSpreadReportManager.getSpreadInterface()) {
                adSpreadReportManager.getSpreadInterface().onAdNotifyCustomCallback(adLayout, ruleTime, delayTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle() {
        try {
            // A null nextRation means the config manager returned no ration, so the host is told
            // that all ads failed and nothing further is posted.
            if (nextRation == null) {
                AdLogger.logDebug("nextRation is null!");
                AdFailed("AD_ALL_FAILED");
                return;
            } else if (!SdkUtils.isNetworkAvailable(context)) {
                AdLogger.logInfo("network is unavailable");
                // try again in 5 seconds
                scheduler.schedule(new AdViewManager.RetryRunnable(this), 5, TimeUnit.SECONDS);

                return;
            }
            AdLogger.logDebug(String.format("Showing ad:\nname: %s", nextRation.name));
            AdViewAdapter.handleSpread(this, nextRation);
        } catch (Throwable e) {
            AdLogger.logError("Caught an exception in adapter:", e);
            rollover();
        }
    }

    @Override
    public void rotatePriAd() {
        AdLogger.logInfo("Rotating Pri Ad");
        // Does the same as rollover, but also logs.
        nextRation = adSpreadConfigManager.getRollover();
        handler.post(new AdViewManager.HandleAdRunnable(this));
    }

    @Override
    public void rotateAd() {

        AdLogger.logInfo("Rotating Ad");
        // getRation is used here, while rotatePriAd and rollover use getRollover.
        nextRation = adSpreadConfigManager.getRation();
        handler.post(new AdViewManager.HandleAdRunnable(this));
    }

    /**
     * Click and impression reports are made by the adapters through their own
     * AdSpreadReportManager, so these overrides are empty.
     */
    @Override
    public void clickAdReport(MotionEvent event) {

    }

    @Override
    public void rollover() {
        nextRation = adSpreadConfigManager.getRollover();
        handler.post(new AdViewManager.HandleAdRunnable(this));
    }

    @Override
    public void impressionAdReport() {

    }

}
