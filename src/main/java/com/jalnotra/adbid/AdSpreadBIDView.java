package com.jalnotra.adbid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.interfaces.KySpreadListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.utils.AdMapper;
import com.jalnotra.utils.SdkUtils;


/**
 * The splash ad view: it requests a splash ad, shows it in the parent view above the app's logo,
 * and counts its show time down in the way the app chose with AdSpreadManager.setSpreadNotifyType.
 */
public class AdSpreadBIDView extends KyAdBaseView {
	/** The values of "notify_type" in "sp_spread_info", those of AdSpreadManager. */
	private static final int NOTIFY_NULL = 0;
	private static final int NOTIFY_NUM = 1;
	private static final int NOTIFY_TEXT = 2;
	private static final int NOTIFY_CUSTOM = 3;

	private static final int AD_ID = 30001;
	private static final int LOGO_ID = 30002;

	private ApplyAdBean applyAdBean = null;
	private String bitmapPath = null;
	private final String key;
	private final View parent;
	private final int type;
	private SettleType settleType = SettleType.CPM;
	private Drawable logo;
	private final RelativeLayout parentLayout;
	private TextView notifyView = null;
	private int notifyType = NOTIFY_NUM;
	/** The ad's show time and the seconds of it left, both in seconds. */
	private int ruleTime;
	private int delayTime;
	/** When the countdown began, in uptime ms; each second is counted from it, so none drifts. */
	private long startTime;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable requestRunnable = new Runnable() {
		@Override
		public void run() {
			requestAd();
		}
	};

