/*
 * Intercepts navigation in the HTML ad's WebView and, when the ad's click type is positive, sends
 * it to InstlAdView's confirm dialog or click handling instead of loading it.
 */
package com.jalnotra.galribex;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.utils.SdkUtils;
import com.jalnotra.obj.AdData;

final class ClickUrlWebViewClient extends WebViewClient {

	private InstlAdView adView;
	private AdData adBean;

	ClickUrlWebViewClient(InstlAdView adView, AdData adsBean) {
		this.adView = adView;
		this.adBean = adsBean;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		// When offline or when confirmFlag is not 1, handleClick gets null and opens the stored
		// click URL, not url.
		if (this.adBean.getClickType() > 0) {
			if (SdkUtils.isNetworkAvailable(this.adView.getContext()) && this.adView.retAdBean.getConfirmFlag() == 1) {
				if (TextUtils.isEmpty(url)) {
					url = adBean.getClickUrl();
				}
				this.adView.createConfirmDialog(this.adView.getContext(), url, true);
			} else {
				this.adView.handleClick(null, -2, -2, null);
			}
			return true;
		} else {
			return false;
		}
	}
}
