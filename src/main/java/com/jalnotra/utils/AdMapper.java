package com.jalnotra.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.obj.NativeAdBean;
import com.jalnotra.obj.RetAdBean;

/**
 * The web view that shows an HTML ad, or an image through HTML_TEMPLATE, and tells its touch
 * callback of each press and release.
 */
public class AdMapper extends WebView {

	/** Shows the image image_path, relative to the page's base URL, at bitmap_width by bitmap_height. */
	public static final String HTML_TEMPLATE = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
			+ "<body style=\"margin:0;padding:0;\"><img src=\"image_path\" width=\"bitmap_width\" height=\"bitmap_height\"/></body></html>";

	private TouchCallback touchCallback;
	private AdData adData;

	public AdMapper(Context context) {
		super(context);
	}

	/** Readies the view for the HTML ad. */
	@SuppressLint("SetJavaScriptEnabled")
	public void bindAd(Context context, AdData ad) {
		this.adData = ad;
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	public void setTouchCallback(TouchCallback callback) {
		this.touchCallback = callback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchCallback != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchCallback.onAdClick(event);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchCallback.onAdTouch(event);
			}
		}
		return super.onTouchEvent(event);
	}

	/** Hears the presses (onAdClick) and releases (onAdTouch) on an ad's page. */
	public static class TouchCallback {
		protected final Context context;
		protected final AdData adData;
		protected final RetAdBean retAdBean;
		protected final ApplyAdBean applyAdBean;

		public TouchCallback(Context context, AdData adData, RetAdBean retAdBean, ApplyAdBean applyAdBean) {
			this.context = context;
			this.adData = adData;
			this.retAdBean = retAdBean;
			this.applyAdBean = applyAdBean;
		}

		public void onAdClick(MotionEvent event) {
		}

		public void onAdTouch(MotionEvent event) {
		}
	}

	public static class Converter {
		/** The native ad that the app receives for an ad's native part. */
		public static NativeAdBean toNativeAd(Object rawData) {
			return rawData instanceof NativeAdBean ? (NativeAdBean) rawData : null;
		}
	}
}