	private final Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			countDown();
		}
	};

	public AdSpreadBIDView(Activity activity, String key, View parent, int type) {
		super(activity);
		this.key = key;
		this.parent = parent;
		this.type = type;
		this.parentLayout = new RelativeLayout(activity);
		// A splash ad fills the screen.
		adWidth = screenWidth;
		adHeight = screenHeight;
		// The adapter sets the settle type, logo and listener after this returns, so the request
		// is built on the main thread's next turn.
		handler.post(requestRunnable);
	}

	public void setSpreadSettleType(SettleType settleType) {
		this.settleType = settleType;
	}

	public void setLogo(Drawable logo) {
		this.logo = logo;
	}

	/** The layout that holds the ad, its countdown and the logo; the adapter sets its background. */
	public RelativeLayout getParentLayout() {
		return parentLayout;
	}

	public void setSpreadAdListener(KySpreadListener listener) {
		setInstlAdListener(listener);
	}

	/** Stops the request not yet sent and the countdown; no close callback follows. */
	public void cancelAd() {
		handler.removeCallbacks(requestRunnable);
		handler.removeCallbacks(countDownRunnable);
	}

	private void requestAd() {
		initApplyBean(type, 2);
		reqScheduler.execute(new RequestTask("bi=" + applyAdBean.getBundleId() + "&an=" + applyAdBean.getAppName()
				+ "&aid=" + applyAdBean.getAppId() + "&sv=" + applyAdBean.getSdkVersion()
				+ "&cv=" + applyAdBean.getAppVersion() + "&sy=" + applyAdBean.getSystemType()
				+ "&st=" + applyAdBean.getSdkType() + "&as=" + applyAdBean.getAdSize()
				+ "&ac=" + applyAdBean.getAdCount() + "&tm=" + applyAdBean.getTestMode()
				+ "&se=" + applyAdBean.getServiceProvider() + "&ti=" + applyAdBean.getTime()
				+ "&ud=" + applyAdBean.getDeviceId() + "&to=" + applyAdBean.getToken()
				+ "&ro=" + applyAdBean.getOrientation() + "&re=" + applyAdBean.getResolution()
				+ "&dt=" + applyAdBean.getDeviceType() + "&db=" + applyAdBean.getDeviceBrand()
				+ "&lat=" + applyAdBean.getLatitude() + "&lon=" + applyAdBean.getLongitude()
				+ "&nt=" + applyAdBean.getNetType() + "&src=" + applyAdBean.getSource()
				+ "&du=" + applyAdBean.getDensity() + "&ua=" + applyAdBean.getUserAgent()
				+ "&andid=" + applyAdBean.getAndroidId() + "&html5=" + applyAdBean.getHtml5()
				+ "&blac=" + applyAdBean.getBlackList() + "&cid=" + applyAdBean.getCid()
				+ "&ov=" + applyAdBean.getOsVersion() + "&mc=" + applyAdBean.getMacAddress()
				+ "&settle=" + settleType, getConfigUrl(type), 2));
	}

	/** The request's device and app data, as AdInstlBIDView gathers them; sdkType 2 is a splash. */
	public void initApplyBean(int type, int sdkType) {
		applyAdBean = newApplyBean(key, sdkType);
		// 997 gives type 0, 998 type 1.
		applyAdBean.setTargetType(type == 997 ? 0 : 1);
		applyAdBean.setOrientation(SdkUtils.getOrientation(getContext()));
		applyAdBean.setResolution(screenWidth + "x" + screenHeight);
	}

	/** An HTML ad (type 4) needs nothing; any other fetches the first of its images. */
	@Override
	public boolean createBitmap(Object o) {
		AdData ad = (AdData) o;
		if (ad.getAdType() == 4) {
			return true;
		}
		if (null != ad.getImageUrls() && ad.getImageUrls().trim().length() > 0) {
			bitmapPath = SdkUtils.downloadFile(getContext(), ad.getImageHost() + ad.getImageUrls().split(",")[0], 1);
		}
		return bitmapPath != null;
	}

	/**
	 * What 0: shows the ad in the parent, tells the listener it arrived and is shown, reports the
	 * impression and starts the countdown. What 1: tells the listener the reason.
	 */
	@Override
	public void handlerMsgs(Message msg) {
		switch (msg.what) {
			case 0:
				try {
					showAd(adsBean);
				} catch (Exception e) {
					e.printStackTrace();
					if (null != instlAdListener)
						instlAdListener.onConnectFailed(this, e.toString());
					return;
				}
				if (null != instlAdListener)
					instlAdListener.onReceivedAd(this);
				reportImpression(adsBean, retAdBean, applyAdBean);
				if (null != instlAdListener)
					instlAdListener.onDisplayed(this);
				startCountDown();
				break;
			case 1: {
				String errorCode = null == msg.obj ? "" : String.valueOf(msg.obj);
				if (errorCode.equals(""))
					errorCode = "UNKNOW_ERROR";
				if (null != instlAdListener)
					instlAdListener.onConnectFailed(this, errorCode);
				break;
			}
		}
	}

	/** Lays the ad out above the logo, with the ad mark and the countdown, and adds it to the parent. */
	private void showAd(final AdData ad) {
		parentLayout.removeAllViews();
		if (null != logo) {
			ImageView logoView = new ImageView(getContext());
			logoView.setId(LOGO_ID);
			logoView.setImageDrawable(logo);
			RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			parentLayout.addView(logoView, logoParams);
		}
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (null != logo)
			adParams.addRule(RelativeLayout.ABOVE, LOGO_ID);
		parentLayout.addView(createAdView(ad), adParams);

		ImageView adMark = new ImageView(getContext());
		BitmapDrawable markDrawable = new BitmapDrawable(getClass().getResourceAsStream("/assets/logo_banner.png"));
		adMark.setBackgroundDrawable(markDrawable);
		RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(markDrawable.getIntrinsicWidth(), markDrawable.getIntrinsicHeight());
		markParams.addRule(RelativeLayout.ALIGN_BOTTOM, AD_ID);
		markParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parentLayout.addView(adMark, markParams);

		notifyType = getContext().getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE).getInt("notify_type", NOTIFY_NUM);
		if (notifyType == NOTIFY_NUM || notifyType == NOTIFY_TEXT) {
			// The countdown is also the skip button.
			notifyView = new TextView(getContext());
			notifyView.setTextColor(Color.WHITE);
			notifyView.setBackgroundColor(0x80000000);
			int pad = (int) (8 * SdkUtils.getDensity(getContext()));
			notifyView.setPadding(pad, pad / 2, pad, pad / 2);
			notifyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.removeCallbacks(countDownRunnable);
					if (null != instlAdListener)
						instlAdListener.onAdClosedByUser(AdSpreadBIDView.this);
				}
			});
			RelativeLayout.LayoutParams notifyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			notifyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			notifyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			notifyParams.setMargins(0, pad, pad, 0);
			parentLayout.addView(notifyView, notifyParams);
		}

		removeAllViews();
		addView(parentLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		((ViewGroup) parent).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** An AdMapper for an HTML ad (type 4), a web view showing the image through HTML_TEMPLATE for any other. */
	private View createAdView(final AdData ad) {
		if (ad.getAdType() == 4) {
			AdMapper adMapper = new AdMapper(getContext());
			adMapper.setId(AD_ID);
			adMapper.setBackgroundColor(Color.TRANSPARENT);
			adMapper.bindAd(getContext(), ad);
			adMapper.setWebViewClient(new AdWebViewClient(this, ad));
			adMapper.setTouchCallback(new AdMapper.TouchCallback(getContext(), ad, retAdBean, applyAdBean) {
				@Override
				public void onAdClick(MotionEvent event) {
					super.onAdClick(event);
					ad.setDownX((int) event.getX());
					ad.setDownY((int) event.getY());
					ad.setUpX((int) event.getX());
					ad.setUpY((int) event.getY());
				}
			});
			if (ad.getHtml().startsWith("http://"))
				adMapper.loadUrl(ad.getHtml());
			else
				adMapper.loadData(ad.getHtml(), "text/html; charset=UTF-8", null);
			return adMapper;
		}
		WebView webView = new WebView(getContext());
		webView.setId(AD_ID);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// The image fills the screen's width and the height above the logo, in the page's dp.
		double density = SdkUtils.getDensity(getContext());
		int logoHeight = null == logo ? 0 : Math.max(0, logo.getIntrinsicHeight());
		String html = AdMapper.HTML_TEMPLATE
				.replace("image_path", bitmapPath.substring(bitmapPath.lastIndexOf("/") + 1))
				.replace("bitmap_width", (int) (adWidth / density) + "")
				.replace("bitmap_height", (int) ((adHeight - logoHeight) / density) + "");
		webView.loadDataWithBaseURL("file://" + bitmapPath.substring(0, bitmapPath.lastIndexOf("/") + 1), html, "text/html", "UTF-8", "");
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						ad.setDownX((int) event.getX());
						ad.setDownY((int) event.getY());
						return true;
					case MotionEvent.ACTION_UP:
						ad.setUpX((int) event.getX());
						ad.setUpY((int) event.getY());
						if (SdkUtils.isNetworkAvailable(getContext()) && isValidClick(ad, event.getEventTime() - event.getDownTime())
								&& SdkUtils.isActionValid(getContext(), ad.getClickType(), ad.getClickTarget()) && SdkUtils.isClickAllowed(ad, true)) {
							if (retAdBean.getConfirmFlag() == 1)
								createConfirmDialog(getContext(), ad, null, true);
							else
								handleClick(event, ad.getUpX(), ad.getUpY(), null);
						}
						return false;
					default:
						return true;
				}
			}
		});
		return webView;
	}

	private void startCountDown() {
		ruleTime = adsBean.getShowDuration();
		delayTime = ruleTime;
		startTime = SystemClock.uptimeMillis();
		if (notifyType == NOTIFY_TEXT)
			notifyView.setText("跳过");
		countDown();
	}

	/** Shows the seconds left; at 0 the ad's time is up and the listener hears onAdClose. */
	private void countDown() {
		if (notifyType == NOTIFY_NUM)
			notifyView.setText(delayTime + "");
		else if (notifyType == NOTIFY_CUSTOM && null != instlAdListener)
			instlAdListener.onAdNotifyCustomCallback(parentLayout, ruleTime, delayTime);
		if (delayTime <= 0) {
			if (null != instlAdListener)
				instlAdListener.onAdClose(this);
			return;
		}
		delayTime--;
		handler.postAtTime(countDownRunnable, startTime + (ruleTime - delayTime) * 1000L);
	}

	/** Reports the click and runs its action on url, or the ad's own click URL. */
	@Override
	public void handleClick(MotionEvent event, int x, int y, String url) {
		int rpRtn = reportClick(event, x, y, applyAdBean, adsBean, retAdBean);
		clickEvent(getContext(), adsBean, url);
		if (rpRtn == 0 && null != instlAdListener)
			instlAdListener.onAdClicked(this);
	}
}
