/*
 * Fetches one interstitial ad and shows it in a dialog. The constructor fills an ApplyAdBean and
 * starts ApplyRequestTask on a new thread. That task posts the request, parses the reply, caches
 * the ad asset and passes codes 0, 1 or 2 to notifyMsg; handlerMsgs handles the same codes by
 * building the layout with createInstlDialog and calling listeners. showDialog displays that
 * layout and pins the screen orientation until the dialog is cancelled. Every click path ends in
 * createConfirmDialog or handleClick, which opens the click URL and posts a report to agent2.
 */
package com.jalnotra.galribex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.AdMapper;
import com.jalnotra.common.AdLayout;
import com.jalnotra.utils.SdkUtils;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.obj.RetAdBean;

import java.io.File;
import java.util.HashMap;

public final class InstlAdView extends KyAdBaseView implements View.OnClickListener {

	private String appId = null;

	private String requestXml;
	private Thread mThread;
	private String address;
	/**
	 * Created by showDialog. Cancelling it from onClick, the close button or a repeated showDialog
	 * call fires its cancel listener.
	 */
	private Dialog alertDialog;

	/**
	 * Local file of the ad image, set by createBitmap and read by createInstlDialog for the size
	 * probe and the WebView base path.
	 */
	private String bitmapPath;
	private String responseXml;
	private String xmlCp;
	private ApplyAdBean applyAdBean;
	private String agent1;

	/**
	 * Replaced on every report, so these fields hold only the latest task; earlier threads keep
	 * running on their own.
	 */
	private HttpTask reportTask;
	private Thread mReportThread;
	private String agent2;
	private String agent1test;
	private String logo;
	private int textColor;
	private RelativeLayout parentLayout;
	private WebView webView;

	private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;


	/**
	 * @param addressStr
	 *            host (and port) of the ad server, which is reached over HTTPS
	 * @param adType
	 *            ad category sent with the request
	 * @param textColor
	 *            color of the ad logo text
	 * @param logo
	 *            ad logo text
	 */
	public InstlAdView(Context context, String appIdStr, String addressStr,
			int adType, int refreshTime,int textColor, String logo,
			boolean isTest) {
		super(context);

		appId = appIdStr;
		address = addressStr;
		SdkUtils.getDeviceInfo(context);
		this.textColor=textColor;
		this.adSize=7;

		// adWidth and adHeight are read only after this call; e.g. 320 and 480 become the size
		// string "320x480".
		calcAdSize();

		DisplayMetrics dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;

		this.logo = logo;

		applyAdBean = new ApplyAdBean();
		String mAppId = getSysId(getContext());
		applyAdBean.setAppId(mAppId);
		applyAdBean.setRequestType(0);
		applyAdBean.setPlatform(1);
		applyAdBean.setAdSize(adWidth + "x" + adHeight);
		applyAdBean.setConnType(0);
		applyAdBean.setAdCategory(adType);
		// The token is computed from the bean as filled up to here. Device info, resolution and
		// the test flag are set afterwards, so makeRequestToken does not see them.
		applyAdBean.setToken(makeRequestToken(applyAdBean));
		applyAdBean.setDeviceInfo(SdkUtils.getDeviceInfo(getContext()));

		int[] resolution = SdkUtils.getScreenSize(getContext(), true);
		applyAdBean.setResolution(resolution[0] + "x" + resolution[1]);
		if (isTest) {
			applyAdBean.setIsTest(1);
		} else {
			applyAdBean.setIsTest(0);
		}

		// agent1test or agent1 receives the ad request, depending on the test flag; agent2
		// receives load and click reports.
		agent1 = "https://" + address + "/nusoap/nusoap_agent1.php";
		agent2 = "https://" + address + "/nusoap/nusoap_agent2.php";
		agent1test = "https://" + address
				+ "/nusoap/nusoap_agent1_test.php";
		mThread = new Thread(new ApplyRequestTask());
		mThread.start();
	}

