package com.galribex.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.SdkUtils;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.common.AdLogger;
import com.galribex.common.model.AdRation;
import com.galribex.screen.interstitial.AdInstlInterface;
import com.galribex.screen.interstitial.AdInstlReportManager;
import com.galribex.screen.spreadscreen.AdSpreadInterface;
import com.galribex.screen.spreadscreen.AdSpreadReportManager;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base of the interstitial and splash managers: fetches the mediation configuration for the key,
 * then walks its rations (rotateAd for the first, rollover / rotatePriAd for the next) until one
 * network delivers an ad.
 */
public abstract class AdViewManager {
	public Context context;
	public Activity activityReference;
	public String keyAdView;
	public ScheduledExecutorService scheduler;
	public Handler handler = new Handler(Looper.getMainLooper());
	public AdRation nextRation;
	public AdConfigManager adInstlConfigManager;
	public AdConfigManager adSpreadConfigManager;
	public AdInstlReportManager adInstlReportManager;
	public AdSpreadReportManager adSpreadReportManager;
	public WeakReference<ViewGroup> spreadParentView;
	public Drawable spreadBackground;
	public SoftReference<Drawable> spreadLogoDrawable;

	private AdInstlInterface adInstlInterface;
	private AdSpreadInterface adSpreadInterface;

	public AdViewManager(Activity context, String keyAdView) {
		this.context = context;
		this.activityReference = context;
		this.keyAdView = keyAdView;
	}

	public AdViewManager(Activity context, String keyAdView, ViewGroup spreadParent) {
		this(context, keyAdView);
		this.spreadParentView = new WeakReference<ViewGroup>(spreadParent);
	}

	/** Sets the app's interstitial listener. */
	public void setAdInstlInterface(AdInstlInterface adInstlInterface) {
		this.adInstlInterface = adInstlInterface;
	}

	public AdInstlInterface getAdInstlInterface() {
		return adInstlInterface;
	}

	/** Sets the app's splash listener. */
	public void setAdSpreadInterface(AdSpreadInterface adSpreadInterface) {
		this.adSpreadInterface = adSpreadInterface;
	}

	public AdSpreadInterface getAdSpreadInterface() {
		return adSpreadInterface;
	}

	/** Fetches the configuration on the scheduler, then starts with its first ration. */
	public void requestAd() {
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
		scheduler.schedule(new AdRequestTask(this, keyAdView), 0, TimeUnit.SECONDS);
	}

	public void showInstal() {
		showInstal(activityReference);
	}

	/** Shows the received interstitial, or the next one to arrive. */
	public void showInstal(Context context) {
		AdViewAdapter.showAd(context);
	}

	/** Hands nextRation to its adapter; runs on the main thread. */
	public abstract void handle();

	public abstract void rotatePriAd();

	public abstract void rotateAd();

	public abstract void rollover();

	public abstract void clickAdReport(MotionEvent event);

	public abstract void impressionAdReport();

	/** Moves on to the next ration; safe to call from an adapter's callback. */
	public void rotateThreadedPri() {
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				rotatePriAd();
			}
		}, 0, TimeUnit.SECONDS);
	}

	/** Releases the manager's ads; the subclasses say how. */
	public void destroy() {
	}

	public void setBackgroundColor(int color) {
		setBackgroundDrawable(new ColorDrawable(color));
	}

	public void setBackgroundDrawable(Drawable drawable) {
		spreadBackground = drawable;
	}

	public void setLogo(int resid) {
		setLogo(context.getDrawable(resid));
	}

	public void setLogo(Drawable drawable) {
		spreadLogoDrawable = new SoftReference<Drawable>(drawable);
	}

	public SoftReference<Drawable> getSpreadLogoDrawable() {
		return spreadLogoDrawable;
	}

	public Drawable getSpreadBackgroundColor() {
		return spreadBackground;
	}

	/**
	 * Fetches the configuration of a key into the manager, then calls rotateAd. A failed fetch
	 * leaves an empty configuration, so the manager reports that all ads failed.
	 */
	public static class AdRequestTask implements Runnable {
		private final AdViewManager manager;
		private final String key;

		public AdRequestTask(AdViewManager manager, String key) {
			this.manager = manager;
			this.key = key;
		}

		@Override
		public void run() {
			try {
				AdConfigManager config = new AdConfigManager(KyAdBaseView.send(SdkUtils.SERVER + "/config/" + key, null, null));
				manager.adInstlConfigManager = config;
				manager.adSpreadConfigManager = config;
				manager.rotateAd();
			} catch (Throwable e) {
				AdLogger.logError("Caught an exception in AdRequestTask:", e);
			}
		}
	}

	/** Tries nextRation again; scheduled when the network was down. */
	public static class RetryRunnable implements Runnable {
		private final AdViewManager manager;

		public RetryRunnable(AdViewManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			manager.handler.post(new HandleAdRunnable(manager));
		}
	}

	/** Runs the manager's handle(); posted to the main thread. */
	public static class HandleAdRunnable implements Runnable {
		private final AdViewManager manager;

		public HandleAdRunnable(AdViewManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			manager.handle();
		}
	}
}
