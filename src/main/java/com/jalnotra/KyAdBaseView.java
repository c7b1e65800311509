package com.jalnotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.galribex.DownloadService;
import com.jalnotra.interfaces.AdInstlListener;
import com.jalnotra.interfaces.OnAdViewListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApplyAdBean;
import com.jalnotra.obj.RetAdBean;
import com.jalnotra.utils.HashUtils;
import com.jalnotra.utils.SdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the ad views: the request to the ad server and the parsing of its answer, the image
 * download, the impression and click reports, and the click's action.
 */
public abstract class KyAdBaseView extends RelativeLayout {

	public enum SettleType {
		CPM, CPC
	}

	/** Longest press, in ms, that still counts as a click. */
	public static final long MAX_CLICK_PRESS_MS = 2000;
	/** Farthest, in px, that a press may move and still count as a click. */
	public static final int MAX_CLICK_MOVE = 50;

	public static ScheduledExecutorService reqScheduler = Executors.newScheduledThreadPool(1);

	public AdData adsBean = null;
	public RetAdBean retAdBean = null;

	protected int adSize;
	protected int adWidth;
	protected int adHeight;
	protected int screenWidth;
	protected int screenHeight;
	protected String userAgent;
	protected float centerX;
	protected float centerY;

	protected AdInstlListener instlAdListener = null;
	protected AdInstlListener bannerAdListener = null;
	protected OnAdViewListener onAdInstlListener = null;
	protected OnAdViewListener onAdViewListener = null;

