/*
 * A banner ad view that requests ads on a shared scheduler, builds child views for whatever ad
 * type comes back, and reloads on a timer. The constructor calls requestAd, which schedules an
 * AdRequestTask; that task checks visibility, network and screen lock, fills applyAdBean through
 * initApplyBean and schedules a RequestTask with the query string. handlerMsgs takes the outcome:
 * on success AdLoader.load clears the view, lays out the new ad through initLayout, starts its
 * text and flip animations and schedules the next request. The requestPending flag, shared by all
 * these tasks, keeps a single request queued at a time; visible and firstRequest decide when a
 * visibility change may start one. Touches go to onTouch and then to handleClick, which reports
 * the click and notifies both listeners.
 */
package com.jalnotra.adbid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.AdMapper;
import com.jalnotra.utils.Rotate3dAnimation;
import com.jalnotra.utils.SdkUtils;
import com.jalnotra.interfaces.OnAdViewListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the touch listener on the ad surface and the close button, so every click
 * and close passes through onTouch.
 */
public class AdViewBIDView extends KyAdBaseView implements View.OnTouchListener {

	public static final int BANNER_AUTO_FILL = 0;

	public static final int BANNER_480X75 = 2;
	public static final int BANNER_728X90 = 3;
	public static final int BANNER_SMART = 5;

	/**
	 * Only this view is ever added, once a request has been built. During a screen lock it tells
	 * whether an earlier request already went out.
	 */
	private ArrayList pendingViews = null;

	private ApplyAdBean applyAdBean = null;
	private String appId;

	/**
	 * Local path of the last downloaded image, written by createBitmap and read by initLayout and
	 * AdLoader. Nothing here clears it, so it carries over from one ad to the next.
	 */
	private String bitmapPath = null;

	/**
	 * Static, so it is shared by every instance. AdLoader sets it to adHeight - 1 before the title
	 * and description start switching.
	 */
	private static int slideDistance = 30;
	/**
	 * -1 turns automatic refresh off. setReFreshTime stores any other value as at least 15
	 * seconds.
	 */
	private int refreshSeconds;

	/**
	 * Its parity picks the flip direction. It starts at 1, so the first handled ad only records
	 * the flip centre, the second (count 2) turns to +90 and the third (count 3) turns to -90.
	 */
	private int count = 1;
	private int adType;

	private boolean closeButtonVisible;
	private boolean openAnimation;
	private boolean impressionReported;
	/**
	 * Cleared when the window becomes GONE; a queued AdRequestTask then stops without requesting.
	 */
	private boolean visible;
	/**
	 * Stays true until requestAd receives a nonzero delay.
	 */
	private boolean firstRequest;
	/**
	 * Set when a request task is scheduled and cleared by the code that wants the next one.
	 */
	private boolean requestPending;

