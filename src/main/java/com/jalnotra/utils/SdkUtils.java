package com.jalnotra.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnotra.obj.AdData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device values, network checks, downloads and the click rules that the ad views share.
 */
public class SdkUtils {
	private static final String TAG = "AdSdk";

	public static final String SDK_VERSION = "1.0";

	/** The ad server's address: the system property "jalnotra.server", or this machine. */
	public static final String SERVER = System.getProperty("jalnotra.server", "http://127.0.0.1:18080");

	public static String REQUEST_URL = SERVER + "/agent/native";
	public static String DISPLAY_URL = SERVER + "/agent/display";
	public static String CLICK_URL = SERVER + "/agent/click";

	/** An ad is clicked or shown no later than this after it arrived. */
	public static final long AD_LIFETIME_MS = 20 * 60 * 1000;

	public static void logDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** 1 wifi, 2 mobile, 0 none or unknown. */
	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return 0;
			}
			return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardLocked();
	}

	/**
	 * Downloads a file into the app's cache, named after the hash of its URL, and gives its local
	 * path; null when it can't be had. A file already there is not fetched again. kind 1 is an
	 * image, the only kind the views fetch.
	 */
	public static String downloadFile(Context context, String url, int kind) {
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		File dir = new File(context.getCacheDir(), "ad_files");
		dir.mkdirs();
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		File file = new File(dir, HashUtils.hash(url) + (dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : ""));
		if (file.exists() && file.length() > 0) {
			return file.getAbsolutePath();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			File part = new File(dir, file.getName() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			if (part.length() == 0 || !part.renameTo(file)) {
				part.delete();
				return null;
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			logError("download failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Width and height of the screen, in pixels, or in dp when inPixels is false. */
	public static int[] getScreenSize(Context context, boolean inPixels) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (inPixels) {
			return new int[] { dm.widthPixels, dm.heightPixels };
		}
		return new int[] { (int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density) };
	}

	public static double getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Whether the ad may still be clicked: it is there and, with checkExpiry, it arrived no more
	 * than AD_LIFETIME_MS ago.
	 */
	public static boolean isClickAllowed(AdData ad, boolean checkExpiry) {
		if (ad == null) {
			return false;
		}
		return !checkExpiry || System.currentTimeMillis() - ad.getReceivedTime() <= AD_LIFETIME_MS;
	}

	/**
	 * Whether the click's action can be carried out: kind 3 opens an app and needs the target
	 * that names it; the other kinds (web pages, downloads) need nothing more; a negative kind is
	 * none.
	 */
	public static boolean isActionValid(Context context, int clickType, String clickTarget) {
		if (clickType < 0) {
			return false;
		}
		if (clickType == 3) {
			return clickTarget != null && clickTarget.trim().length() > 0;
		}
		return true;
	}

	public static void openUrl(Context context, String url) {
		if (url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Shows each part that the pattern's group 1 picks out (a {keyword}) in the colour, without its braces. */
	public static CharSequence highlightKeywords(String text, String regex, int color) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (text == null) {
			return sb;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		int last = 0;
		while (m.find()) {
			sb.append(text, last, m.start());
			int start = sb.length();
			sb.append(m.group(1));
			sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), 0);
			last = m.end();
		}
		sb.append(text.substring(last));
		return sb;
	}

	public static String getAppName(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			return String.valueOf(context.getPackageManager().getApplicationLabel(info));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPhoneModel(Context context) {
		return Build.MODEL;
	}

	public static String getDeviceTypeName() {
		return Build.DEVICE;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** 1: the SDK's platform, Android. */
	public static int getSdkType() {
		return 1;
	}

	/** 1 portrait, 2 landscape. */
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
	}

	/** 1 phone, 2 tablet. */
	public static int getDeviceType(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
	}

	public static String getSimOperator(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String name = tm.getSimOperatorName();
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** IMSI and IMEI, or null where the app may not read them. */
	public static String[] getIdentifiers(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			String imei = tm.getImei();
			if (imsi == null || imei == null) {
				return null;
			}
			return new String[] { imsi, imei };
		} catch (Exception e) {
			return null;
		}
	}

	/** Location area code and cell id, or null. */
	public static int[] getCellInfo(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation loc = (GsmCellLocation) tm.getCellLocation();
			return loc == null ? null : new int[] { loc.getLac(), loc.getCid() };
		} catch (Exception e) {
			return null;
		}
	}

	/** Latitude and longitude of the last known location, or null. */
	public static String[] getLocation(Context context) {
		try {
			android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			android.location.Location loc = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			return loc == null ? null : new String[] { String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()) };
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** An id of this install, made once and kept in sp_dev_info. */
	public static String getDeviceId(Context context) {
		android.content.SharedPreferences sp = context.getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE);
		String id = sp.getString("uuid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("uuid", id).apply();
		}
		return id;
	}

	/** The advertising id needs Google Play services, which the SDK does not use. */
	public static String getGoogleDeviceId(Context context) {
		return "";
	}

	public static String getMacAddress(Context context) {
		return null;
	}

	public static String getBlackList(Context context) {
		return context.getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE).getString("blacklist", "");
	}

	public static String getLanguage(Context context) {
		return Locale.getDefault().getLanguage();
	}

	public static String getUserAgent(Context context) {
		String ua = System.getProperty("http.agent");
		return ua == null ? "" : ua;
	}

	/** Model, brand and OS version, as the XML request's device info. */
	public static String getDeviceInfo(Context context) {
		return Build.MODEL + "," + Build.BRAND + ",Android " + Build.VERSION.RELEASE;
	}
}