	/**
	 * Builds and posts the request XML, parses the reply into adsBean and caches the ad asset. It
	 * then signals code 0 (ad ready), 1 (no usable ad) or 2 (no response).
	 */
	public final class ApplyRequestTask implements Runnable {
		@Override
		public void run() {
			requestXml = writeApplyAdXml(applyAdBean);
			if (requestXml != null) {
				if (applyAdBean.getIsTest() == 1)
					responseXml = kyPostResponse(agent1test, requestXml);
				else
					responseXml = kyPostResponse(agent1, requestXml);
			}
			if (responseXml != null) {
				// Line breaks are removed, and each "&amp;" becomes "#$amp;", so readXML receives
				// that marker instead of the entity.
				xmlCp = responseXml.replaceAll("\\n", "");
				xmlCp = xmlCp.replaceAll("\\r", "");
				xmlCp = xmlCp.replace("&amp;", "#$amp;");
				retAdBean = new RetAdBean();
				if (null != xmlCp) {
					adsBean = readXML(xmlCp);
					// Types 1 and 2 are swapped. A reply of type 2 becomes 1 and takes the image
					// WebView branch of createInstlDialog; a reply of type 1 becomes 2, whose
					// branch there adds nothing.
					if (null != adsBean && adsBean.getAdType() == 1) {
						adsBean.setAdType(2);
					} else if (null != adsBean && adsBean.getAdType() == 2) {
						adsBean.setAdType(1);
					}
				} else {
					adsBean = null;
				}
				// Code 0 is sent only after createBitmap succeeds, because handlerMsgs then builds
				// the dialog from adsBean and bitmapPath.
				if (null != adsBean && createBitmap(adsBean)) {
					retAdBean.setRequestStatus(1);
					retAdBean.setResultCode(1);
					notifyMsg(0, "OK");
					// 请求完毕后，向 agent2 发送上报
					String strBuffer = getKyBuffer(applyAdBean, adsBean, 0, 1,
							0);
					reportTask = new HttpTask(strBuffer, agent2, true);
					mReportThread = new Thread(reportTask);
					mReportThread.start();
				} else {
					if (xmlCp != null) {
						notifyMsg(1, "XMLCP IS NULL");
					}
				}
			} else {
				notifyMsg(2, "RESULT IS NULL");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 20001:
		case 20005:
		case 20006:
			// Nothing is opened without a click URL or a network. Otherwise confirmFlag 1 asks the
			// user first, and any other value opens the URL through handleClick.
			String clickUrl = adsBean.getClickUrl();
			if (clickUrl != null) {
				if (SdkUtils.isNetworkAvailable(getContext())) {
					if (retAdBean.getConfirmFlag() == 1) {
						createConfirmDialog(getContext(), null,true);
					} else {
						handleClick(null, -2, -2, null);
					}
				}
			}
			break;
		default:
			break;
		}

		if (null != alertDialog && alertDialog.isShowing()) {
			alertDialog.cancel();
		}
	}

	/**
	 * Returns the constructor's appId, or, when that is null, the APP_ID string from the manifest
	 * meta-data. It returns null if neither exists or the package lookup fails.
	 */
	private String getSysId(Context context) {
	    if (appId != null) {
	        return appId;
	    }
	    
		String mAppID = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != appInfo.metaData) {
				mAppID = appInfo.metaData.getString("APP_ID");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mAppID;
	}

	public View getDialogView() {
		return parentLayout;
	}