	private AdViewBIDView(final Context context, final String keyAdView, final int type, final int adSize,
		final int reserved) {
		super(context);
		this.closeButtonVisible = true;
		// adSize must be stored before calcAdSize so that adWidth and adHeight exist for the
		// layout calls below and for the first request.
		super.adSize = adSize;
		calcAdSize();
		this.refreshSeconds = -1;
		this.adType = type;
		this.appId = keyAdView;
		this.visible = true;
		this.firstRequest = true;
		if (this.pendingViews == null) {
			this.pendingViews = new ArrayList();
		}
		// A zero delay keeps firstRequest true, so window visibility changes do not start another
		// request until a refresh delay has been used.
		this.requestAd(0);
		// An empty placeholder reserves the full width and the ad height until an ad arrives;
		// AdLoader.load removes it with removeAllViews.
		this.addView(new RelativeLayout(this.getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			this.adHeight));
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.adHeight));
		this.invalidate();
	}

	/**
	 * Constructor for the banner ad view
	 *
	 * @param context
	 *      the context object.
	 * @param keyAdView
	 *      the app ID of the publisher.
	 * @param adSize
	 *      the banner size.
	 */
	public AdViewBIDView(final Context context, final String keyAdView, final int adSize) {
		// Uses 998, the default request type from the javadoc; initApplyBean maps it to target
		// type 1.
		this(context, keyAdView, 998, adSize, -1);
	}

	/**
	 * Constructor for the banner ad view
	 *
	 * @param context
	 *      the context object.
	 * @param keyAdView
	 *      the app ID of the publisher.
	 * @param type
	 *          the request type: 998 (default), 997 or 996.
	 * @param adSize
	 *      the banner size.
	 */
	public AdViewBIDView(final Context context, final String keyAdView, final int type, final int adSize) {
		this(context, keyAdView, type, adSize, -1);
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Called on every visibility change, but notifyDisplayed reports at most once per view.
		this.notifyDisplayed();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posted so that the listener runs on the UI thread after attachment completes; onAdReady
		// fires on each attach, while the impression check still reports only once.
		this.post(new Runnable() {
			@Override
			public final void run() {
				if (null != AdViewBIDView.this.bannerAdListener) {
					AdViewBIDView.this.bannerAdListener.onAdReady(AdViewBIDView.this);
				}
				AdViewBIDView.this.notifyDisplayed();
			}
		});
	}

	/**
	 * Only one request task is scheduled at a time. Callers that want a new request must first set
	 * requestPending to false, as handlerMsgs, AdLoader.load and RequestRetryTask do. Any nonzero
	 * delay, including -1, also ends the first-request phase, which lets onWindowVisibilityChanged
	 * request again.
	 */
	private void requestAd(final int secondsToLaunch) {
		if (secondsToLaunch != 0) {
			this.firstRequest = false;
		}
		if (this.requestPending) {
			return;
		}
		// reqScheduler is a static from the base class, so every banner shares it. A delay of -1
		// runs at once, because ScheduledExecutorService treats a negative delay as zero, and
		// AdRequestTask then returns without sending a request.
		KyAdBaseView.reqScheduler.schedule(new AdRequestTask(secondsToLaunch), secondsToLaunch, TimeUnit.SECONDS);
		this.requestPending = true;
	}

	public void setOpenAnim(final boolean openAnim) {
		this.openAnimation = openAnim;
	}

	/**
	 * Values from 0 to 14 and values below -1 become 15, -1 stays as "off", and 15 or more is
	 * kept: 5 becomes 15, -3 becomes 15, 30 stays 30. The new value applies only at the next
	 * requestAd call.
	 */
	public void setReFreshTime(int refreshSeconds) {
		if (refreshSeconds >= 0 && refreshSeconds < 15) {
			refreshSeconds = 15;
		}
		if (refreshSeconds < -1) {
			refreshSeconds = 15;
		}
		this.refreshSeconds = refreshSeconds;
	}

	public void setShowCloseBtn(final boolean showCloseBtn) {
		this.closeButtonVisible = showCloseBtn;
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		// INVISIBLE leaves the visible flag unchanged.
		if (visibility == View.VISIBLE) {
			this.visible = true;
			if (!this.firstRequest) {
				// Once past the first request, coming back on screen schedules a refresh with the
				// current refreshSeconds.
				this.requestAd(this.refreshSeconds);
			}
		}
		else if (visibility == View.GONE) {
			this.visible = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The ad size is an upper bound rather than an exact size.
		if (this.adWidth > 0) {
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.adWidth, View.MeasureSpec.AT_MOST);
		}
		if (this.adHeight > 0) {
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.adHeight, View.MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Types 1 and 2 always return true because their image is optional, and type 4 needs none. Type 0 returns true only
	 * when a path is set. bitmapPath is not reset here, so a failed download keeps the previous
	 * path. For type 0 only the first URL in the comma-separated list is downloaded, prefixed with
	 * the image host.
	 */
	@Override
	public boolean createBitmap(final Object o) {
		String[] array = null;
		String imageUrl = null;
		try {
			// adsBean comes from the base class; the ad type chooses which image field is
			// downloaded.
			switch (this.adsBean.getAdType()) {
				case 0: {
					if (this.adsBean != null && null != this.adsBean.getImageUrls()) {
						array = this.adsBean.getImageUrls().split(",");
					}
					
					// With no image URL list, array stays null, so the loop throws and the catch
					// below leaves bitmapPath unchanged.
					for (int i = 0; i < array.length; ++i) 
					{
						array[i] = this.adsBean.getImageHost() + array[i];
					}
					this.bitmapPath = SdkUtils.downloadFile(this.getContext(), array[0], 1);
					break;
				}
				case 1:
				case 2: {
					// A blank or missing image URL leaves imageUrl null, and that null is passed
					// to downloadFile.
					if (this.adsBean.getImageUrl() != null && !this.adsBean.getImageUrl().trim().equals("")) {
						imageUrl = this.adsBean.getImageHost() + this.adsBean.getImageUrl();
					}
					this.bitmapPath = SdkUtils.downloadFile(this.getContext(), imageUrl, 1);
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (this.adsBean.getAdType() == 1 || this.adsBean.getAdType() == 2 || this.adsBean.getAdType() == 4) {
			return true;
		}
		if (this.bitmapPath != null) {
			return true;
		}
		return false;
	}

	@Override
	public void handlerMsgs(final Message message) {
		String failedReason;
		try 
		{
			// A null ad counts as no fill. Both listeners are told, requestPending is cleared and,
			// if refresh is on, the next request is scheduled.
			if (this.adsBean == null) {
				if (this.bannerAdListener != null) {
					this.bannerAdListener.onConnectFailed(this, "NO_FILL");
				}
				if (this.onAdViewListener != null) {
					this.onAdViewListener.onAdRecieveFailed(this, "NO_FILL");
				}
				this.requestPending = false;
				if (this.refreshSeconds != -1) {
					this.requestAd(this.refreshSeconds);
				}
			}
			else {
				// The flip runs only when opening animation is enabled. The first call only stores
				// the centre as half the ad size in integer division (320x50 gives 160, 25) and
				// starts no animation.
				if (this.openAnimation) {
					int direction = -1;
					float startVal;
					float endVal;
					if (this.centerX == 0.0f && this.centerY == 0.0f) {
						this.centerX = this.adWidth / 2;
						this.centerY = this.adHeight / 2;
					}
					else {
						if (this.count % 2 == 1) {
							direction = 1;
							startVal = 0.0f;
							endVal = -90.0f;
						}
						else {
							startVal = 0.0f;
							endVal = 90.0f;
						}
						// Turns the first half, from 0 to plus or minus 90 degrees, over 400 ms.
						// FlipAnimationListener then starts the second half, which brings the new
						// content face on.
						final Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(startVal, endVal, this.centerX, this.centerY);
						rotate3dAnimation.setDuration(400L);
						rotate3dAnimation.setFillAfter(true);
						rotate3dAnimation.setAnimationListener(new FlipAnimationListener(this, direction));
						this.startAnimation(rotate3dAnimation);
					}
					// Counts every message handled while an ad is set, failures included, so the
					// flip direction alternates per message, not per successful ad.
					++this.count;
				}
				// what 0 means an ad was received and what 1 means failure; any other value is
				// ignored.
				final int what = message.what;
				switch (what) {
					default: {
						return;
					}
					case 0: {
						if (this.onAdViewListener != null) {
							this.onAdViewListener.onAdRecieved(this);
						}
						if (this.bannerAdListener != null) {
							this.bannerAdListener.onReceivedAd(this);
						}
						// No refresh is scheduled here, because AdLoader.load clears
						// requestPending and schedules the next request once the layout is built.
						new AdLoader(this.adsBean).load();
						return;
					}
					case 1: {
						failedReason = "";
						try {
							// The retry is scheduled before the reason is read, so a problem
							// reading message.obj does not stop the refresh.
							this.requestPending = false;
							if (this.refreshSeconds != -1) {
								this.requestAd(this.refreshSeconds);
							}
							// String.valueOf turns a null obj into the text "null", so only an
							// empty string is replaced with UNKNOW_ERROR.
							failedReason = String.valueOf(message.obj);
							if (failedReason.equals("")) {
								failedReason = "UNKNOW_ERROR";
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
							failedReason = ex.toString();
						}
						finally {
							// Runs whether or not the block above threw, so both listeners always
							// get a reason.
							if (this.bannerAdListener != null) {
								this.bannerAdListener.onConnectFailed(this, failedReason);
							}
							if (this.onAdViewListener != null) {
								this.onAdViewListener.onAdRecieveFailed(this, failedReason);
							}
						}
					}
				}
			}
		}
		catch (Exception ex3) {
			// Any exception from the layout or listener code is passed to both listeners as its
			// toString text.
			ex3.printStackTrace();
			if (this.bannerAdListener != null) {
				this.bannerAdListener.onConnectFailed(this, ex3.toString());
			}
			if (this.onAdViewListener != null) {
				this.onAdViewListener.onAdRecieveFailed(this, ex3.toString());
			}
			return;
		}
	}

	/**
	 * Builds a slide plus a fade that share one duration and start offset; AnimationSet(false)
	 * lets each keep its own interpolator. For example, (0, 0, 0, -49, 1, 0, 300, 3000) waits 3 s,
	 * then moves up 49 px and fades out over 300 ms. It returns null only if building the set
	 * throws.
	 */
	private static AnimationSet createAnimationSet(final int startX, final int endX, final int startY, final int endY, final float startAlpha, final float endAlpha, final int duration, final int startOffset) {
		AnimationSet set = null;
		try {
			set = new AnimationSet(false);
			final AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
			final TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, startY, endY);
			alphaAnimation.setStartOffset(startOffset);
			alphaAnimation.setDuration(duration);
			translateAnimation.setDuration(duration);
			translateAnimation.setStartOffset(startOffset);
			set.addAnimation(translateAnimation);
			set.addAnimation(alphaAnimation);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return set;
	}

	/**
	 * Fills a new ApplyAdBean on every request, so each request carries a fresh timestamp, network
	 * type and orientation. The time is in whole seconds.
	 */
	public void initApplyBean(int sourceType, final int adType, final int adCount) {
		final long time = System.currentTimeMillis() / 1000L;
		final String[] identifiers = SdkUtils.getIdentifiers(this.getContext());
		(this.applyAdBean = new ApplyAdBean()).setAppId(this.appId);
		this.applyAdBean.setAdCount(adCount);
		this.applyAdBean.setAdType(adType);
		this.applyAdBean.setRequestType(0);
		this.applyAdBean.setNetType(0);
		this.applyAdBean.setSdkVersion(SdkUtils.SDK_VERSION);
		this.applyAdBean.setAppName(SdkUtils.getAppName(this.getContext()));
		this.applyAdBean.setBundleId(this.getContext().getPackageName());
		this.applyAdBean.setAppVersion(SdkUtils.getAppVersion(this.getContext()));
		this.applyAdBean.setPhoneModel(SdkUtils.getPhoneModel(this.getContext()));
		this.applyAdBean.setTime(String.valueOf(time));
		// Maps the request type to a target type: 997 to 0, 998 to 1, 996 to 2. Any other value
		// leaves the target type unset.
		if (sourceType == 997) {
			this.applyAdBean.setTargetType(0);
		}
		else if (sourceType == 998) {
			this.applyAdBean.setTargetType(1);
		}
		else if (sourceType == 996) {
			this.applyAdBean.setTargetType(2);
		}
		this.applyAdBean.setDeviceModel(SdkUtils.getDeviceTypeName());
		this.applyAdBean.setAdCount(SdkUtils.getSdkType());
		this.applyAdBean.setSource(27);
		this.applyAdBean.setNetType(SdkUtils.getNetworkType(this.getContext()));
		this.applyAdBean.setOrientation(SdkUtils.getOrientation(this.getContext()));
		// Index 0 goes to IMSI and index 1 to IMEI, URL-encoded with the one-argument encode,
		// which uses the platform default charset. A null array gives empty strings.
		if (identifiers != null) {
			this.applyAdBean.setImsi(URLEncoder.encode(identifiers[0]));
			this.applyAdBean.setImei(URLEncoder.encode(identifiers[1]));
		}
		else {
			this.applyAdBean.setImsi("");
			this.applyAdBean.setImei("");
		}
		this.applyAdBean.setDeviceModel(0);
		// For a 320x50 banner the size string is "320x50".
		this.applyAdBean.setAdSize(this.adWidth + "x" + this.adHeight);
		this.applyAdBean.setAdWidth(this.adWidth);
		this.applyAdBean.setAdHeight(this.adHeight);
		// Without cell info, the area code and cell id stay unset.
		final int[] cellInfo = SdkUtils.getCellInfo(this.getContext());
		if (cellInfo != null) {
			this.applyAdBean.setAreaCode(cellInfo[0] + "");
			this.applyAdBean.setCid(cellInfo[1] + "");
		}
		final int[] screenSize = SdkUtils.getScreenSize(this.getContext(), true);
		this.applyAdBean.setResolution(screenSize[0] + "x" + screenSize[1]);
		// The token is computed from the bean as it stands here, before the fields below are
		// filled in, so moving lines across this call can change the token.
		this.applyAdBean.setToken(KyAdBaseView.makeBIDMd5Token(this.applyAdBean));
		this.applyAdBean.setDeviceId(SdkUtils.getDeviceId(this.getContext()));
		this.applyAdBean.setUserAgent(this.userAgent);
		this.applyAdBean.setAndroidId(SdkUtils.getAndroidId(this.getContext()));
		this.applyAdBean.setDensity(SdkUtils.getDensity(this.getContext()));
		final SharedPreferences sharedPreferences = this.getContext().getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE);
		// Read from the "sp_dev_info" preferences; it is 0 when no value has been stored.
		this.applyAdBean.setHtml5(sharedPreferences.getInt("html5", 0));
		this.applyAdBean.setServiceProvider(SdkUtils.getSimOperator(getContext()));
		this.applyAdBean.setLanguage(SdkUtils.getLanguage(this.getContext()));
	}


	/**
	 * Adds the child views for the ad type directly to this view and returns this. It returns null
	 * for a null ad or an unknown type. hashMap gives fallback colour strings under title,
	 * subtitle, icon, parent, behave and keyword; Color.parseColor throws on a string it cannot
	 * parse.
	 */
	public View initLayout(final Object o, final HashMap hashMap) {
		final AdData adsBean = (AdData)o;
		if (adsBean == null) {
			return null;
		}
		final double density = SdkUtils.getDensity(this.getContext());
		final AdMapper adMapper = new AdMapper(this.getContext());
		final RelativeLayout relativeLayout = new RelativeLayout(this.getContext());
		// Without a known ad width, the text areas use WRAP_CONTENT.
		final int n = (this.adWidth > 0) ? this.adWidth : RelativeLayout.LayoutParams.WRAP_CONTENT;
		final BitmapDrawable adMarkDrawable = new BitmapDrawable(this.getClass().getResourceAsStream("/assets/logo_banner.png"));
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(n, RelativeLayout.LayoutParams.MATCH_PARENT);
		final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(n, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The action icon is 60% of the height, using integer division: adHeight 50 gives 50 / 10
		// * 6 = 30.
		final RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(this.adHeight / 10 * 6, this.adHeight / 10 * 6);
		final RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(this.adWidth, this.adHeight);
		final RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(this.adWidth, this.adHeight);
		final RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(this.adWidth, this.adHeight);
		final RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(this.adHeight, this.adHeight);
		final RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(this.adHeight, this.adHeight);
		final RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(this.adWidth, this.adHeight);
		RelativeLayout.LayoutParams layoutParams10 = null;
		// scale the ad mark image by screen density
		if (density == 2.0) {
			layoutParams10 = new RelativeLayout.LayoutParams(adMarkDrawable.getBitmap().getWidth(), adMarkDrawable.getBitmap().getHeight());
		}
		else if (density == 3.0) {
			layoutParams10 = new RelativeLayout.LayoutParams((int)(adMarkDrawable.getBitmap().getWidth()*1.5), (int)(adMarkDrawable.getBitmap().getHeight()*1.5));
		}
		else if (density > 3.0) {
			layoutParams10 = new RelativeLayout.LayoutParams((int)(adMarkDrawable.getBitmap().getWidth()*3.0), (int)(adMarkDrawable.getBitmap().getHeight()*3.0));
		}
		else {
			// Any density below 2, such as 1.5, uses three quarters of the bitmap size: a 40 px
			// wide mark becomes 40 / 4 * 3 = 30 px.
			layoutParams10 = new RelativeLayout.LayoutParams((adMarkDrawable.getBitmap().getWidth() / 4) * 3, (adMarkDrawable.getBitmap().getHeight() / 4) * 3);
		}
		final WebView webView = new WebView(this.getContext());
		final TextView textView = new TextView(this.getContext());
		final TextView textView2 = new TextView(this.getContext());
		final ImageView imageView = new ImageView(this.getContext());
		final RelativeLayout relativeLayout2 = new RelativeLayout(this.getContext());
		final RelativeLayout relativeLayout3 = new RelativeLayout(this.getContext());
		final RelativeLayout relativeLayout4 = new RelativeLayout(this.getContext());
		final ImageView imageView2 = new ImageView(this.getContext());
		imageView2.setBackgroundDrawable(adMarkDrawable);
		layoutParams4.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams5.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams10.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Fixed ids let AdLoader.load find these views with findViewById after the layout is
		// built. 10006 is kept for the close button, which onTouch matches.
		adMapper.setId(20003);
		webView.setId(10001);
		textView.setId(10002);
		textView2.setId(10003);
		imageView.setId(10004);
		relativeLayout2.setId(10005);
		relativeLayout3.setId(10008);
		relativeLayout4.setId(10009);
		this.setId(10007);
		textView2.setVisibility(View.GONE);
		// setLayerType exists only from Honeycomb, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adMapper.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		adMapper.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		textView.setTextSize(14.0f);
		textView2.setTextSize(12.0f);
		textView.setMaxLines(2);
		textView2.setMaxLines(2);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView2.setEllipsize(TextUtils.TruncateAt.END);
		// These colours are set for every type; the icon-and-text branch below applies the same
		// choice again.
		if (null != adsBean.getTitleColor() && !adsBean.getTitleColor().equals("")) {
			textView.setTextColor(Color.parseColor(adsBean.getTitleColor()));
		}
		else {
			textView.setTextColor(Color.parseColor((String)hashMap.get("title")));
		}
		if (null != adsBean.getSubtitleColor() && !adsBean.getSubtitleColor().equals("")) {
			textView2.setTextColor(Color.parseColor(adsBean.getSubtitleColor()));
		}
		else {
			textView2.setTextColor(Color.parseColor((String)hashMap.get("subtitle")));
		}
		// Type 4 is HTML in the AdMapper, types 1 and 2 are icon plus text, and type 0 is an image
		// shown in a WebView. Any other type adds nothing and returns null.
		switch (adsBean.getAdType()) {
			default: {
				return null;
			}
			case 4: {
				adMapper.bindAd(this.getContext(), adsBean);
				adMapper.setWebViewClient(new WebViewClient() {
					public final boolean shouldOverrideUrlLoading(final WebView webView, String url) {
						if (adsBean.getUrlType() == 4) {
							try {
								// encode the target passed after "?url="
								if (url.contains("?url=")) {
									url = url.substring(0, url.indexOf("?url=")) + "?url=" + URLEncoder.encode(url.substring(url.indexOf("?url=") + 5), "UTF-8");
								}
							}
							catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
							}
						}
						// With click interception above 0, the click is handled here and true is returned
						// even when the checks fail, so the WebView never follows the link itself.
						// With it 0 or below it returns false and the WebView loads the URL.
						if (adsBean.getClickIntercept() > 0) {
							if (SdkUtils.isNetworkAvailable(AdViewBIDView.this.getContext()) && SdkUtils.isActionValid(AdViewBIDView.this.getContext(), adsBean.getClickType(), adsBean.getClickTarget()) && SdkUtils.isClickAllowed(adsBean, true)) {
								if (AdViewBIDView.this.retAdBean.getConfirmFlag() == 1) {
									AdViewBIDView.this.createConfirmDialog(AdViewBIDView.this.getContext(), adsBean, url, true);
								}
								else {
									AdViewBIDView.this.handleClick(null, -2, -2, url);
								}
							}
							return true;
						}
						return false;
					}
				});
				// A click on the HTML ad records one point as both the press and the release.
				adMapper.setTouchCallback(new AdMapper.TouchCallback(this.getContext(), adsBean, this.retAdBean, this.applyAdBean) {
					public final void onAdClick(final MotionEvent motionEvent) {
						super.onAdClick(motionEvent);
						try {
							adsBean.setDownX((int)motionEvent.getX());
							adsBean.setDownY((int)motionEvent.getY());
							adsBean.setUpX((int)motionEvent.getX());
							adsBean.setUpY((int)motionEvent.getY());
						}
						catch (Exception ex) {}
					}

					public final void onAdTouch(final MotionEvent motionEvent) {
						super.onAdTouch(motionEvent);
					}
				});
				// The HTML view fills the ad size, and the ad mark is pinned to the bottom-right
				// corner above it.
				this.addView(adMapper, layoutParams6);
				this.addView(imageView2, layoutParams10);
				return this;
			}
			case 1:
			case 2: {
				// The icon box gets a background only when an image was downloaded.
				if (this.bitmapPath != null) {
					if (null != adsBean.getBackgroundColor() && !adsBean.getBackgroundColor().equals("")) {
						relativeLayout3.setBackgroundColor(Color.parseColor(adsBean.getBackgroundColor()));
					}
					else {
						relativeLayout3.setBackgroundColor(Color.parseColor((String)hashMap.get("icon")));
					}
				}
				if (null != adsBean.getBackgroundColor() && !adsBean.getBackgroundColor().equals("")) {
					relativeLayout2.setBackgroundColor(Color.parseColor(adsBean.getBackgroundColor()));
				}
				else {
					relativeLayout2.setBackgroundColor(Color.parseColor((String)hashMap.get("parent")));
				}
				if (null != adsBean.getTitleColor() && !adsBean.getTitleColor().equals("")) {
					textView.setTextColor(Color.parseColor(adsBean.getTitleColor()));
				}
				else {
					textView.setTextColor(Color.parseColor((String)hashMap.get("title")));
				}
				if (null != adsBean.getSubtitleColor() && !adsBean.getSubtitleColor().equals("")) {
					textView2.setTextColor(Color.parseColor(adsBean.getSubtitleColor()));
				}
				else {
					textView2.setTextColor(Color.parseColor((String)hashMap.get("subtitle")));
				}
				if (null != adsBean.getBehaveColor() && !adsBean.getBehaveColor().equals("")) {
					relativeLayout4.setBackgroundColor(Color.parseColor(adsBean.getBehaveColor()));
				}
				else {
					relativeLayout4.setBackgroundColor(Color.parseColor((String)hashMap.get("behave")));
				}
				// The image box is 80% of the height: adHeight 50 gives (50 << 3) / 10 = 40.
				final RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams((this.adHeight << 3) / 10, (this.adHeight << 3) / 10);
				relativeLayout3.setGravity(Gravity.CENTER);
				relativeLayout3.addView(webView, layoutParams11);
				imageView.setBackgroundDrawable(new BitmapDrawable(this.getClass().getResourceAsStream(this.getActIcon(adsBean.getIconType()))));
				layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
				relativeLayout4.addView(imageView, layoutParams3);
				layoutParams7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				relativeLayout2.addView(relativeLayout4, layoutParams7);
				layoutParams.width = n - this.adHeight;
				layoutParams11.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (this.bitmapPath != null) {
					// With an image, the text sits to the right of the square image box (id 10008,
					// placed at the left with layoutParams8); without one, it starts at the left
					// edge.
					layoutParams.addRule(RelativeLayout.RIGHT_OF, relativeLayout3.getId());
				}
				else {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				// The left margin is 1/64 of the width, 5 px for a 320 wide ad.
				layoutParams.setMargins(this.adWidth / 64, 0, 0, 0);
				if (this.bitmapPath != null) {
					// The width left for text is the ad width minus the image box and action box,
					// each adHeight wide, minus 1/32 of the width. For 320x50 that is 320 - 100 -
					// 10 = 210 with an image and 320 - 50 - 10 = 260 without.
					layoutParams.width = n - (this.adHeight << 1) - this.adWidth / 32;
					layoutParams2.width = n - (this.adHeight << 1) - this.adWidth / 32;
				}
				else {
					layoutParams.width = n - this.adHeight - this.adWidth / 32;
					layoutParams2.width = n - this.adHeight - this.adWidth / 32;
				}
				textView.setGravity(Gravity.CENTER_VERTICAL);
				relativeLayout2.addView(relativeLayout3, layoutParams8);
				relativeLayout2.addView(textView, layoutParams);
				this.addView(relativeLayout2, layoutParams4);
				// The empty full-size layout is added after the content, so it lies on top and
				// passes every touch to onTouch.
				this.addView(relativeLayout, layoutParams9);
				relativeLayout.setOnTouchListener(this);
				this.addView(imageView2, layoutParams10);
				return this;
			}
			case 0: {
				// For an image ad, the WebView itself receives the touches.
				this.addView(webView, layoutParams5);
				this.addView(imageView2, layoutParams10);
				webView.setOnTouchListener(this);
				return this;
			}
		}
	}

	/**
	 * On ACTION_DOWN it records the press point and returns true so the view keeps receiving
	 * the gesture. ACTION_UP returns false unless an exception is thrown. A click counts only
	 * with a network connection, a valid press duration, valid click parameters and a still-valid
	 * ad. When the confirm flag is 1 a dialog is shown first.
	 */
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				try {
					this.adsBean.setDownX((int)motionEvent.getX());
					this.adsBean.setDownY((int)motionEvent.getY());
				}
				catch (Exception ex) {}
				break;
			}
			case MotionEvent.ACTION_UP: {
				try {
					// The close button (id 10006) only notifies the listeners; every other view
					// takes the click path.
					switch (view.getId()) {
						default: {
							this.adsBean.setUpX((int)motionEvent.getX());
							this.adsBean.setUpY((int)motionEvent.getY());
							// The press duration passed to isValidClick is the event time minus
							// the down time.
							if (SdkUtils.isNetworkAvailable(this.getContext()) && this.isValidClick(this.adsBean, motionEvent.getEventTime() - motionEvent.getDownTime()) && SdkUtils.isActionValid(this.getContext(), this.adsBean.getClickType(), this.adsBean.getClickTarget()) && SdkUtils.isClickAllowed(this.adsBean, true)) {
								if (this.retAdBean.getConfirmFlag() == 1) {
									this.createConfirmDialog(this.getContext(), this.adsBean, null, true);
								}
								else {
									this.handleClick(motionEvent, this.adsBean.getUpX(), this.adsBean.getUpY(), null);
								}
								break;
							}
							break;
						}
						case 10006: {
							if (this.onAdViewListener != null) {
								this.onAdViewListener.onAdClosedAd(this);
							}
							if (this.bannerAdListener != null) {
								this.bannerAdListener.onAdClose(this);
							}
							return false;
						}
					}
					return false;
				}
				catch (Exception ex2) {
					ex2.printStackTrace();
				}
				break;
			}
			default: {
				break;
			}
		}
		// Reached for ACTION_DOWN, for other actions and after an exception in ACTION_UP.
		return true;
	}

	private void notifyDisplayed() {
		// isShown is true only when this view and all its ancestors are visible.
		if (this.isShown()) {
			if (!this.impressionReported) {
				if (this.bannerAdListener != null) {
					this.bannerAdListener.onDisplayed(this);
				}
				if (this.onAdViewListener != null) {
					this.onAdViewListener.onAdDisplayed(this);
				}
				// The impression is reported before the flag is set, so it is sent once per view,
				// not once per ad.
				this.reportImpression(this.adsBean, this.retAdBean, this.applyAdBean);
				this.impressionReported = true;
			}
		}
	}

	@Override
	public void handleClick(final MotionEvent motionEvent, final int upX, final int upY, final String url) {
		// Clicks more than AD_LIFETIME_MS (20 minutes) after the ad arrived are dropped without
		// reporting.
		if (System.currentTimeMillis() - this.adsBean.getReceivedTime() > SdkUtils.AD_LIFETIME_MS) {
			SdkUtils.logDebug("ad has expired");
			return;
		}
		// The order is to report the click, open the target, then notify the listeners. url is
		// null from onTouch and holds the link when the click comes from the HTML ad.
		this.reportClick(motionEvent, upX, upY, this.applyAdBean, this.adsBean, this.retAdBean);
		this.clickEvent(this.getContext(), this.adsBean, url);
		if (this.bannerAdListener != null) {
			this.bannerAdListener.onAdClicked(this);
		}
		if (this.onAdViewListener != null) {
			this.onAdViewListener.onAdClicked(this);
		}
	}

	@Override
	public void setOnAdViewListener(final OnAdViewListener onAdViewListener) {
		super.setOnAdViewListener(onAdViewListener);
	}

	/**
	 * Runs on reqScheduler after the requested delay and decides whether to send a request now,
	 * retry later or stop.
	 */
	final class AdRequestTask implements Runnable
	{
		private int delay = 0;

		public AdRequestTask(final int delay) {
			this.delay = delay;
		}

		@Override
		public final void run() {
			// A scheduler stopped by shutdownNow in the screen-lock branch is replaced with a new
			// single-thread one, so later schedule calls have a live executor.
			if (KyAdBaseView.reqScheduler == null || KyAdBaseView.reqScheduler.isTerminated()) {
				KyAdBaseView.reqScheduler = Executors.newScheduledThreadPool(1);
			}
			if (!AdViewBIDView.this.visible) {
				AdViewBIDView.this.requestPending = false;
				return;
			}
			// A -1 delay comes from refresh being off and ends here without a request.
			if (this.delay == -1) {
				return;
			}
			if (!SdkUtils.isNetworkAvailable(AdViewBIDView.this.getContext())) {
				// Without a network it retries after the same delay, or after 15 seconds when the
				// delay is 0. RequestRetryTask clears requestPending first, and its nonzero delay
				// ends the first-request phase.
				int time = this.delay;
				if (time <= 0) {
					time = 15;
				}
				KyAdBaseView.reqScheduler.schedule(new RequestRetryTask(time), time, TimeUnit.SECONDS);
				return;
			}
			if (SdkUtils.isScreenLocked(AdViewBIDView.this.getContext())) {
				SdkUtils.logDebug("isScreenLocked");
				// retry later with a doubled delay while the screen stays locked
				if (AdViewBIDView.this.pendingViews.contains(AdViewBIDView.this)) {
					// The delay doubles on each locked retry, for example 30, then 60, then 120
					// seconds. requestPending stays set the whole time.
					KyAdBaseView.reqScheduler.schedule(new AdRequestTask(this.delay << 1), this.delay << 1, TimeUnit.SECONDS);
					return;
				}
				for (int i = 0; i < AdViewBIDView.this.pendingViews.size(); ++i) {
					if (AdViewBIDView.this.pendingViews.get(i).equals(AdViewBIDView.this)) {
						AdViewBIDView.reqScheduler.shutdownNow();
						AdViewBIDView.this.pendingViews.remove(i);
					}
				}
				return;
			}
			else {
				if (!AdViewBIDView.this.pendingViews.contains(AdViewBIDView.this)) {
					AdViewBIDView.this.pendingViews.add(AdViewBIDView.this);
				}
				final String configUrl = KyAdBaseView.getConfigUrl(AdViewBIDView.this.adType);
				// adType carries the request type (998, 997 or 996), which initApplyBean maps to a
				// target type. The ad type is 0 and the count is 1.
				AdViewBIDView.this.initApplyBean(AdViewBIDView.this.adType, 0, 1);
				// request parameters for the bid request, spaces removed
				final String params = new StringBuilder("bi=").append(AdViewBIDView.this.applyAdBean.getBundleId()).append("&an=").append(AdViewBIDView.this.applyAdBean.getAppName()).append("&aid=").append(AdViewBIDView.this.applyAdBean.getAppId()).append("&sv=").append(AdViewBIDView.this.applyAdBean.getSdkVersion()).append("&cv=").append(AdViewBIDView.this.applyAdBean.getAppVersion()).append("&sy=").append(AdViewBIDView.this.applyAdBean.getSystemType()).append("&st=").append(AdViewBIDView.this.applyAdBean.getSdkType()).append("&as=").append(AdViewBIDView.this.applyAdBean.getAdSize()).append("&ac=").append(AdViewBIDView.this.applyAdBean.getAdCount()).append("&tm=").append(AdViewBIDView.this.applyAdBean.getTestMode()).append("&se=").append(AdViewBIDView.this.applyAdBean.getServiceProvider()).append("&ti=").append(AdViewBIDView.this.applyAdBean.getTime()).append("&ud=").append(AdViewBIDView.this.applyAdBean.getDeviceId()).append("&to=").append(AdViewBIDView.this.applyAdBean.getToken()).append("&re=").append(AdViewBIDView.this.applyAdBean.getResolution()).append("&ro=").append(AdViewBIDView.this.applyAdBean.getOrientation()).append("&dt=").append(AdViewBIDView.this.applyAdBean.getDeviceType()).append("&db=").append(AdViewBIDView.this.applyAdBean.getDeviceBrand()).append("&lat=").append(AdViewBIDView.this.applyAdBean.getLatitude()).append("&lon=").append(AdViewBIDView.this.applyAdBean.getLongitude()).append("&nt=").append(AdViewBIDView.this.applyAdBean.getNetType()).append("&src=").append(AdViewBIDView.this.applyAdBean.getSource()).append("&du=").append(AdViewBIDView.this.applyAdBean.getDensity()).append("&gd=").append(AdViewBIDView.this.applyAdBean.getGoogleDeviceId()).append("&ua=").append(AdViewBIDView.this.applyAdBean.getUserAgent()).append("&andid=").append(AdViewBIDView.this.applyAdBean.getAndroidId()).append("&html5=").append(AdViewBIDView.this.applyAdBean.getHtml5()).append("&deny=").append(AdViewBIDView.this.applyAdBean.getDensity()).append("&blac=").append(AdViewBIDView.this.applyAdBean.getBlackList()).append("&cid=").append(AdViewBIDView.this.applyAdBean.getCid()).append("&ov=").append(AdViewBIDView.this.applyAdBean.getOsVersion()).append("&mc=").append(AdViewBIDView.this.applyAdBean.getMacAddress()).toString().replace(" ", "");
				// Sent at once on the same single-thread scheduler, after this task returns.
				KyAdBaseView.reqScheduler.schedule(AdViewBIDView.this.new RequestTask(params, configUrl, 0), 0L, TimeUnit.SECONDS);
				return;
			}
		}
	}

	/**
	 * Clears requestPending, which the no-network branch left set, so that requestAd accepts the
	 * new delay.
	 */
	final class RequestRetryTask implements Runnable {
		private int delay = -1;

		public RequestRetryTask(int delay) {
			this.delay = delay;
		}

		@Override
		public final void run() {
			AdViewBIDView.this.requestPending = false;
			AdViewBIDView.this.requestAd(this.delay);
		}
	}

	/**
	 * Starts the second half of the flip once the first half ends, posted so it runs after the
	 * current animation pass.
	 */
	final class FlipAnimationListener implements Animation.AnimationListener
	{
		private final int direction;

		private final View view;

		private FlipAnimationListener(final View view, final int direction) {
			this.direction = direction;
			this.view = view;
		}

		public final void onAnimationStart(final Animation animation) {
		}

		public final void onAnimationEnd(final Animation animation) {
			this.view.post(new FlipAnimationRunnable(this.view, this.direction));
		}

		public final void onAnimationRepeat(final Animation animation) {
		}
	}

	final class FlipAnimationRunnable implements Runnable {
		private final int direction;

		private final View view;

		public FlipAnimationRunnable(final View view, final int direction) {
			this.direction = direction;
			this.view = view;
		}

		@Override
		public final void run() {
			// With no recorded centre, no first half was started, so nothing is completed.
			if (AdViewBIDView.this.centerX == 0.0f && AdViewBIDView.this.centerY == 0.0f) {
				return;
			}
			Rotate3dAnimation rotate3dAnimation;
			// Direction 1 comes from the turn to -90 and finishes from 90 back to 0. Direction -1
			// comes from the turn to +90 and finishes from 270 to 360.
			if (this.direction >= 0) {
				rotate3dAnimation = new Rotate3dAnimation(90.0f, 0.0f, AdViewBIDView.this.centerX, AdViewBIDView.this.centerY);
			}
			else {
				rotate3dAnimation = new Rotate3dAnimation(270.0f, 360.0f, AdViewBIDView.this.centerX, AdViewBIDView.this.centerY);
			}
			rotate3dAnimation.setDuration(400L);
			rotate3dAnimation.setFillAfter(true);
			this.view.startAnimation(rotate3dAnimation);
		}
	}

	/**
	 * Puts one received ad on screen and schedules the next request.
	 */
	final class AdLoader
	{
		private AdData adsBean = null;
		private String desc = null;

		private AdMapper webView = null;
		private WebView bannerWebView = null;
		private TextView titleView = null;
		private String title = null;

		public AdLoader(final AdData adsBean) {
			this.adsBean = adsBean;
		}

		public final void load() {
			// Removes the placeholder or the previous ad before the new layout is added.
			AdViewBIDView.this.removeAllViews();
			// Math.random() * 10 lies in [0, 10), and % 6 folds [6, 10) back onto [0, 4), so
			// indexes 0 to 3 each come up with chance 0.2 and 4 and 5 with chance 0.1. For
			// example, 0.83 gives 8.3 % 6 = 2.3, so index 2.
			final int colorIndex = (int)(Math.random() * 10.0 % 6.0);
			final HashMap set = AdViewBIDView.this.getColorSet(colorIndex);
			final View initLayout = AdViewBIDView.this.initLayout(this.adsBean, set);
			// close button at the right edge
			if (AdViewBIDView.this.closeButtonVisible) {
				// Added after the ad, so it draws on top; its side is a third of the height, 16 px
				// for adHeight 50.
				final ImageView imageView = new ImageView(AdViewBIDView.this.getContext());
				imageView.setId(10006);
				final BitmapDrawable bitmapDrawable = new BitmapDrawable(AdViewBIDView.this.getClass().getResourceAsStream("/assets/close_ad_btn.png"));
				imageView.setClickable(true);
				imageView.setOnTouchListener(AdViewBIDView.this);
				imageView.setBackgroundDrawable(bitmapDrawable);
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AdViewBIDView.this.adHeight / 3, AdViewBIDView.this.adHeight / 3);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				AdViewBIDView.this.addView(imageView, layoutParams);
			}

			// Each lookup is null when the ad type did not create that view, which the checks
			// below allow for.
			this.webView = (AdMapper)initLayout.findViewById(20003);
			this.bannerWebView = (WebView)initLayout.findViewById(10001);
			this.titleView = (TextView)initLayout.findViewById(10002);
			// Type 1 shows a title that later switches with a description. Type 2 shows a single
			// text. Other types set no title.
			switch (this.adsBean.getAdType()) {
				case 1: {
					this.title = this.adsBean.getAdTitle();
					this.desc = this.adsBean.getAdDesc();
					break;
				}
				case 2: {
					this.title = this.adsBean.getAdText();
					break;
				}
			}
			if (this.adsBean.getAdType() == 4) {
				if (this.webView != null && null != this.adsBean.getHtml()) {
					if (!this.adsBean.getHtml().startsWith("http://")) {
						this.webView.loadData(this.adsBean.getHtml(), "text/html; charset=UTF-8", null);
					}
					else {
						this.webView.loadUrl(this.adsBean.getHtml());
					}
				}
			}
			else {
				if (this.bannerWebView != null && null != AdViewBIDView.this.bitmapPath) {
					final String htmlTemplate = AdMapper.HTML_TEMPLATE;
					final String htmlTemplate2 = htmlTemplate.replace("image_path",
						AdViewBIDView.this.bitmapPath.substring(AdViewBIDView.this.bitmapPath.lastIndexOf("/") + 1, AdViewBIDView.this.bitmapPath.length())).replace("bitmap_width",
						AdViewBIDView.this.adWidth + "").replace("bitmap_height", AdViewBIDView.this.adHeight + "");
					this.bannerWebView.loadDataWithBaseURL("file://" + AdViewBIDView.this.bitmapPath.substring(0, AdViewBIDView.this.bitmapPath.lastIndexOf("/") + 1), htmlTemplate2, "text/html",
						"UTF-8", "");
				}
				if (this.title != null && this.titleView != null && this.title.length() > 0) {
					// The text size drops with length: under 10 characters 18, 10 to 14 gives 16,
					// 15 to 20 gives 14, longer gives 12. A 12-character title gets 16.
					if (this.title.length() < 10) {
						this.titleView.setTextSize(18.0f);
					}
					else if (this.title.length() > 9 && this.title.length() <= 14) {
						this.titleView.setTextSize(16.0f);
					}
					else if (this.title.length() > 14 && this.title.length() <= 20) {
						this.titleView.setTextSize(14.0f);
					}
					else {
						this.titleView.setTextSize(12.0f);
					}
					// Text inside curly braces is shown in the palette's keyword colour.
					this.titleView.setText(SdkUtils.highlightKeywords(this.title, "\\{([^\\}]*)\\}", Color.parseColor((String)set.get("keyword"))));
					if (this.desc != null && this.desc.trim().length() > 0) {
						// For a 50 px banner the slide is 49 px. The first animation shows the
						// title for 3 s, then slides it up and fades it out, which starts the
						// TextSwitchListener cycle.
						AdViewBIDView.slideDistance = AdViewBIDView.this.adHeight - 1;
						final AnimationSet set2 = createAnimationSet(0, 0, 0, 0 - AdViewBIDView.slideDistance, 1.0f, 0.0f, 300, 3000);
						set2.setAnimationListener(AdViewBIDView.this.new TextSwitchListener(this.titleView, this.title, this.desc, Color.parseColor((String)set.get("keyword")),
							0, 0, 0));
						this.titleView.setAnimation(set2);
						this.titleView.startAnimation(set2);
					}
				}
			}
			// The next request is queued only after the ad is shown; with refresh off the -1 delay
			// ends in AdRequestTask without a request.
			AdViewBIDView.this.requestPending = false;
			AdViewBIDView.this.requestAd(AdViewBIDView.this.refreshSeconds);
			AdViewBIDView.this.invalidate();
		}
	}

	final class TextSwitchListener implements Animation.AnimationListener
	{
		private int color = 0;

		private TextView titleView = null;
		private int type = 0;

		/**
		 * Both stay 0, so every slide is measured from the text view's own position.
		 */
		private int x = 0;
		private int y = 0;

		private String desc;

		private String titleText;

		public TextSwitchListener(final TextView titleView, final String titleText, final String desc, final int color,
			final int n, final int n2, final int n3) {
			this.titleView = titleView;
			this.titleText = titleText;
			this.desc = desc;
			this.color = color;
		}

		public final void onAnimationStart(final Animation animation) {
		}

		// alternates the title and the description with slide and fade animations
		public final void onAnimationEnd(final Animation animation) {
			String s = "";
			AnimationSet set = null;
			// States cycle 0, 1, 2, 3, 0. In 0 the description fades in from below after 100 ms.
			// In 1 it waits 3.1 s, then slides down and fades out. In 2 the title fades in from
			// above. In 3 it waits 3.1 s, then slides up and fades out.
			switch (this.type) {
				case 0: {
					set = createAnimationSet(this.x, this.x, this.y + AdViewBIDView.slideDistance, this.y, 0.0f, 1.0f, 300, 100);
					s = this.desc;
					this.type = 1;
					if (this.desc.length() < 10) {
						this.titleView.setTextSize(18.0f);
					}
					else if (this.desc.length() > 9 && this.desc.length() <= 14) {
						this.titleView.setTextSize(16.0f);
					}
					else if (this.desc.length() > 14 && this.desc.length() <= 20) {
						this.titleView.setTextSize(14.0f);
					}
					else {
						this.titleView.setTextSize(12.0f);
					}
					break;
				}
				case 1: {
					set = createAnimationSet(this.x, this.x, this.y, this.y + AdViewBIDView.slideDistance, 1.0f, 0.0f, 300, 3100);
					s = this.desc;
					this.type = 2;
					if (this.desc.length() < 10) {
						this.titleView.setTextSize(18.0f);
					}
					else if (this.desc.length() > 9 && this.desc.length() <= 14) {
						this.titleView.setTextSize(16.0f);
					}
					else if (this.desc.length() > 14 && this.desc.length() <= 20) {
						this.titleView.setTextSize(14.0f);
					}
					else {
						this.titleView.setTextSize(12.0f);
					}
					break;
				}
				case 2: {
					set = createAnimationSet(this.x, this.x, this.y - AdViewBIDView.slideDistance, this.y, 0.0f, 1.0f, 300, 100);
					s = this.titleText;
					this.type = 3;
					if (this.titleText.length() < 10) {
						this.titleView.setTextSize(18.0f);
					}
					else if (this.titleText.length() > 9 && this.titleText.length() <= 14) {
						this.titleView.setTextSize(16.0f);
					}
					else if (this.titleText.length() > 14 && this.titleText.length() <= 20) {
						this.titleView.setTextSize(14.0f);
					}
					else {
						this.titleView.setTextSize(12.0f);
					}
					break;
				}
				case 3: {
					set = createAnimationSet(this.x, this.x, this.y, this.y - AdViewBIDView.slideDistance, 1.0f, 0.0f, 300, 3100);
					s = this.titleText;
					this.type = 0;
					if (this.titleText.length() < 10) {
						this.titleView.setTextSize(18.0f);
					}
					else if (this.titleText.length() > 9 && this.titleText.length() <= 14) {
						this.titleView.setTextSize(16.0f);
					}
					else if (this.titleText.length() > 14 && this.titleText.length() <= 20) {
						this.titleView.setTextSize(14.0f);
					}
					else {
						this.titleView.setTextSize(12.0f);
					}
					break;
				}
			}
			// The text is set before the next animation starts; states 1 and 3 set the same text
			// again.
			this.titleView.setText(SdkUtils.highlightKeywords(s, "\\{([^\\}]*)\\}", this.color));
			if (set != null) {
				// Reusing this listener keeps the cycle going each time an animation ends.
				set.setAnimationListener(this);
				this.titleView.setAnimation(set);
				this.titleView.startAnimation(set);
			}
		}

		public final void onAnimationRepeat(final Animation animation) {
		}
	}
}
