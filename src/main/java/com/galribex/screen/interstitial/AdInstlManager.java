/*
 * Runs interstitial ad requests and rotation. requestAd throttles calls and schedules an
 * AdRequestTask on a one-thread scheduler. handle passes the current ration to
 * AdViewAdapter.handleInstl. It retries after 5 seconds when offline and reports failure when no
 * ration is left. The rotate and rollover methods pick the next ration from adInstlConfigManager
 * and post a HandleAdRunnable to handler, so handle runs again. The Ad* methods forward lifecycle
 * events to the app's interstitial interface through adInstlReportManager. They print and swallow
 * any exception.
 */
package com.galribex.screen.interstitial;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.jalnotra.utils.SdkUtils;
import com.galribex.common.AdLogger;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.screen.AdViewManager;
import com.galribex.screen.AdViewReportManager;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdInstlManager extends AdViewManager {
	/**
	 * Static, so the throttle is shared by every manager instance; it holds whole seconds, and 0
	 * lets the first request through.
	 */
	private static long lastRequestTime=0;//上次请求时间戳
	
	public AdInstlManager(Activity context, String keyAdView) {
		super(context, keyAdView);
		adInstlReportManager = new AdInstlReportManager(this);
		AdViewReportManager.getAppInfo(context);
	}
	
	@Override
	public void showInstal() {
		super.showInstal();
	}
	
	@Override
	public void showInstal(Context context) {
		AdViewAdapter.showAd(context);
	}
	
	@Override
	public void requestAd() {
		long nowTime=System.currentTimeMillis()/1000;
		// Both sides are whole seconds from integer division, so this only rejects a request in
		// the same second: 1000.9s and 1001.1s give 1000 and 1001, a gap of 1, which passes.
		if(nowTime-lastRequestTime<=0.5){
			AdFailed("REQUEST_TOO_SHORT");
			return;
		}
		// Created lazily and reused by handle for its offline retries.
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
		scheduler.schedule(new AdRequestTask(this,keyAdView), 0,
				TimeUnit.SECONDS);
		// Only accepted requests move the timestamp, so rejected calls never extend the wait.
		lastRequestTime=System.currentTimeMillis()/1000;
	}

	public void AdDismiss(){
		try{
			if(adInstlReportManager!=null&&null!=adInstlReportManager.getInstlInterface())
				adInstlReportManager.getInstlInterface().onAdDismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void  AdDisplay(){
		try{
			if(adInstlReportManager!=null&&null!=adInstlReportManager.getInstlInterface())
				adInstlReportManager.getInstlInterface().onDisplayAd();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void AdClicked(){
		try{
			if(adInstlReportManager!=null&&null!=adInstlReportManager.getInstlInterface())
				adInstlReportManager.getInstlInterface().onClickAd();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void  AdReceiveAd(int type,View view){
		try{
			if(adInstlReportManager!=null&&null!=adInstlReportManager.getInstlInterface())
				adInstlReportManager.getInstlInterface().onReceivedAd(type, view);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void AdFailed(String error){
		try{
			if(adInstlReportManager!=null&&null!=adInstlReportManager.getInstlInterface())
				adInstlReportManager.getInstlInterface().onReceivedAdFailed(error);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle() {
		try {
			// A null ration means the config manager has no ration left to try.
			if (nextRation == null) {
				AdLogger.logDebug("nextRation is null!");
				AdFailed("All_AD_FAILED");
				return;
			}
			if (!SdkUtils.isNetworkAvailable(context)) {
				AdLogger.logInfo("network is unavailable");
				// Uses the scheduler created in requestAd; handle is retried through RetryRunnable
				// instead of failing.
				scheduler.schedule(new RetryRunnable(this), 5, TimeUnit.SECONDS);
				return;
			}
			String msg = String.format("Showing ad:\nname: %s", nextRation.name);
			AdLogger.logDebug(msg);
			AdViewAdapter.handleInstl(this, nextRation);
		} catch (Throwable e) {
			AdLogger.logError("Caught an exception in adapter:", e);
			// Any throwable from the adapter moves on to the next ration instead of reaching the
			// caller.
			rollover();
		}
	}

	public void notifyAdFailed() {
		rotatePriAd();
	}

	public void notifyAdSucceed() {
		impressionAdReport();
	}

	@Override
	public void rotatePriAd() {
		AdLogger.logInfo("Rotating Pri Ad");
		// Takes the rollover ration, as rollover does; posting to handler runs handle on the
		// handler's thread.
		nextRation = adInstlConfigManager.getRollover();
		handler.post(new HandleAdRunnable(this));
	}

	@Override
	public void rotateAd() {
		AdLogger.logInfo("Rotating Ad");
		// Unlike the priority rotation, this starts again from getRation.
		nextRation = adInstlConfigManager.getRation();
		handler.post(new HandleAdRunnable(this));
	}

	@Override
	public void rollover() {
		nextRation = adInstlConfigManager.getRollover();
		handler.post(new HandleAdRunnable(this));
	}
	@Override
	public void clickAdReport(MotionEvent event) {
		AdViewAdapter.reportInstlClick(event);
		
	}
	@Override
	public void impressionAdReport() {
		AdViewAdapter.reportInstlImpression();//报告展示当前广告
		
	}
	
	@Override
	public void destroy(){
		AdViewAdapter.recycle();
		// shutdownNow also cancels any pending network retry or request task.
		if (scheduler != null)
			scheduler.shutdownNow();
	}
}