	public void setDialogView(View dialog) {
		this.parentLayout = (RelativeLayout) dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for Back means this view does not consume the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void handlerMsgs(Message msg) {
		try {
			switch (msg.what) {

			case 1:
				if (msg.obj == null)
					msg.obj = "";

				if (null != instlAdListener) {
					instlAdListener.onConnectFailed(InstlAdView
							.this, msg.obj.toString());
				}
				break;

			case 0:
				createInstlDialog(adsBean);
				if (null != instlAdListener) {
					instlAdListener.onReceivedAd(InstlAdView.this);
				}
				break;

			case 2:
				if (msg.obj == null)
					msg.obj = "";

				if (null != instlAdListener) {
					instlAdListener.onConnectFailed(InstlAdView
							.this, msg.obj.toString());
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleClick(MotionEvent motionEvent, int lastMotionX,
			int lastMotionY, String mClickUrl) {
		// Callers pass null (onClick, the touch listeners, ClickUrlWebViewClient), so the ad's
		// stored click URL is opened.
		if (null == mClickUrl || 0 == mClickUrl.length()) {
			mClickUrl = adsBean.getClickUrl();
		}

		SdkUtils.openUrl(getContext(), mClickUrl);
		// Each click sends its own report to agent2 on a new thread, with flags 1, 0, 1; the load
		// report in ApplyRequestTask uses 0, 1, 0.
		String strBuffer = getKyBuffer(applyAdBean, adsBean, 1, 0, 1);
		reportTask = new HttpTask(strBuffer, agent2, true);
		mReportThread = new Thread(reportTask);
		mReportThread.start();

		if (null != instlAdListener) {
			instlAdListener.onAdClicked(InstlAdView.this);
		}
	}

	@Override
	public boolean createBitmap(Object o) {
		try {
			switch (adsBean.getAdType()) {
			case 1:
			default:
				if (null != adsBean.getImageUrls()
						&& (!adsBean.getImageUrls().trim().equals(""))) {
					String[] imgUrls = adsBean.getImageUrls().split(",");
					SharedPreferences sp = getContext()
							.getSharedPreferences("sp_bitmap_local",
									Activity.MODE_PRIVATE);
					// The first comma-separated entry is the cache key; e.g. "a/1.jpg,a/2.jpg" is
					// cached under "a/1.jpg". A stored path is reused only if its file still
					// exists.
					bitmapPath = sp.getString(imgUrls[0], null);
					if (bitmapPath != null && bitmapPath.length() > 0 && new File(bitmapPath).exists()) {
						return true;
					}
					String imgUrl = null;
					if (imgUrls[0].startsWith("http")) {
						imgUrl = imgUrls[0];
					} else {
						imgUrl = adsBean.getImageHost() + imgUrls[0];
					}
					bitmapPath = SdkUtils.downloadFile(getContext(), imgUrl, 1);
					if (bitmapPath != null) {
						SharedPreferences.Editor spEditor = sp.edit();
						spEditor.putString(imgUrls[0], bitmapPath);
						spEditor.commit();
						return true;
					}
				}
				break;
			case 4:
				if (null != adsBean.getHtml()
						&& (!TextUtils.isEmpty(adsBean.getHtml()))) {
					return true;
				}
				return false;
			case 2:
				if (null != adsBean.getImageUrls()
						&& (!adsBean.getImageUrls().trim().equals(""))) {
					String[] imgUrls = adsBean.getImageUrls().split(",");

					SharedPreferences sp = getContext()
							.getSharedPreferences("sp_bitmap_local",
									Activity.MODE_PRIVATE);
					bitmapPath = sp.getString(imgUrls[0], null);
					if (bitmapPath != null && bitmapPath.length() > 0 && new File(bitmapPath).exists()) {
						return true;
					}
					String imgUrl = null;
					if (imgUrls[0].startsWith("http")) {
						imgUrl = imgUrls[0];
					} else {
						imgUrl = adsBean.getImageHost() + imgUrls[0];
					}
					bitmapPath = SdkUtils.downloadFile(getContext(), imgUrl, 1);
					if (bitmapPath != null) {
						SharedPreferences.Editor spEditor = sp.edit();
						spEditor.putString(imgUrls[0], bitmapPath);
						spEditor.commit();
						return true;
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == bitmapPath) {
			return false;
		}
		return true;
	}

	/**
	 * Must run after createBitmap, so that bitmapPath is ready, and before showDialog, which shows
	 * parentLayout. The adsBean parameter shadows the field here.
	 */
	public void createInstlDialog(final AdData adsBean) {
		try {
			AdLayout mDialogLayout = new AdLayout(getContext(),
					applyAdBean, adsBean);
			int height;
			int width;

			if (null != adsBean.getHtml()
					&& adsBean.getHtml().length() > 0) {
				height = adsBean.getAdHeight();
				width = adsBean.getAdWidth();
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inJustDecodeBounds reads only the image header and sets outWidth and outHeight
				// without allocating pixels; e.g. a 600x500 file gives width 600 and height 500.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(bitmapPath, options);

				height = options.outHeight;
				width = options.outWidth;
			}

			HashMap<String, Object> mLayoutParams = mDialogLayout
					.calcLayoutParams(width, height);
			mDialogLayout.initLayout(mLayoutParams, bitmapPath, true, false,
					adsBean.getAdType());
			parentLayout = mDialogLayout;
			RelativeLayout adArea = (RelativeLayout) parentLayout
					.getChildAt(0);
			final TextView logoView = new TextView(getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// The logo sits at the bottom-right of view 20004 for type 4, and of view 20001 for
			// every other type.
			switch (adsBean.getAdType()) {
			case 1:
			default:
				layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
						20001);
				layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
						20001);
				break;
			case 4:
				layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
						20004);
				layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
						20004);
				break;
			}
			logoView.setTextColor(textColor);
			logoView.setTextSize(10.0f);
			logoView.setText(logo);
			adArea.addView(logoView, layoutParams);
			AdMapper mAdMapper = mDialogLayout.getAdWebView();
			LinearLayout mClickLayout = mDialogLayout.getContentLayout();
			ImageView mCloseView = mDialogLayout.getCloseButton();
			if (null != mClickLayout) {
				mClickLayout.setOnClickListener(this);
			}
			if (null != mCloseView) {
				mCloseView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != alertDialog && alertDialog.isShowing()) {
							alertDialog.cancel();
						}
					}
				});

			}
			switch (adsBean.getAdType()) {
			case 1:
			default: {
				if (null != bitmapPath) {
					String html = AdMapper.HTML_TEMPLATE;
					webView = mDialogLayout.getWebView();
					String img = bitmapPath.substring(bitmapPath
							.lastIndexOf("/") + 1, bitmapPath.length());

					String imgResult = html.replace("image_path", img);
					imgResult = imgResult.replace("bitmap_width", "100%");
					imgResult = imgResult.replace("bitmap_height", "100%");
					String loadPath = bitmapPath.substring(0, bitmapPath
							.lastIndexOf("/") + 1);
					webView.loadDataWithBaseURL("file://" + loadPath,
							imgResult, "text/html", "UTF-8", "");
					webView.setWebViewClient(new ReportWebViewClient(this, adsBean));

					webView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								String clickUrl = adsBean.getClickUrl();
								if (clickUrl != null) {
									if (SdkUtils.isNetworkAvailable(getContext())) {
										if (retAdBean.getConfirmFlag() == 1) {
											createConfirmDialog(getContext(),
													clickUrl,true);
										} else {
											handleClick(null, -2, -2, null);
										}
									}
								}
							}
							// Returning false lets the WebView still process the touch after the
							// click flow runs on ACTION_UP.
							return false;
						}
					});
				}
			}
				break;
			case 2:

				break;
			case 4:
				if (null != adsBean.getHtml()
						&& (adsBean.getHtml().length() > 0)) {
					mAdMapper.loadData(adsBean.getHtml(),
							"text/html; charset=UTF-8", null);
					mAdMapper.setWebViewClient(new ClickUrlWebViewClient(this, adsBean));
					
					mAdMapper.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								String clickUrl = adsBean.getClickUrl();
								if (clickUrl != null) {
									if (SdkUtils.isNetworkAvailable(getContext())) {
										if (retAdBean.getConfirmFlag() == 1) {
											createConfirmDialog(getContext(),
													clickUrl,true);
										} else {
											handleClick(null, -2, -2, null);
										}
									}
								}
							}
							return false;
						}
					});
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean showDialog(final Context context) {
		final Context alertDialogContext;
		// Either context is cast to Activity in the listeners, so it has to be an Activity.
		if (null != context) {
			alertDialogContext = context;
		} else {
			alertDialogContext = getContext();
		}

		try {
			// Works as a toggle. With no dialog, or a hidden one, it shows a new dialog and
			// returns true; while the dialog is showing, it cancels it and returns false.
			if (null == alertDialog || !alertDialog.isShowing()) {
				alertDialog = new AlertDialog.Builder(alertDialogContext).create();
				// Neither Back nor an outside touch closes the dialog; the close button, onClick
				// or another showDialog call cancel it.
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						((Activity) alertDialogContext)
						        .setRequestedOrientation(savedOrientation);
						
						if (null != instlAdListener) {
							instlAdListener.onAdClose(InstlAdView.this);
						}
						if (null != onAdInstlListener) {
							onAdInstlListener.onAdClosedAd(InstlAdView.this);
							onAdInstlListener = null;
						}
					}
				});
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						reportImpression(adsBean, retAdBean, applyAdBean);
						if (null != onAdInstlListener) {
							onAdInstlListener
									.onAdDisplayed(InstlAdView.this);
						}
						
						/**
						 * Disable rotation.
						 */
						savedOrientation = ((Activity) alertDialogContext)
						        .getRequestedOrientation();
						// Locks the Activity to its current rotation; e.g. ROTATION_90 becomes
						// SCREEN_ORIENTATION_LANDSCAPE. onCancel restores savedOrientation.
						Display display = ((Activity) alertDialogContext)
								                .getWindowManager()
								                .getDefaultDisplay();

						switch (display.getRotation()) {
						case Surface.ROTATION_0:
							((Activity) alertDialogContext).setRequestedOrientation(ActivityInfo
									.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Surface.ROTATION_90:
							((Activity) alertDialogContext).setRequestedOrientation(ActivityInfo
									.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case Surface.ROTATION_180:
							((Activity) alertDialogContext).setRequestedOrientation(ActivityInfo
									.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						case Surface.ROTATION_270:
							((Activity) alertDialogContext).setRequestedOrientation(ActivityInfo
									.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						default:
							break;
						}
					}
				});
				alertDialog.show();
				// The content is set after show(), because an AlertDialog installs its own content
				// when first shown and would replace a view set earlier.
				alertDialog.setContentView(parentLayout);
			} else {
				alertDialog.cancel();
				return false;
			}
		} catch (Exception e) {
		    e.printStackTrace();
			alertDialog.cancel();
			return false;
		}
		return true;
	}
}
