package com.jalnotra.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnotra.interfaces.AdLayoutListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.utils.AdMapper;

import java.util.HashMap;

/**
 * An interstitial's layout. Its first child is the ad's area, which holds the image web view
 * (id 20001), or for an HTML ad its AdMapper (id 20004), or for a custom image ad (type 2) the
 * image (id 20006) with its click strip (id 20005) at the bottom; the close button and the ad
 * mark lie over it.
 */
public class AdLayout extends RelativeLayout {
	private AdLayoutListener layoutListener;
	private AdMapper adWebView;
	private WebView webView;
	private LinearLayout contentLayout;
	private ImageView closeButton;

	public AdLayout(Context context, ApplyAdBean applyAdBean, AdData adData) {
		super(context);
	}

	public void setLayoutListener(AdLayoutListener listener) {
		this.layoutListener = listener;
	}

	/** Tells the listener of state 0 when the layout is shown. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (layoutListener != null) {
			layoutListener.onStateChanged(0);
		}
	}

	/**
	 * The interstitial's size, "instlWidth" and "instlHeight": the ad's own size (600x500 when
	 * unknown), grown with the density and kept within nine tenths of the screen.
	 */
	public HashMap<String, Object> calcLayoutParams(Integer width, Integer height) {
		int w = width == null || width <= 0 ? 600 : width;
		int h = height == null || height <= 0 ? 500 : height;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float scale = Math.min(dm.density, Math.min(dm.widthPixels * 0.9f / w, dm.heightPixels * 0.9f / h));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("instlWidth", (int) (w * scale));
		params.put("instlHeight", (int) (h * scale));
		return params;
	}

	/** Builds the views for the ad type; showMark adds the ad mark, canClose shows the close button. */
	public void initLayout(HashMap<String, Object> params, String bitmapPath, boolean canClose, boolean showMark, int adType) {
		removeAllViews();
		int instlWidth = (Integer) params.get("instlWidth");
		int instlHeight = (Integer) params.get("instlHeight");
		RelativeLayout adArea = new RelativeLayout(getContext());
		LayoutParams areaParams = new LayoutParams(instlWidth, instlHeight);
		areaParams.addRule(CENTER_IN_PARENT);
		addView(adArea, areaParams);
		LayoutParams fill = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		switch (adType) {
			case 4:
				adWebView = new AdMapper(getContext());
				adWebView.setId(20004);
				adArea.addView(adWebView, fill);
				break;
			case 2:
				ImageView image = new ImageView(getContext());
				image.setId(20006);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				if (bitmapPath != null) {
					image.setImageBitmap(BitmapFactory.decodeFile(bitmapPath));
				}
				adArea.addView(image, fill);
				contentLayout = new LinearLayout(getContext());
				contentLayout.setId(20005);
				LayoutParams strip = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, instlHeight * 140 / 600);
				strip.addRule(ALIGN_PARENT_BOTTOM);
				adArea.addView(contentLayout, strip);
				break;
			default:
				webView = new WebView(getContext());
				webView.setId(20001);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				adArea.addView(webView, fill);
				break;
		}
		if (showMark) {
			ImageView mark = new ImageView(getContext());
			mark.setImageDrawable(new BitmapDrawable(getResources(), getClass().getResourceAsStream("/assets/logo_banner.png")));
			LayoutParams markParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			markParams.addRule(ALIGN_PARENT_BOTTOM);
			markParams.addRule(ALIGN_PARENT_RIGHT);
			adArea.addView(mark, markParams);
		}
		closeButton = new ImageView(getContext());
		closeButton.setId(20002);
		closeButton.setImageDrawable(new BitmapDrawable(getResources(), getClass().getResourceAsStream("/assets/close_ad_btn.png")));
		closeButton.setVisibility(canClose ? VISIBLE : GONE);
		int side = (int) (32 * getResources().getDisplayMetrics().density);
		LayoutParams closeParams = new LayoutParams(side, side);
		closeParams.addRule(ALIGN_PARENT_TOP);
		closeParams.addRule(ALIGN_PARENT_RIGHT);
		adArea.addView(closeButton, closeParams);
	}

	public AdMapper getAdWebView() {
		return adWebView;
	}

	public WebView getWebView() {
		return webView;
	}

	public LinearLayout getContentLayout() {
		return contentLayout;
	}

	public ImageView getCloseButton() {
		return closeButton;
	}
}
