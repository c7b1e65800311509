/*
 * Requests native ads from a server, then reports their impressions and clicks and opens their
 * landing pages. The constructor binds DownloadService so that download status reaches
 * onDownloadStatusChange. requestAd builds a signed parameter map of app and device data, turns it
 * into a query string, and runs AdRequestTask on a single-thread scheduled executor. The task
 * parses the JSON reply into AdData objects held in adsList and posts the result to UiHandler on
 * the main looper, which calls the NativeAdCallBack. The report methods and the confirm dialog
 * find ads in adsList by id and reuse requestParams, so they only act after a request has filled
 * both.
 */
package com.jalnotra.adnative;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.utils.AdMapper;
import com.jalnotra.utils.HashUtils;
import com.jalnotra.utils.SdkUtils;
import com.jalnotra.interfaces.DownloadStatusListener;
import com.jalnotra.interfaces.NativeAdCallBack;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.NativeAdBean;
import com.galribex.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生数据广告拉取请求类
 */
public class AdViewNative implements ServiceConnection, DownloadStatusListener {
    /**
     * Used to bind the service, read system services and device data, and start the landing-page
     * activity.
     */
    private Context context;
    private String appId = "";
    private String adPosId = "";
    private int adAct = 3;//广告点击行为
    private int adStyle = 0;
    private int adType = 0;//原生广告类型

    /**
     * Null until the first parsed response. AdRequestTask replaces it on the executor thread, and
     * the report methods read it on the caller's thread.
     */
    private List<AdData> adsList;
    /**
     * Static, so one setting applies to every instance. setBrowserType keeps it at 0 or 1, and 1
     * sends clicks through KyAdBaseView.clickEvent.
     */
    private static int browserType = 0; //内嵌浏览器还是系统浏览器

    /**
     * One worker thread runs ad requests and reports. It also runs monitor calls scheduled with a
     * delay.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private NativeAdCallBack callback;
    /**
     * The map from the latest getParams call. getContent reuses it for reports and overwrites its
     * TI entry each time.
     */
    private HashMap requestParams; //请求的参数

    /**
     * Query keys. buildQueryString writes each key as it stands, so an entry under CO is sent as
     * "ac=...".
     */
    public static final String CO = "ac";
    public static final String BI = "bi";
    public static final String POSID = "posId";
    public static final String SY = "sy";
    public static final String AS = "as";
    public static final String ST = "st";
    public static final String RO = "ro";
    public static final String DT = "dt";
    public static final String DB = "db";
    public static final String SE = "se";
    public static final String NT = "nt";
    public static final String OV = "ov";
    public static final String SV = "sv";
    public static final String AV = "av";
    public static final String APPID = "aid";
    public static final String TM = "tm";
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String DU = "du";
    public static final String RE = "re";
    public static final String UD = "ud";
    public static final String GD = "gd";
    public static final String ANDID = "andid";
    public static final String UA = "ua";
    public static final String MA = "ma";
    public static final String TI = "ti";
    public static final String TO = "to";

    /**
     * Key under which getParams sends the screen density.
     */
    public static final String DENY = "deny";


    /* 要发送消息的处理类 */
    private UiHandler handler;