	private final Handler msgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handlerMsgs(msg);
		}
	};

	public KyAdBaseView(Context context) {
		super(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		userAgent = SdkUtils.getUserAgent(context);
	}

	/** Takes the answer to a request: what 0 an ad in adsBean, 1 or 2 a failure with its reason. */
	public abstract void handlerMsgs(Message msg);

	/** Fetches what the ad in adsBean shows; false when it can't be shown. */
	public abstract boolean createBitmap(Object o);

	/** Reports the click at the point and runs its action on url, or the ad's own click URL. */
	public abstract void handleClick(MotionEvent event, int x, int y, String url);

	public void setOnAdViewListener(OnAdViewListener listener) {
		this.onAdViewListener = listener;
		this.onAdInstlListener = listener;
	}

	public void setInstlAdListener(AdInstlListener listener) {
		this.instlAdListener = listener;
		this.bannerAdListener = listener;
	}

	/**
	 * The ad's size in pixels for adSize: banners 0 (the screen's width), 2 (480x75), 3
	 * (728x90) and 5 (smart: the screen's width, 32, 50 or 90 dp high); interstitials 4
	 * (600x500) and 7 (300x250). Fixed sizes grow with the density but keep within the screen.
	 */
	protected void calcAdSize() {
		float density = getResources().getDisplayMetrics().density;
		int w;
		int h;
		switch (adSize) {
			case 0:
				adWidth = screenWidth;
				adHeight = screenWidth * 75 / 480;
				return;
			case 5:
				float heightDp = screenHeight / density;
				adWidth = screenWidth;
				adHeight = (int) ((heightDp <= 400 ? 32 : heightDp <= 720 ? 50 : 90) * density);
				return;
			case 3:
				w = 728;
				h = 90;
				break;
			case 4:
				w = 600;
				h = 500;
				break;
			case 7:
				w = 300;
				h = 250;
				break;
			default:
				w = 480;
				h = 75;
				break;
		}
		float scale = Math.min(density, Math.min((float) screenWidth / w, (float) screenHeight / h));
		adWidth = (int) (w * scale);
		adHeight = (int) (h * scale);
	}

	/** The address that serves ads of the request type 996, 997 or 998. */
	public static String getConfigUrl(int type) {
		return SdkUtils.SERVER + "/agent/ad/" + type;
	}

	/**
	 * The request's device and app data that the interstitial and the splash share; each adds its
	 * own size type, orientation and screen size, which the token does not cover.
	 */
	protected ApplyAdBean newApplyBean(String key, int sdkType) {
		// Seconds since the epoch, not milliseconds.
		long time = System.currentTimeMillis() / 1000;
		String[] location = SdkUtils.getLocation(getContext());
		ApplyAdBean applyAdBean = new ApplyAdBean();
		applyAdBean.setAppId(key);
		applyAdBean.setSystemType(1);
		applyAdBean.setSdkType(sdkType);
		applyAdBean.setTestMode(0);
		applyAdBean.setSdkVersion(SdkUtils.SDK_VERSION);
		applyAdBean.setAppName(SdkUtils.getAppName(getContext()));
		applyAdBean.setBundleId(getContext().getPackageName());
		applyAdBean.setAppVersion(SdkUtils.getAppVersion(getContext()));
		applyAdBean.setDeviceId(SdkUtils.getDeviceId(getContext()));
		applyAdBean.setTime(String.valueOf(time));
		applyAdBean.setServiceProvider(SdkUtils.getSimOperator(getContext()));
		applyAdBean.setDeviceBrand(SdkUtils.getDeviceBrand());
		applyAdBean.setSource(27);
		applyAdBean.setDeviceType(SdkUtils.getDeviceType(getContext()));
		applyAdBean.setNetType(SdkUtils.getNetworkType(getContext()));
		// Without a location, both coordinates are sent as empty strings.
		if (null != location) {
			applyAdBean.setLatitude(URLEncoder.encode(location[0]));
			applyAdBean.setLongitude(URLEncoder.encode(location[1]));
		} else {
			applyAdBean.setLatitude("");
			applyAdBean.setLongitude("");
		}
		applyAdBean.setAdWidth(adWidth);
		applyAdBean.setAdHeight(adHeight);
		int[] cids= SdkUtils.getCellInfo(getContext());
		// Without cell ids, the area code and cid stay unset.
		if(cids!=null){
			applyAdBean.setAreaCode(cids[0]+"");
			applyAdBean.setCid(cids[1]+"");
		}

		// For example, adWidth 600 and adHeight 500 give "600x500".
		applyAdBean.setAdSize(adWidth + "x" + adHeight);
		// The token is made here, so only the fields set above this line are on the bean when
		// makeBIDMd5Token runs. Moving a setter across this line can change the token.
		applyAdBean.setToken(makeBIDMd5Token(applyAdBean));
		applyAdBean.setAndroidId(SdkUtils.getAndroidId(getContext()));
		applyAdBean.setUserAgent(userAgent);
		// A null MAC address is sent as an empty string.
		applyAdBean.setMacAddress((SdkUtils.getMacAddress(getContext()) == null ? "" : SdkUtils
				.getMacAddress(getContext())));
		applyAdBean.setDensity(SdkUtils.getDensity(getContext()));
		SharedPreferences prefs = getContext().getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE);
		// 0 when the html5 flag was never stored.
		applyAdBean.setHtml5(prefs.getInt("html5", 0));
		applyAdBean.setOsVersion(SdkUtils.getOsVersion());
		applyAdBean.setBlackList(SdkUtils.getBlackList(getContext()));
		return applyAdBean;
	}

	/** The request's token: the hash of its bundle id, app id, ad size, device id and time. */
	public static String makeBIDMd5Token(ApplyAdBean bean) {
		return HashUtils.hash(bean.getBundleId() + bean.getAppId() + bean.getAdSize() + bean.getDeviceId() + bean.getTime());
	}

	/** The XML request's token: the hash of its app id, ad size and ad category. */
	public static String makeRequestToken(ApplyAdBean bean) {
		return HashUtils.hash(bean.getAppId() + bean.getAdSize() + bean.getAdCategory());
	}

	/** Hands what and the reason to handlerMsgs on the main thread. */
	public void notifyMsg(int what, String obj) {
		msgHandler.sendMessage(msgHandler.obtainMessage(what, obj));
	}

	/**
	 * Sends the request's parameters to the address and reads the answer into adsBean and
	 * retAdBean, stamped with the time it arrived; after createBitmap, handlerMsgs gets what 0,
	 * or 1 with the reason.
	 */
	public class RequestTask implements Runnable {
		private final String params;
		private final String url;
		private final int requestType;

		public RequestTask(String params, String url, int requestType) {
			this.params = params;
			this.url = url;
			this.requestType = requestType;
		}

		public RequestTask(String params, int requestType) {
			this(params, getConfigUrl(998), requestType);
		}

		@Override
		public void run() {
			String response = getResponse(url, params);
			if (response == null) {
				notifyMsg(1, "CONNECTION_ERROR");
				return;
			}
			if (!isValidAd(response)) {
				notifyMsg(1, getAdMsg(response));
				return;
			}
			try {
				JSONArray ads = new JSONArray(getAds(response));
				if (ads.length() == 0) {
					notifyMsg(1, "NO_FILL");
					return;
				}
				RetAdBean ret = new RetAdBean();
				ret.setConfirmFlag(new JSONObject(response).optInt("cf", 0));
				ret.setRequestStatus(1);
				ret.setResultCode(1);
				AdData ad = parseAd(ads.getJSONObject(0));
				ad.setReceivedTime(System.currentTimeMillis());
				retAdBean = ret;
				adsBean = ad;
			} catch (Exception e) {
				notifyMsg(1, "PARSE_ERROR");
				return;
			}
			if (createBitmap(adsBean)) {
				notifyMsg(0, "OK");
			} else {
				notifyMsg(1, "IMAGE_DOWNLOAD_FAILED");
			}
		}
	}

	/** Reads one ad of the server's answer; the README lists its fields. */
	public static AdData parseAd(JSONObject jo) throws Exception {
		AdData ad = new AdData();
		ad.setAdId(jo.optString("adi", null));
		ad.setAdType(jo.optInt("at", 0));
		ad.setAdTitle(jo.optString("ati", null));
		ad.setAdSubTitle(jo.optString("ast", null));
		ad.setAdText(jo.optString("ate", null));
		ad.setAdLink(jo.optString("al", null));
		ad.setImageHost(jo.optString("aih", ""));
		ad.setImageUrls(joined(jo.optJSONArray("api")));
		ad.setCustomImageUrls(joined(jo.optJSONArray("cpi")));
		ad.setImageUrl(jo.optString("giu", null));
		ad.setHtml(jo.optString("xs", null));
		ad.setAdTitleColor(jo.optString("atc", null));
		ad.setSubtitleColor(jo.optString("asc", null));
		ad.setAdBgColor(jo.optString("abc", null));
		ad.setBehaveColor(jo.optString("ahc", null));
		ad.setIconType(jo.optInt("ait", 0));
		ad.setClickType(jo.optInt("act", 0));
		ad.setClickTarget(jo.optString("ctg", null));
		ad.setClickIntercept(jo.optInt("ci", 0));
		ad.setUrlType(jo.optInt("ut", 0));
		ad.setSrc(jo.optString("src", null));
		ad.setShowDuration(jo.optInt("sdt", 5));
		Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(jo.optString("as", ""));
		if (size.matches()) {
			ad.setAdWidth(Integer.valueOf(size.group(1)));
			ad.setAdHeight(Integer.valueOf(size.group(2)));
		}
		JSONArray monitors = jo.optJSONArray("mon");
		for (int i = 0; monitors != null && i < monitors.length(); i++) {
			JSONObject m = monitors.getJSONObject(i);
			if (m.has("s")) {
				ad.setImpressionUrl(m.optString("s", null));
			}
			if (m.has("c")) {
				ad.setClickMonitorUrl(m.optString("c", null));
			}
		}
		parseExt(jo.optJSONObject("es"), ad);
		parseExt(jo.optJSONArray("ec"), ad);
		return ad;
	}

	private static String joined(JSONArray array) throws Exception {
		if (array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			sb.append(i > 0 ? "," : "").append(array.getString(i));
		}
		return sb.toString();
	}

	/** POSTs the parameters to the address; the answer's body, or null when none came. */
	public static String getResponse(String url, String params) {
		return send(url, params == null ? "" : params, "application/x-www-form-urlencoded");
	}

	/** POSTs the XML request to the agent; its answer, or null when it is empty or none came. */
	public static String kyPostResponse(String url, String xml) {
		String answer = send(url, xml, "text/xml; charset=utf-8");
		return answer == null || answer.trim().length() == 0 ? null : answer;
	}

	/** GETs the address, or POSTs the body to it; the answer's body, or null when none came. */
	public static String send(String url, String body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			SdkUtils.logError("request failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Whether the answer says it holds ads: "res" is 1. */
	public static boolean isValidAd(String response) {
		try {
			return new JSONObject(response).optInt("res", 0) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/** The answer's reason, "msg"; the answer itself when it is no JSON. */
	public static String getAdMsg(String response) {
		try {
			return new JSONObject(response).optString("msg", "");
		} catch (Exception e) {
			return response;
		}
	}

	/** The answer's ads, "ad", as a JSON array; null when it has none. */
	public static String getAds(String response) {
		try {
			JSONArray ads = new JSONObject(response).optJSONArray("ad");
			return ads == null ? null : ads.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds the monitor URLs of an "es" object, {"seconds": ["url", ...], ...}, to the ad's
	 * delayed monitors, sent that many seconds after the impression.
	 */
	public static void parseExt(JSONObject ext, AdData ad) {
		if (ext == null) {
			return;
		}
		HashMap<String, String[]> monitors = ad.getDelayedMonitors();
		if (monitors == null) {
			monitors = new HashMap<String, String[]>();
			ad.setDelayedMonitors(monitors);
		}
		Iterator<String> keys = ext.keys();
		while (keys.hasNext()) {
			String delay = keys.next();
			JSONArray urls = ext.optJSONArray(delay);
			if (urls == null) {
				continue;
			}
			String[] old = monitors.get(delay);
			int start = old == null ? 0 : old.length;
			String[] all = new String[start + urls.length()];
			if (old != null) {
				System.arraycopy(old, 0, all, 0, start);
			}
			for (int i = 0; i < urls.length(); i++) {
				all[start + i] = urls.optString(i, null);
			}
			monitors.put(delay, all);
		}
	}

	/** The same for an "ec" array of such objects. */
	public static void parseExt(JSONArray ext, AdData ad) {
		for (int i = 0; ext != null && i < ext.length(); i++) {
			parseExt(ext.optJSONObject(i), ad);
		}
	}

	/** Sends a report: a GET of the address with the parameters, or a POST of the content. */
	public static class HttpTask implements Runnable {
		private final String content;
		private final String url;
		private final boolean post;

		public HttpTask(String params, String url, String method) {
			this.content = params;
			this.url = url;
			this.post = "POST".equals(method);
		}

		public HttpTask(String content, String url, boolean post) {
			this.content = content;
			this.url = url;
			this.post = post;
		}

		@Override
		public void run() {
			if (post) {
				send(url, content, "text/xml; charset=utf-8");
				return;
			}
			String target = url;
			if (content != null && content.length() > 0) {
				target += (url.contains("?") ? "&" : "?") + content;
			}
			send(target, null, null);
		}
	}

	private static String reportParams(AdData ad, ApplyAdBean bean) {
		return "adi=" + encode(ad.getAdId()) + "&aid=" + encode(bean == null ? null : bean.getAppId()) + "&bi="
				+ encode(bean == null ? null : bean.getBundleId()) + "&ti=" + System.currentTimeMillis() / 1000 + "&to="
				+ encode(bean == null ? null : bean.getToken()) + "&src=" + encode(ad.getSrc());
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void sendMonitors(HashMap<String, String[]> monitors) {
		if (monitors == null) {
			return;
		}
		for (String delay : monitors.keySet()) {
			for (String url : monitors.get(delay)) {
				if (url != null && url.length() > 0) {
					reqScheduler.schedule(new HttpTask("", url, "GET"), Integer.parseInt(delay), TimeUnit.SECONDS);
				}
			}
		}
	}

	/** Reports the ad's impression to the server, to its impression URL and its delayed monitors. */
	public void reportImpression(AdData ad, RetAdBean ret, ApplyAdBean bean) {
		if (ad == null) {
			return;
		}
		reqScheduler.execute(new HttpTask(reportParams(ad, bean), SdkUtils.DISPLAY_URL, "GET"));
		if (ad.getImpressionUrl() != null) {
			reqScheduler.execute(new HttpTask("", ad.getImpressionUrl(), "GET"));
		}
		sendMonitors(ad.getDelayedMonitors());
	}

	/**
	 * Reports the click, with its press and release points, to the server and the ad's click
	 * monitors; 0 when reported, -1 without an ad.
	 */
	public int reportClick(MotionEvent event, int x, int y, ApplyAdBean bean, AdData ad, RetAdBean ret) {
		if (ad == null) {
			return -1;
		}
		String params = reportParams(ad, bean) + "&dx=" + ad.getDownX() + "&dy=" + ad.getDownY() + "&ux=" + x + "&uy=" + y;
		reqScheduler.execute(new HttpTask(params, SdkUtils.CLICK_URL, "GET"));
		sendMonitors(ad.getClickMonitors());
		return 0;
	}

	/**
	 * Runs the click's action: a download ad (click kind 2) hands its URL to DownloadService,
	 * any other opens it with ACTION_VIEW. url, when given, stands for the ad's click URL.
	 */
	public static void clickEvent(Context context, AdData ad, String url) {
		String target = url != null && url.length() > 0 ? url : ad.getClickUrl();
		if (target == null) {
			return;
		}
		if (ad.getClickType() == 2) {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setData(Uri.parse(target));
			context.startService(intent);
			return;
		}
		SdkUtils.openUrl(context, target);
	}

	/** Asks the user before the click on the ad is carried out. */
	public void createConfirmDialog(Context context, final AdData ad, final String url, boolean cancelable) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("确定要查看详情吗？").setCancelable(cancelable)
				.setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleClick(null, ad == null ? -2 : ad.getUpX(), ad == null ? -2 : ad.getUpY(), url);
					}
				}).create().show();
	}

	public void createConfirmDialog(Context context, String url, boolean cancelable) {
		createConfirmDialog(context, adsBean, url, cancelable);
	}

	/**
	 * Whether a press is a click: no longer than MAX_CLICK_PRESS_MS, released within
	 * MAX_CLICK_MOVE of where it began.
	 */
	public boolean isValidClick(AdData ad, long pressMs) {
		return ad != null && pressMs >= 0 && pressMs <= MAX_CLICK_PRESS_MS && Math.abs(ad.getUpX() - ad.getDownX()) <= MAX_CLICK_MOVE
				&& Math.abs(ad.getUpY() - ad.getDownY()) <= MAX_CLICK_MOVE;
	}

	private static final String[][] COLOR_SETS = {
			{ "#FFFFFF", "#DDDDDD", "#1E88E5", "#0D47A1", "#1565C0", "#FFEB3B" },
			{ "#FFFFFF", "#E0E0E0", "#43A047", "#1B5E20", "#2E7D32", "#FFEB3B" },
			{ "#212121", "#424242", "#FFB300", "#FFF8E1", "#FFA000", "#D84315" },
			{ "#FFFFFF", "#DDDDDD", "#E53935", "#424242", "#C62828", "#FFCA28" },
			{ "#212121", "#424242", "#8E24AA", "#F3E5F5", "#6A1B9A", "#C2185B" },
			{ "#FFFFFF", "#E0E0E0", "#00897B", "#263238", "#00695C", "#80DEEA" } };

	/** Colour set 0 to 5 of the text banner: "title", "subtitle", "icon", "parent", "behave", "keyword". */
	public HashMap getColorSet(int index) {
		String[] names = { "title", "subtitle", "icon", "parent", "behave", "keyword" };
		HashMap<String, String> set = new HashMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			set.put(names[i], COLOR_SETS[index][i]);
		}
		return set;
	}

	/** The class path of the action icon: 2 a download, any other a web page. */
	public String getActIcon(int iconType) {
		return iconType == 2 ? "/assets/act_download.png" : "/assets/act_web.png";
	}

	/** The XML request that InstlAdView posts to its agent. */
	public String writeApplyAdXml(ApplyAdBean bean) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><apply>" + xmlTag("appid", bean.getAppId())
				+ xmlTag("requesttype", bean.getRequestType()) + xmlTag("platform", bean.getPlatform()) + xmlTag("adsize", bean.getAdSize())
				+ xmlTag("conntype", bean.getConnType()) + xmlTag("adcategory", bean.getAdCategory()) + xmlTag("token", bean.getToken())
				+ xmlTag("deviceinfo", bean.getDeviceInfo()) + xmlTag("resolution", bean.getResolution()) + xmlTag("istest", bean.getIsTest())
				+ "</apply>";
	}

	/**
	 * The XML report to the agent: clicks and displays counted, and the report's type (0 the ad
	 * arrived, 1 a click).
	 */
	public String getKyBuffer(ApplyAdBean bean, AdData ad, int clicks, int displays, int reportType) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><report>" + xmlTag("appid", bean.getAppId()) + xmlTag("adid", ad.getAdId())
				+ xmlTag("token", bean.getToken()) + xmlTag("click", clicks) + xmlTag("display", displays) + xmlTag("type", reportType)
				+ xmlTag("time", System.currentTimeMillis() / 1000) + "</report>";
	}

	private static String xmlTag(String name, Object value) {
		String text = value == null ? "" : String.valueOf(value);
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/**
	 * Reads the agent's answer: the ad in its <ad> element, or null when it has none; its
	 * <confirm> goes to retAdBean. "#$amp;" stands for "&".
	 */
	public AdData readXML(String xml) {
		String adXml = xmlText(xml, "ad");
		if (adXml == null) {
			return null;
		}
		AdData ad = new AdData();
		ad.setAdId(xmlText(adXml, "adid"));
		ad.setAdType(xmlInt(adXml, "type"));
		ad.setImageUrls(xmlText(adXml, "imageurls"));
		ad.setImageHost(xmlText(adXml, "imagebaseurl"));
		ad.setHtml(xmlText(adXml, "html"));
		ad.setAdWidth(xmlInt(adXml, "width"));
		ad.setAdHeight(xmlInt(adXml, "height"));
		ad.setAdLink(xmlText(adXml, "clickurl"));
		ad.setClickType(xmlInt(adXml, "clickmode"));
		ad.setReceivedTime(System.currentTimeMillis());
		if (retAdBean != null) {
			retAdBean.setConfirmFlag(xmlInt(adXml, "confirm"));
		}
		return ad;
	}

	private static String xmlText(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return null;
		}
		String text = m.group(1);
		if (text.startsWith("<![CDATA[") && text.endsWith("]]>")) {
			text = text.substring(9, text.length() - 3);
		} else {
			text = text.replace("&lt;", "<").replace("&gt;", ">");
		}
		return text.replace("#$amp;", "&");
	}

	private static int xmlInt(String xml, String name) {
		try {
			return Integer.parseInt(xmlText(xml, name).trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
