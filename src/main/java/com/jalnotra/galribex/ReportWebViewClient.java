/*
 * Sends every navigation in the image ad's WebView to InstlAdView's click handling and always
 * returns true, so the WebView never loads the URL itself, even offline.
 */
package com.jalnotra.galribex;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.utils.SdkUtils;
import com.jalnotra.obj.AdData;

final class ReportWebViewClient extends WebViewClient {

	private InstlAdView adView;
	private AdData adBean;

	ReportWebViewClient(final InstlAdView adView, final AdData adsBean) {
		this.adView = adView;
		this.adBean = adsBean;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (SdkUtils.isNetworkAvailable(this.adView.getContext())) {
			if (this.adView.retAdBean.getConfirmFlag() == 1) {
				String urlTemp = url;

				if (TextUtils.isEmpty(urlTemp)) {
					urlTemp = adBean.getClickUrl();
				}
				this.adView.createConfirmDialog(this.adView.getContext(), adBean, urlTemp, true);
			} else {
				// handleClick replaces a null or empty url with the ad's click URL.
				this.adView.handleClick(null, -2, -2, url);
			}
		}
		return true;
	}
}