    /**
     * 原生广告请求的回调类
     *
     * @param context    上下文
     * @param appId      应用id
     * @param posId      原生广告位id
     * @param nativeAdCallBack 广告回调类
     */
    public AdViewNative(Context context, String appId, String posId, NativeAdCallBack nativeAdCallBack) {
        super();
        this.context = context;
        this.appId = appId;
        this.adPosId = posId;
        // The style is fixed at 6 and sent under ST with every request and report.
        this.adStyle = 6;
        this.callback = nativeAdCallBack;
        // Created before binding because onDownloadStatusChange posts through this handler once
        // the service connects.
        handler = new UiHandler(this);
        // BIND_AUTO_CREATE starts the service if needed. This object then receives
        // onServiceConnected and registers as the download listener.
        context.bindService(new Intent(context, DownloadService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void setBrowserType(int browserType) {
        // Any value other than 1 falls back to 0, so passing 2 gives the same result as passing 0.
        if (browserType != 1) {
            AdViewNative.browserType = 0;
        } else {
            AdViewNative.browserType = browserType;
        }
    }

    public void setAdAct(int adAct) {
        this.adAct = adAct;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return this.adType;
    }

    /**
     * 向服务器请求一次广告
     */
    public void requestAd() {
        requestAd(1);
    }

    /**
     * 向服务器请求一次广告
     *
     * @param adCount the number of ads you want, startting from 1, default as 1
     */
    public void requestAd(int adCount) {
        // Zero or negative counts become 1. For example, requestAd(-3) asks for one ad.
        adCount = adCount > 0 ? adCount : 1;
        // Parameters are built and signed on the calling thread, which also stores requestParams.
        // Only the network call and parsing run on the executor.
        executor.execute(new AdRequestTask(context, buildQueryString(getParams(adCount, appId, adPosId, adStyle)), SdkUtils.REQUEST_URL));
    }

    /**
     * 解析json为广告对象列表
     */
    private ArrayList<AdData> parseFromAds(String ads) {
        // A null reply returns null, and AdRequestTask reports that as "no_fill".
        if (ads == null) {
            return null;
        }
        ArrayList<AdData> adsLists = new ArrayList<AdData>();
        JSONObject jo = null;
        // One try covers the whole loop. If element 3 throws, the two ads already parsed are still
        // returned.
        try {
            JSONArray jsonArray = new JSONArray(ads);
            for (int i = 0; i < jsonArray.length(); i++) {
                jo = jsonArray.getJSONObject(i);
                AdData adsBean = new AdData();
                adsBean.setAdIcon(jo.optString("aic", null));
                adsBean.setAdInfo(jo.optString("ai", null));
                // Only the first entry of the "api" array is kept as the picture URL.
                JSONArray adUrl = jo.optJSONArray("api");
                if (adUrl != null && adUrl.length() > 0) {
                    adsBean.setAdPicUrl(adUrl.getString(0));
                }
                adsBean.setAdLink(jo.optString("al", null));
                adsBean.setAdBehaveIcon(jo.optString("abi", null));
                adsBean.setAdBgColor(jo.optString("abc", null));
                adsBean.setAdTitleColor(jo.optString("atc", null));
                adsBean.setAdSubTitle(jo.optString("ast", null));
                adsBean.setAdTitle(jo.optString("ati", null));
                adsBean.setAdType(jo.optInt("at", 0));
                adsBean.setAdId(jo.optString("adi", null));
                adsBean.setSrc(jo.optString("src", null));
                adsBean.setAdText(jo.optString("ate", null));
                adsBean.setServiceUrl(jo.optString("su", null));
                adsBean.setImageUrl(jo.optString("giu", null));
                adsBean.setClickType(jo.optInt("act", 0));
                adsBean.setAppPackageName(jo.optString("apn", null));
                adsBean.setDeepLink(jo.optString("adl", null));
                adsBean.setDownloadAppName(jo.optString("dan", null));
                adsBean.setDownloadAppIcon(jo.optString("dai", null));
                adsBean.setDownloadPackageName(jo.optString("dpn", null));
                adsBean.setDownloadAppSize(jo.optInt("das", 0));
                // Defaults when a key is missing: route type 3, show duration 2, close level 2.
                adsBean.setRouteType(jo.optInt("rlt", 3));
                adsBean.setDeepLinkType(jo.optInt("dlt", 0));
                adsBean.setPlatformTag(jo.optString("pta", null));
                adsBean.setCacheExpireTime(jo.optLong("cet", 0));
                adsBean.setShowDuration(jo.optInt("sdt", 2));
                adsBean.setVideoAdType(jo.optInt("vat", 0));
                try {
                    adsBean.setCloseLevel(jo.optInt("cnl", 2));
                } catch (Exception e) {
                    adsBean.setCloseLevel(2);
                }
                // 超出 0~10 的值回退为默认值 2
                if (adsBean.getCloseLevel() > 10 || adsBean.getCloseLevel() < 0
                        ) {
                    adsBean.setCloseLevel(2);
                }

                //parse monitor url
                JSONArray monitorUrls = jo.optJSONArray("mon");
                if (monitorUrls != null && monitorUrls.length() > 0) {
                    for (int k = 0; k < monitorUrls.length(); k++) {
                        JSONObject ju = monitorUrls.getJSONObject(k);
                        if (ju.has("s")) {
                            adsBean.setImpressionUrl(ju.optString("s", null));
                        }
                        if (ju.has("c")) {
                            adsBean.setClickMonitorUrl(ju.optString("c", null));
                        }
                    }
                }
                // A non-empty service URL changes the global click and display endpoints for all
                // later reports. A trailing slash is dropped first, so "h/" becomes
                // "h/agent/click".
                if (null != adsBean.getServiceUrl() && !"".equals(adsBean.getServiceUrl())) {
                    String tmp = adsBean.getServiceUrl();
                    if (tmp.endsWith("/")) {
                        tmp = tmp.substring(0, tmp.length() - 1);
                    }
                    SdkUtils.CLICK_URL = tmp + "/agent/click";
                    SdkUtils.DISPLAY_URL = tmp + "/agent/display";
                }

                // Strips quotes and brackets, so a value written as ["a.png"] becomes a.png.
                if (null != adsBean.getAdPicUrl() && !"".equals(adsBean.getAdPicUrl())) {
                    adsBean.setAdPicUrl(
                            adsBean.getAdPicUrl().replace("\"", "").replace("[", "").replace("]", ""));
                }

                adsBean.setExtraData(jo.optString("xs", null));

                // The size must look like digits, "x", digits. For "640x100" the width is 640 and
                // the height 100. The 320x50 fallback applies only when parsing throws, for
                // example when a number is too large for an int.
                if (jo.has("as") && jo.optString("as", null).matches("(\\d)+x(\\d)+")) {
                    try {
                        adsBean.setAdHeight(Integer.valueOf(jo.optString("as", null).split("x")[1]));
                        adsBean.setAdWidth(Integer.valueOf(jo.optString("as", null).split("x")[0]));
                    } catch (Exception e) {
                        adsBean.setAdHeight(50);
                        adsBean.setAdWidth(320);
                    }
                }

                // optString without a default returns "" when "native" is missing, and
                // attachNativeBean treats that as empty.
                attachNativeBean(jo.optString("native"), adsBean);

                JSONArray extArray = jo.optJSONArray("ec");
                JSONObject extObject = jo.optJSONObject("es");
                KyAdBaseView.parseExt(extObject, adsBean);
                KyAdBaseView.parseExt(extArray, adsBean);

                adsLists.add(adsBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adsLists;
    }

    /**
     * 解析原生广告的相约字段
     *
     * @param nativeString 要解析的字符串
     * @param adsBean      原生数据的广告Bean
     */
    private static AdData attachNativeBean(String nativeString, AdData adsBean) {
        // An empty string leaves the ad with no NativeAdBean attached.
        if (TextUtils.isEmpty(nativeString)) {
            return adsBean;
        }
        NativeAdBean nativeBean = new NativeAdBean();
        JSONObject object = null;
        try {
            // setNativeAdBean is the last step, so a JSONException anywhere here, such as a
            // malformed string or a non-integer "ver", leaves the ad without a NativeAdBean.
            object = new JSONObject(nativeString);
            nativeBean.setAdId(adsBean.getAdId());
            if (object.has("icon")) {
                // The icon, logo and images are stored as their raw JSON text, not as parsed
                // objects.
                nativeBean.setIcon(object.optJSONObject("icon").toString());
            }

            if (object.has("logo")) {
                nativeBean.setLogo(object.optJSONObject("logo").toString());
            }

            if (object.has("images")) {
                nativeBean.setImages(object.optJSONArray("images").toString());
            }

            // getInt throws on a value that is not a number, and the catch below handles it.
            if (object.has("ver")) {
                nativeBean.setVer(object.getInt("ver"));
            }

            if (object.has("title")) {
                nativeBean.setTitle(object.optString("title"));
            }

            if (object.has("desc")) {
                nativeBean.setDesc(object.optString("desc"));
            }

            if (object.has("ctatext")) {
                nativeBean.setCtaText(object.optString("ctatext"));
            }

            if (object.has("desc2")) {
                nativeBean.setDesc2(object.optString("desc2"));
            }

            if (object.has("rating")) {
                nativeBean.setRating(object.optString("rating"));
            }

            if (object.has("likes")) {
                nativeBean.setLikes(object.optString("likes"));
            }

            if (object.has("downloads")) {
                nativeBean.setDownloads(object.optString("downloads"));
            }

            if (object.has("price")) {
                nativeBean.setPrice(object.optString("price"));
            }

            if (object.has("saleprice")) {
                nativeBean.setSalePrice(object.optString("saleprice"));
            }

            if (object.has("phone")) {
                nativeBean.setPhone(object.optString("phone"));
            }

            if (object.has("address")) {
                nativeBean.setAddress(object.optString("address"));
            }

            if (object.has("displayurl")) {
                nativeBean.setDisplayUrl(object.optString("displayurl"));
            }

            if (object.has("sponsored")) {
                nativeBean.setSponsored(object.optString("sponsored"));
            }
            adsBean.setNativeAdBean(nativeBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adsBean;
    }

    /**
     * 把请求参数拼接为 key=value&key=value 形式
     *
     * @return query
     */
    private static String buildQueryString(HashMap map) {
        // Entries come in HashMap iteration order, so the order of the parameters is not fixed. An
        // empty map returns "".
        String query = "";

        for (Object key : map.keySet()) {
            query = query + "&" + key + "=" + map.get(key);
        }
        // Removes the leading "&" the loop adds, so {a=1, b=2} becomes a=1&b=2.
        if (query.length() > 0 && query.startsWith("&")) {
            query = query.substring(1, query.length());
        }
        return query;
    }

    /**
     * 初始化参数
     *
     * @param adCount 请求的广告个数
     */
    private  HashMap getParams(int adCount, String appId, String posId, int adStyle) {
        // Always 0 here, and sent under DU.
        int deviceBrand = 0;
        // Seconds since the epoch, later used for TI and the signature.
        long time = System.currentTimeMillis() / 1000L;
        HashMap map = new HashMap();
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;

        map.put(CO, adCount);
        map.put(APPID, appId);
        map.put(RO, 1);
        map.put(SY, 0);

        map.put(ST, adStyle);
        map.put(AS, "");
        // Without a location, LAT and LON are sent as empty strings.
        String[] location = SdkUtils.getLocation(context);
        if (location != null) {
            map.put(LAT, location[0]);
            map.put(LON, location[1]);
        } else {
            map.put(LAT, "");
            map.put(LON, "");
        }
        map.put(AV, SdkUtils.getAppVersion(context));
        map.put(OV, SdkUtils.getOsVersion());
        map.put(SV, SdkUtils.SDK_VERSION);
        map.put(POSID, posId);
        map.put(DT, SdkUtils.getDeviceType(context));
        map.put(DB, SdkUtils.getDeviceBrand());
        // Screen resolution as width x height in pixels, for example 1080x1920.
        map.put(RE, widthPixels + "x" + heightPixels);
        map.put(DENY, density);
        map.put(UD, SdkUtils.getDeviceId(context));
        map.put(NT, SdkUtils.getNetworkType(context));
        map.put(SE, SdkUtils.getSimOperator(context));
        map.put(DU, deviceBrand);
        map.put(GD, SdkUtils.getGoogleDeviceId(context));

        map.put(ANDID, SdkUtils.getAndroidId(context));
        map.put(UA, SdkUtils.getUserAgent(context));
        map.put(BI, context.getPackageName());

        // BI, APPID, UD and TI must all be in the map before signRequest runs, because the
        // signature is computed from them.
        map.put(TI, time);
        map.put(TO, signRequest(map));
        // Kept so that getContent can rebuild the shared fields for impression and click reports.
        requestParams = map;
        return map;
    }

    /**
     * 签名为 bi+aid+ud+ti+salt 拼接后的摘要
     *
     * @return 服务器需要的签名字符串
     */
    private static String signRequest(HashMap map) {
        String SALT = "YOUR_SIGN_SALT";
            // Joins the values in a fixed order: package, app id, device id, time, then SALT. It
            // then hashes the result with HashUtils.hash. Each of the four keys must be present,
            // or toString throws.
            String tmpStr = map.get(BI).toString() + map.get(APPID).toString() + map.get(UD).toString() + map.get(TI).toString() + SALT;
            String md5 = HashUtils.hash(tmpStr);
            return md5;
        }

    /**
     * Logs and returns if no ads are loaded. An unknown id leaves ad null, and reportAndOpen then
     * does nothing.
     */
    public void reportClick(String adi) {
        AdData ad = null;
        if (null == adsList) {
            SdkUtils.logError("adsList is null");
            return;
        }
        //遍历list，去找到与 ai 一致的广告对象
        for (AdData adsBean : adsList) {
            if (adsBean.getAdId().equals(adi)) {
                ad = adsBean;
                break;
            }
        }
        reportAndOpen(ad);
    }

    public void reportImpression(String adi) {
        AdData ad = null;
        if (null == adsList) {
            SdkUtils.logError("adsList is null");
            return;
        }
        //遍历list，去找到与 ai 一致的广告对象
        for (AdData adsBean : adsList) {
            if (adsBean.getAdId().equals(adi)) {
                ad = adsBean;
                break;
            }
        }
        // An unknown id sends no reports at all.
        if (ad == null) {
            return;
        }
        try {
            // Replaces a missing or terminated executor so the reports can still be queued.
            if (executor == null || executor.isTerminated()) {
                executor = Executors.newScheduledThreadPool(1);
            }
            // The optional third-party impression URL is requested with an empty body.
            if (null != ad.getImpressionUrl())
                executor.execute(new KyAdBaseView.HttpTask("", ad.getImpressionUrl(), "GET"));
            // The display endpoint may have been set by a service URL parsed earlier.
            executor.execute(new KyAdBaseView.HttpTask(getContent(ad, requestParams), SdkUtils.DISPLAY_URL, "GET"));
            //按延时秒数发送监测链接
            if (ad != null && null != ad.getDelayedMonitors()) {
                // Keys are delays in seconds. Key "5" with two URLs schedules both 5 seconds
                // later, and null or empty URLs are skipped. A key that is not a number throws
                // NumberFormatException, which the catch below handles, and the remaining monitors
                // are not scheduled.
                HashMap<String, String[]> monitors = ad.getDelayedMonitors();
                Set<String> sets = monitors.keySet();
                String[] msetKey = new String[sets.size()];
                msetKey = sets.toArray(msetKey);
                for (int i = 0; i < msetKey.length; i++) {
                    String[] delayedUrl = monitors.get(msetKey[i]);
                    for (int j = 0; j < delayedUrl.length; j++) {
                        if (null == delayedUrl[j] || delayedUrl[j].length() == 0) {
                            continue;
                        }
                        executor.schedule(new KyAdBaseView.HttpTask("", delayedUrl[j], "GET"), Integer.valueOf(msetKey[i]), TimeUnit.SECONDS);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the current time into the shared params map before signing, so "to" is computed from
     * the same "ti" that is sent. Each call therefore changes requestParams.
     */
    public String getContent(AdData adsBean, HashMap params) {
        long time = System.currentTimeMillis() / 1000L;
        params.put(TI, time);
        try {
            return "adi="
                    + adsBean.getAdId()
                    + "&ai="
                    + adsBean.getAdInfo()
                    + "&bi=" + params.get(BI) //包名
                    + "&sv=" + params.get(SV) //SDK版本
                    + "&st=" + params.get(ST) //原生广告显示样式
                    + "&aid=" + params.get(APPID) //应用id
                    + "&sy=" + params.get(SY) //系统
                    + "&as=" + params.get(AS) //宽×高
                    + "&se=" + params.get(SE)
                    + "&ud=" + params.get(UD)
                    + "&ti=" + time
                    + "&to=" + signRequest(params)
                    + "&ro=" + params.get(RO)
                    + "&src=" + adsBean.getSrc(); //src
        } catch (Exception e) {
            // Any exception, such as a null params map, gives null as the report body.
            return null;
        }

    }

    /**
     * Task for HttpRequest
     */
    final class AdRequestTask implements Runnable {
        private Context context;
        private String params;
        private String response;
        private String url;

        public AdRequestTask(Context context, String params, String url) {
            super();
            this.context = context;
            this.params = params;
            this.url = url;
        }

        @Override
        public final void run() {
            Message message = new Message();

            // With no network, no request is made and the failure is reported at once.
            if (!SdkUtils.isNetworkAvailable(context)) {
                message.what = 1;
                message.obj = "network is unavaliable";
                handler.sendMessage(message);
                return;
            }

            response = KyAdBaseView.getResponse(url, params);
            if (response != null) {
                // A reply the server marks as invalid is reported using its own message text.
                if (!KyAdBaseView.isValidAd(response)) {
                    message.what = 1;
                    message.obj = KyAdBaseView.getAdMsg(response);

                    handler.sendMessage(message);
                    return;
                }
                // Written from the executor thread. The report methods later read this list.
                adsList = parseFromAds(KyAdBaseView.getAds(response));
                if (adsList == null || adsList.isEmpty()) {
                    message.what = 1;
                    message.obj = "no_fill";
                    handler.sendMessage(message);
                    return;
                } else {
                    // Each NativeAdBean is converted by AdMapper into the objects handed to
                    // onNativeAdReceived.
                    ArrayList nativeAds = new ArrayList<>();
                    for (int i = 0; i < adsList.size(); i++) {
                        Object nativeBean = AdMapper.Converter.toNativeAd(adsList.get(i).getNativeAdBean());
                        nativeAds.add(nativeBean);
                    }

                    message.what = 0;
                    message.obj = nativeAds;
                    handler.sendMessage(message);
                    return;
                }
            } else {
                // A null response from getResponse is reported as "connection_error".
                message.what = 1;
                message.obj = "connection_error";
                handler.sendMessage(message);
                return;
            }
        }

    }

    /**
     * 原生广告的handle，用于消息传递
     */
    final static class UiHandler extends Handler {
        /**
         * Static nested class holding the ad object. Because it uses the main looper, every
         * callback runs on the UI thread whichever thread sent the message.
         */
        private AdViewNative adView;

        public UiHandler(AdViewNative adView) {
            super(Looper.getMainLooper());
            this.adView = adView;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0 means success with a list, 1 means failure with a string, and 2 means a download
            // status change carried in arg1. Any other code is ignored, and no callback is made
            // when callback is null.
            switch (msg.what) {
                case 1: //广告拉取失败回调
                    if (null != adView.callback) {
                        adView.callback.onNativeAdReceiveFailed((String) msg.obj);
                    }
                    break;
                case 0: //广告拉取成功回调
                    if (null != adView.callback) {
                        adView.callback.onNativeAdReceived((List)msg.obj);
                    }
                    break;
                case 2: //广告下载状态回调
                    if (null != adView.callback) {
                        adView.callback.onDownloadStatusChange(msg.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * 打开广告系统和内嵌浏览器，从系统中打开一条uri(一般为http)
     */
    private void openAdLink(AdData adsBean) {
        // Clicks go through KyAdBaseView.clickEvent when browserType is 1 or the click type is 2.
        // Otherwise the click URL opens in an external viewer.
        if (browserType == 1 || adsBean.getClickType() == 2) { //内置浏览器，或下载广告
            KyAdBaseView.clickEvent(context, adsBean, null);
        } else { //phone
            try {
                Uri uri = Uri.parse(adsBean.getClickUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is needed because the stored context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // Errors such as a null URL or no app to handle the intent are only printed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Assumes the binder comes from DownloadService. A null service leaves the listener
        // unregistered.
        DownloadService.DownloadBinder bind = (DownloadService.DownloadBinder) iBinder;
        DownloadService download = bind.getService();
        if (download != null)
            download.setDownloadStatusListener(this);
    }

    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public void onDownloadStatusChange(int status) {
        // May be called off the main thread. The handler forwards the status to the callback on
        // the main thread as code 2.
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = status;
        handler.sendMessage(msg);
    }

    /**
     * mContext must be able to show a dialog, such as an Activity. Cancel does nothing, the dialog
     * cannot be dismissed by touching outside it, and confirm looks up the ad and runs
     * reportAndOpen.
     */
    public void createConfirmDialog(Context mContext, final String adi) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        dialog.setTitle("提示").setMessage("确定要查看详情吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {

            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                AdData ad = null;
                if (null == adsList) {
                    SdkUtils.logError("adsList is null");
                    return;
                }
                //遍历list，去找到与 ai 一致的广告对象
                for (AdData adsBean : adsList) {
                    if (adsBean.getAdId().equals(adi)) {
                        ad = adsBean;
                        break;
                    }
                }
                reportAndOpen(ad);
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * 上报点击，并且进到落地页流程
     */
    private void reportAndOpen(AdData ad) {
        // The steps run in order: queue the click report, schedule the click monitors, then open
        // the link. If scheduling throws, for example on a key that is not a number, the link is
        // not opened.
        if (ad == null) {
            return;
        }
        try {
            if (executor == null || executor.isTerminated()) {
                executor = Executors.newScheduledThreadPool(1);
            }
            executor.execute(new KyAdBaseView.HttpTask(getContent(ad, requestParams), SdkUtils.CLICK_URL, "GET"));

            //按延时秒数发送点击监测链接
            if (ad != null && null != ad.getClickMonitors()) {
                HashMap<String, String[]> monitors = ad.getClickMonitors();
                Set<String> sets = monitors.keySet();
                String[] msetKey = new String[sets.size()];
                msetKey = sets.toArray(msetKey);
                for (int i = 0; i < msetKey.length; i++) {
                    String[] delayedUrl = monitors.get(msetKey[i]);
                    for (int j = 0; j < delayedUrl.length; j++) {
                        if (null == delayedUrl[j] || delayedUrl[j].length() == 0) {
                            continue;
                        }
                        // Each non-empty click monitor URL is sent after the number of seconds
                        // given by its key, using the same rules as the delayed impression
                        // monitors.
                        executor.schedule(new KyAdBaseView.HttpTask("", delayedUrl[j], "GET"), Integer.valueOf(msetKey[i]), TimeUnit.SECONDS);
                    }
                }
            }
            openAdLink(ad);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
