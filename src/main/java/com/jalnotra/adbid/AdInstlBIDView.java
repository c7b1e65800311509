/*
 * Builds, shows and closes a full-screen interstitial ad in either an AlertDialog or a
 * PopupWindow. The constructor fills an ApplyAdBean with device and app fields and queues a
 * request built from it. createBitmap resolves a local image file for an ad. When handlerMsgs gets
 * what 0, it lays the ad out through createInstlDialog and tells the listeners. showInstl then
 * picks a window by displayMode; showing reports an impression and locks the orientation, and
 * closing restores savedOrientation and destroys the layout's web views. AdTouchListener records
 * touch points on the layout and passes valid clicks to handleClick or a confirmation dialog.
 */
package com.jalnotra.adbid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.common.AdLayout;
import com.jalnotra.utils.AdMapper;
import com.jalnotra.utils.SdkUtils;
import com.jalnotra.interfaces.AdLayoutListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * One instance holds one ad at a time: currentAd, adLayout, parentLayout, dialog and popupWindow
 * all refer to the most recently laid-out or shown ad.
 */
public class AdInstlBIDView extends KyAdBaseView {
	/**
	 * 插屏广告
	 *
	 */
    private ApplyAdBean applyAdBean = null;
        
    /**
     * Local file of the first image of the last ad passed to createBitmap, or null when none was
     * resolved; createInstlDialog reads it for the image size and the HTML base URL.
     */
    private String bitmapPath = null;
    private String key = null;
    /**
     * Content of whichever window is shown next; createInstlDialog sets it to the AdLayout, and
     * setDialogView casts any view it is given to RelativeLayout.
     */
    private RelativeLayout parentLayout = null;
    private PopupWindow popupWindow = null;
    private Dialog dialog = null;
    /**
     * The orientation a close restores; unspecified until a show saves the activity's own setting.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean canClose = true;
    private AdData currentAd = null;
    private AdLayout adLayout = null;
    public static final int DISPLAYMODE_DEFAULT = 0;
    public static final int DISPLAYMODE_POPUPWINDOWS = 1;
    public static final int DISPLAYMODE_DIALOG = 2;
    /**
     * DISPLAYMODE_DEFAULT and DISPLAYMODE_DIALOG both lead to showDialog; any value other than the
     * three constants makes showInstl return false.
     */
    private int displayMode = DISPLAYMODE_DEFAULT;
    
    public AdInstlBIDView(Context context, String key, int instlSize, boolean canClose) {
        // instlSize is passed on; only 996, 997 and 998 set a target type.
        this(context, key, instlSize, 1, canClose);
    }
    
    public AdInstlBIDView(Context context, String key, boolean canClose) {
        // 998 maps to target type 1 in initApplyBean.
        this(context, key, 998, 1, canClose);
    }
    
