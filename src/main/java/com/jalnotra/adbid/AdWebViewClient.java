/*
 * Routes link loads in an HTML ad's web view into the ad's click handling. When clickIntercept is
 * positive, every load is cancelled and, if the network, action and click checks pass, it goes to
 * createConfirmDialog or handleClick according to confirmFlag. Otherwise the web view loads the
 * URL itself.
 */
package com.jalnotra.adbid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.SdkUtils;
import com.jalnotra.obj.AdData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class AdWebViewClient extends WebViewClient {
	private KyAdBaseView adView = null;
	private AdData adData = null;

	AdWebViewClient(KyAdBaseView adView, AdData adData) {
		this.adView = adView;
		this.adData = adData;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (adData.getUrlType() == 4) {
			try {
				if (url.contains("?url=")) {
					// For urlType 4 the text after the first ?url= is encoded, e.g. a?url=b&c=1
					// becomes a?url=b%26c%3D1.
					url = url.substring(0, url.indexOf("?url=")) + "?url="+ URLEncoder.encode(url.substring(url.indexOf("?url=")+ 5), "UTF-8");
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (adData.getClickIntercept() > 0) {
			if (SdkUtils.isNetworkAvailable(adView.getContext())
					&& SdkUtils.isActionValid(adView.getContext(), adData.getClickType(),
							adData.getClickTarget())
					&& SdkUtils.isClickAllowed(adData, false)) {
				if (adView.retAdBean.getConfirmFlag() == 1)
					adView.createConfirmDialog(adView.getContext(), adData,
							url, false);
				else
					adView.handleClick(null, -2, -2, url);

			}
			return true;
		}
		return false;
	}
}