    /**
     * Steps run in order: size calculation, config URL, request bean, then the request; the bean
     * must exist before the query string is read from it.
     */
    private AdInstlBIDView(Context context, String key,
            int adSize, int adType, boolean canClose) {
        super(context);
        // The base-class adSize is always 4; the adSize argument only picks the config URL and the
        // target type.
        super.adSize = 4;
        this.key = key;
        this.canClose = canClose;
        calcAdSize();
        // The config URL is chosen by adSize and becomes the target passed to RequestTask with the
        // query string.
        String config = getConfigUrl(adSize);
        this.initApplyBean(adSize, 1);
        // always true, so the full parameter string is always sent
        if (TextUtils.isEmpty(null)) {
            // Each key=value pair takes one applyAdBean field; density is sent twice, under du and
            // deny.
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
                    + "&du=" + applyAdBean.getDensity() + "&gd=" + applyAdBean.getGoogleDeviceId()
                    + "&ua=" + applyAdBean.getUserAgent() + "&andid=" + applyAdBean.getAndroidId() + "&html5=" + applyAdBean.getHtml5()+"&deny="+applyAdBean.getDensity()+"&blac="+applyAdBean.getBlackList()+"&cid="+applyAdBean.getCid()+"&ov="+applyAdBean.getOsVersion()+"&mc="+applyAdBean.getMacAddress(), config, 1));
        } else {
            reqScheduler.execute(new RequestTask(null, 1));
        }
        getContext().getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }
    
    /**
     * Returns the inherited adsBean, which can differ from currentAd, the ad used for impressions
     * and clicks.
     */
    public AdData getAdSource() {
        return adsBean;
    }

    @Override
    public boolean createBitmap(Object object) {
        // Cleared first so that a failed lookup cannot return the previous ad's path.
        bitmapPath = null;
        try {
            AdData adsBean = (AdData) object;
            switch (adsBean.getAdType()) {
                // Type 2 takes its image from customImageUrls instead of imageUrls.
                case 2:
                    if (null != adsBean.getCustomImageUrls() && !adsBean.getCustomImageUrls().trim().equals("")) {
                        String[] instls = adsBean.getCustomImageUrls().split(",");
                        
                        SharedPreferences prefs = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
                        bitmapPath = prefs.getString(instls[0], null);
                        // An empty entry or a file that was deleted since it was cached falls
                        // through to a new download.
                        if (bitmapPath == null || bitmapPath.length() <= 0 || !new File(bitmapPath).exists()) {
                            bitmapPath = SdkUtils.downloadFile(getContext(), adsBean.getImageHost()
                                    + instls[0], 1);
                            // Only a successful download is cached; apply writes the entry in the
                            // background.
                            if (bitmapPath != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(instls[0], bitmapPath);
                                editor.apply();
                            }
                        } else
                            return true;
                    }
                    // Type 2 reports success even when the list is empty or the download failed,
                    // so bitmapPath may be null.
                    return true;
                case 4:
                    // An HTML ad needs no image; without HTML it goes on as an image ad.
                    if (null != adsBean.getHtml() && adsBean.getHtml().length() > 0)
                        return true;
                // Reached by types 0, 1, 3 and 5, by any unknown type, and by type 4 when it has
                // no HTML.
                default:
                    if (null != adsBean.getImageUrls()
                    && !adsBean.getImageUrls().trim().equals("")) {
                String[] instls = adsBean.getImageUrls().split(",");
                
                SharedPreferences prefs = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE);
                bitmapPath = prefs.getString(instls[0], null);
                if (bitmapPath == null || bitmapPath.length() <= 0 || !new File(bitmapPath).exists()) {
                    bitmapPath = SdkUtils.downloadFile(getContext(), adsBean.getImageHost()
                            + instls[0], 1);
                    if (bitmapPath != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(instls[0], bitmapPath);
                        editor.apply();
                    }
                } else
                    return true;
            }
                // When the image list is empty, bitmapPath stays null and the result is false.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after an exception, returning true if this ad's path was set before it.
        if (null != bitmapPath)
            return true;
        else
            return false;
    }
    
    @Override
    public void handlerMsgs(Message msg) {
        switch (msg.what) {
            case 0:
                // currentAd is copied only while null; createInstlDialog then points it at the ad
                // it lays out. The type checked is the received adsBean's.
                if(currentAd==null)
                	currentAd = AdData.copyOf(adsBean);
                
                // Types 0, 2, 3, 4 and 5 are laid out and announced; any other type is dropped
                // without any listener call.
                switch (adsBean.getAdType()) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                	createInstlDialog(adsBean);
                	if (null != instlAdListener)
                		instlAdListener.onReceivedAd(this);
                	if (null != onAdInstlListener)
                		onAdInstlListener.onAdRecieved(this);
                	break;
                default:
                    break;
                }
                break;
            // The error code is msg.obj as text, with null or empty text becoming UNKNOW_ERROR;
            // the finally block ensures both listeners hear of the failure even if the conversion
            // throws.
            case 1: {
                String errorCode = "";
                try {
                    if (null == msg.obj)
                        msg.obj = "";
                    errorCode = String.valueOf(msg.obj);
                    if (errorCode.equals(""))
                        errorCode = "UNKNOW_ERROR";
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != instlAdListener)
                        instlAdListener.onConnectFailed(this, errorCode);
                    
                    if (null != onAdInstlListener)
                        onAdInstlListener.onAdRecieveFailed(this, errorCode);
                }
                break;
            }
        }
    }

    /**
     * requestType 997, 998 and 996 map to target types 0, 1 and 2; any other value leaves the
     * target type as newApplyBean made it. The resolution string is width x height, e.g.
     * 1080x1920.
     */
    public void initApplyBean(int requestType, int sdkType) {
        int[] winSize = SdkUtils.getScreenSize(getContext(), false);
        applyAdBean = newApplyBean(key, sdkType);
        applyAdBean.setRequestType(0);

        if (requestType == 997) {
            applyAdBean.setTargetType(0);
        } else if (requestType == 998) {
            applyAdBean.setTargetType(1);
        } else if (requestType == 996) {
            applyAdBean.setTargetType(2);
        }
        applyAdBean.setGestureFlag(0);
        applyAdBean.setResolution(winSize[0] + "x" + winSize[1]);
    }
    
    
    /**
     * Only drops references and keeps instlAdListener; a showing dialog or popup stays open, so
     * call closeInstl first if the close callbacks must fire.
     */
    public void destory() {
    	onAdInstlListener=null;
    	adsBean=null;
    	currentAd=null;
    	retAdBean=null;
    }
    
    /**
     * Reports for currentAd, the ad last laid out, not the inherited adsBean.
     */
    public void reportImpression() {
        reportImpression(currentAd, retAdBean, applyAdBean);
    }

    /**
     * Returns false when no ad has been received, when the ad has expired, or when displayMode is
     * not one of the constants.
     */
    public boolean showInstl(Activity ctx) {
        if (null != adsBean) {
        	// ads older than 20 minutes are not shown
        	if( System.currentTimeMillis() - adsBean.getReceivedTime()>SdkUtils.AD_LIFETIME_MS)
        		return false;
            
            switch (displayMode) {
            case DISPLAYMODE_DIALOG:
            case DISPLAYMODE_DEFAULT:
                return showDialog(ctx);
            case DISPLAYMODE_POPUPWINDOWS:
                return showPopupWindows(ctx);
            }
        }
        return false;
    }

	/**
	 * Sizes the popup from the instlWidth and instlHeight that createInstlDialog stored on the ad,
	 * so that method must already have run. If a popup is already showing, nothing new is created
	 * and true is still returned.
	 */
	public boolean showPopupWindows(final Activity ctx) {

        try {
            // A null ctx falls back to the view's own context, which must be an Activity; a
            // ClassCastException lands in the catch below.
            Activity activity = ctx == null ? (Activity) getContext() : ctx;
            if (this.popupWindow == null || !this.popupWindow.isShowing()) {
                this.popupWindow = new PopupWindow(parentLayout, adsBean.getInstlWidth(), adsBean.getInstlHeight(), true);
                PopupWindow w = this.popupWindow;
                if (w != null) {
                    try {
                        // setTouchModal is reached by reflection and called with false; if the
                        // lookup fails it is only logged and the popup still shows.
                        Method m = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
                        m.setAccessible(true);
                        m.invoke(w, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                if (this.popupWindow.isShowing()) {// 展示广告后才进行通知
                    reportImpression(currentAd, retAdBean, applyAdBean);
                    if (null != onAdInstlListener)
                        onAdInstlListener.onAdDisplayed(this);
                    // The activity's own setting is saved before the lock so that the dismiss
                    // listener can put it back.
                    savedOrientation = activity.getRequestedOrientation();
                    // Maps the current display rotation to a fixed orientation, e.g. ROTATION_90
                    // to SCREEN_ORIENTATION_LANDSCAPE, so the screen stays as it is until the
                    // popup closes.
                    switch (activity.getWindow().getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    default:
                        break;
                    }
                }
                // Runs on every dismiss, whether from closeInstl, the close button, a touch click
                // or the catch below. onAdInstlListener is cleared after it is told, so it hears
                // of only one close.
                this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        activity.setRequestedOrientation(savedOrientation);
                        
                        if (null != instlAdListener)
                        	instlAdListener.onAdClose(AdInstlBIDView.this);
						if (null != onAdInstlListener) {
							onAdInstlListener.onAdClosedAd(AdInstlBIDView.this);
							onAdInstlListener = null;
						}
                        try {
                        	if (null != adLayout) {
								if (null != adLayout.getWebView()) {
									adLayout.getWebView().loadUrl("about:blank");
									adLayout.getWebView().removeAllViews();
									adLayout.getWebView().destroy();

								}
								if (null != adLayout.getAdWebView()) {
									adLayout.getAdWebView().destroy();
								}
							}
						} catch (Exception e) {
						}
                    }
                });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Dismissing here also runs the dismiss listener if it was already set.
            if (popupWindow != null)
                popupWindow.dismiss();
        }
        return false;
    }
    
    
    /**
     * cancel and dismiss trigger the listeners set at show time, so this runs the same cleanup as
     * a user close.
     */
    public void closeInstl(){
    	try{
	    	if(dialog!=null&&dialog.isShowing())
	    		dialog.cancel();
	    	if(popupWindow!=null && popupWindow.isShowing())
	    		popupWindow.dismiss();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Shows parentLayout in a new non-cancelable AlertDialog. If a dialog is already showing, it
     * is cancelled instead and false is returned, so a second call acts as a close.
     */
    public boolean showDialog(Activity context) {
    	final Context context1=(context==null?getContext():context);
    	try{
	        if (dialog == null || !dialog.isShowing()) {
	            dialog = new AlertDialog.Builder(context1).create();
	            // Back presses and outside touches do not close the dialog; only cancel() calls in
	            // this class do.
	            dialog.setCancelable(false);
	            dialog.setCanceledOnTouchOutside(false);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	                @Override
	                public void onCancel(DialogInterface arg0) {
	                    ((Activity) context1).setRequestedOrientation(savedOrientation);
	                    
	                    
	                    if (null != instlAdListener) {
	                    	instlAdListener.onAdClose(AdInstlBIDView.this);
	                    }
						if (null != onAdInstlListener) {
							onAdInstlListener.onAdClosedAd(AdInstlBIDView.this);
							onAdInstlListener = null;
						}
                        try {
                        	if (null != adLayout) {
								if (null != adLayout.getWebView()) {
									adLayout.getWebView().loadUrl("about:blank");
									adLayout.getWebView().removeAllViews();
									adLayout.getWebView().destroy();

								}
								if (null != adLayout.getAdWebView()) {
									adLayout.getAdWebView().destroy();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
	                    
	                }
	            });

	            // The impression and the orientation lock wait until the window is actually
	            // visible.
	            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

	                @Override
	                public void onShow(DialogInterface arg0) {
	                    reportImpression(currentAd, retAdBean, applyAdBean);
						if (null != onAdInstlListener) {
							onAdInstlListener.onAdDisplayed(AdInstlBIDView.this);
						}
						savedOrientation = ((Activity) context1).getRequestedOrientation();
						switch (((Activity) context1).getWindow().getWindowManager().getDefaultDisplay().getRotation()) {
						case Surface.ROTATION_0:
							((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
	                    case Surface.ROTATION_90:
	                        ((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                        break;
	                    case Surface.ROTATION_180:
	                    	((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						case Surface.ROTATION_270:
							((Activity) context1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
	                    default:
	                        break;

	                    }
	                }
	            });
	            dialog.show();
	           
	            // Must come after show(), because an AlertDialog installs its own content when it
	            // is first created, which would replace a view set earlier.
	            dialog.setContentView(parentLayout);//this is important
	            return true;
	        } else {
	        	dialog.cancel();
	            return false;
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    		dialog.cancel();
    	}
    	return false;
    	
    } 
    
    public void setDialogView(View view) {
        parentLayout = (RelativeLayout) view;
    }

    public View getDialogView() {
        return parentLayout;
    }
    
    /**
     * Listeners hear of the click only when network, action and click-limit checks pass and
     * reportClick returns 0.
     */
    private void reportClickEvent(MotionEvent event, int clickX, int clickY) {
        if (SdkUtils.isNetworkAvailable(getContext())
                && SdkUtils.isActionValid(getContext(), currentAd.getClickType(), currentAd.getClickTarget())
                && SdkUtils.isClickAllowed(currentAd, true)) {
            int reportResult = reportClick(event, clickX, clickY, applyAdBean, currentAd, retAdBean);
            if (reportResult == 0) {
                if (null != instlAdListener)
                    instlAdListener.onAdClicked(this);
                if (null != onAdInstlListener)
                    onAdInstlListener.onAdClicked(this);
            }
        }
    }
    
    /**
     * Passes no event and -2 for both coordinates; clickEvent opens the click URL even when the
     * report was skipped by the checks.
     */
    public void clickAd() {
    	try{
	        reportClickEvent(null, -2, -2);
	        clickEvent(getContext(), currentAd, currentAd.getClickUrl());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Skipped entirely while a dialog or popup is showing, so the visible layout is never
     * replaced; otherwise it builds a fresh AdLayout and stores the computed instl size on the ad.
     */
    public void createInstlDialog(final AdData adsBean) {
        try {
        	if((dialog!=null && dialog.isShowing()) || (popupWindow!=null && popupWindow.isShowing()))
        		return;

        	
            currentAd = adsBean;
            adLayout = new AdLayout(getContext(), applyAdBean, adsBean);
            adLayout.setLayoutListener(new AdLayoutListener() {

				@Override
				public void onStateChanged(int what) {
					// State 0 from the layout closes the interstitial once the ad has outlived
					// AD_LIFETIME_MS.
					if (what == 0) {
						if (System.currentTimeMillis() - adsBean.getReceivedTime() > SdkUtils.AD_LIFETIME_MS) {
							closeInstl();
						}
					}
				}

            });
            // 600x500 stays only for a type 4 ad without HTML; HTML ads use their declared size
            // and other types use the image's pixel size.
            Integer showWidth = 600, showHeight = 500;
            if (adsBean.getAdType() == 4) {
                if (null != adsBean.getHtml() && adsBean.getHtml().length() > 0) {
                    showHeight = adsBean.getAdHeight();
                    showWidth = adsBean.getAdWidth();
                }
            } else {
                Options opts = new Options();
                // Only the header is read, so no bitmap is loaded; for a file that cannot be
                // decoded the out sizes are -1.
                opts.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(bitmapPath, opts);
                showHeight = opts.outHeight;
                showWidth = opts.outWidth;
            }
            HashMap<String, Object> adLayoutParams = adLayout.calcLayoutParams(showWidth,
            		showHeight);
            adLayout.initLayout(adLayoutParams, bitmapPath, canClose, true,
                    adsBean.getAdType());
            // showPopupWindows sizes its window from these two values, so they must be stored
            // before a popup show.
            adsBean.setInstlHeight((Integer) adLayoutParams.get("instlHeight"));
            adsBean.setInstlWidth((Integer) adLayoutParams.get("instlWidth"));
            parentLayout = adLayout;
            AdMapper webView = adLayout.getAdWebView();
            LinearLayout contentLayout = adLayout.getContentLayout();
            ImageView closeBtn = adLayout.getCloseButton();
            if (null != contentLayout) {
                contentLayout
                        .setOnTouchListener(new AdTouchListener(adsBean));
            }
            if (null != closeBtn) {
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When neither window is showing, the listeners are called here; otherwise
                        // the cancel or dismiss listener does it, so each close is announced once.
                        boolean isDismiss = false;
                        if (null != dialog && dialog.isShowing()) {
                            isDismiss = true;
                            dialog.cancel();
                        }
                        if (null != popupWindow && popupWindow.isShowing()) {
                            isDismiss = true;
                            popupWindow.dismiss();
                        }
                        if (!isDismiss) {
                            if (null != instlAdListener)
                                instlAdListener.onAdClose(AdInstlBIDView.this);
            						if (null != onAdInstlListener) {
            							onAdInstlListener.onAdClosedAd(AdInstlBIDView.this);
            							onAdInstlListener = null;
            						}
                        }
                    }
                });
            }
            // Type 2 loads nothing here, and type 4 without HTML loads nothing either; type 4 with
            // HTML loads its markup, and every other type renders the local image through a
            // template.
            switch (adsBean.getAdType()) {
            case 2:
                break;
            case 4:
                if (null != adsBean.getHtml() && adsBean.getHtml().length() > 0) {
                	webView.loadData(adsBean.getHtml(), "text/html; charset=UTF-8", null);
                	webView.bindAd(getContext(), adsBean);
                	webView.setWebViewClient(new AdWebViewClient(this, adsBean));
					// A tap is kept as a single point: the event position is written as both down
					// and up.
					webView.setTouchCallback(new AdMapper.TouchCallback(getContext(), adsBean, retAdBean, applyAdBean) {

						@Override
						public void onAdClick(MotionEvent event) {
							super.onAdClick(event);
							adsBean.setDownX((int) event.getX());
							adsBean.setDownY((int) event.getY());
							adsBean.setUpX((int) event.getX());
							adsBean.setUpY((int) event.getY());
						}

						@Override
						public void onAdTouch(MotionEvent event) {
							super.onAdTouch(event);
						}
					});
                }
                break;
            default:
                // With no local image there is nothing to render, so the layout keeps no web
                // content.
                if (null == bitmapPath)
                    return;
                String htmlTemplate = AdMapper.HTML_TEMPLATE;
                WebView imageWebView = adLayout.getWebView();
                String rpHtml = htmlTemplate
                		.replace("image_path", bitmapPath.substring(bitmapPath.lastIndexOf("/") + 1, bitmapPath.length()))
                		.replace("bitmap_width", adWidth + "")
                		.replace("bitmap_height", adHeight + "");
                imageWebView.loadDataWithBaseURL("file://"
                		+ bitmapPath.substring(0, bitmapPath.lastIndexOf("/") + 1), rpHtml, "text/html", "UTF-8", "");
                imageWebView.setOnTouchListener(new AdTouchListener(adsBean));
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as not handled here; every other key goes to the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void handleClick(MotionEvent event, int realX, int realY, String url) {
		reportClickEvent(event, realX, realY);
        clickEvent(getContext(), currentAd, url);
	}

	/**
	 * Records down and up points on the ad it was built with. An up event on views 20001, 20005 or
	 * 20006 can become a click and returns false; other actions and up events on other views are
	 * consumed.
	 */
	public final class AdTouchListener implements View.OnTouchListener {
		private AdData adsBean = null;

		public AdTouchListener(AdData adsBean) {
			this.adsBean = adsBean;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (adsBean.getAdType() == 2) {
						adsBean.setDownX((int) event.getX());
						// shift the touch point into the ad area at the bottom of the layout
						adsBean.setDownY(adsBean.getInstlHeight() - adsBean.getInstlHeight() * 140 / 600+ (int) event.getY());
						// With instlHeight 600, 600 - 600*140/600 = 460 is added, so a touch at
						// y=20 is stored as 480, and the event is moved to match.
						event.setLocation(adsBean.getDownX(), adsBean.getDownY());
						return true;
					} else {
						adsBean.setDownX((int) event.getX());
						adsBean.setDownY((int) event.getY());
						return true;
					}
				case MotionEvent.ACTION_UP:
					switch (v.getId()) {
					case 20001:
					case 20005:
					case 20006:
						if (adsBean.getAdType() == 2) {
							adsBean.setUpX((int) event.getX());
							// The same offset applies here, so down and up points stay in the same
							// coordinate space.
							adsBean.setUpY(adsBean.getInstlHeight() - adsBean.getInstlHeight() * 140 / 600+ (int) event.getY());
							event.setLocation(adsBean.getUpX(), adsBean.getUpY());
						} else {
							adsBean.setUpX((int) event.getX());
							adsBean.setUpY((int) event.getY());
						}
						// isValidClick gets the press duration, the event time minus the down
						// time.
						if (SdkUtils.isNetworkAvailable(getContext())
								&& isValidClick(adsBean, event.getEventTime()- event.getDownTime())
								&& SdkUtils.isActionValid(getContext(), adsBean.getClickType(),adsBean.getClickTarget())
								&& SdkUtils.isClickAllowed(adsBean,false)) {
							// confirmFlag 1 sends the click through a confirmation dialog instead
							// of handling it at once; the interstitial dialog is cancelled either
							// way, but a popup stays open.
							if (retAdBean.getConfirmFlag() == 1) {
								createConfirmDialog(getContext(), adsBean, null,
										false);
							} else
								handleClick(event, adsBean.getUpX(), adsBean.getUpY(), null);
							if (null != dialog && dialog.isShowing())
								dialog.cancel();
						}
						return false;
					default:
						return true;
					}
				default:
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	

}
