/*
 * Gathers app, device, network and location values into one object that a view fills before it
 * asks for ads; the getters supply the request keys named in the comments. Nothing here checks or
 * converts values, except that one setDeviceModel also takes an int and getGoogleDeviceId ignores
 * all state. Unset String fields read back as null and unset numbers as 0, so a request built from
 * a partly filled bean carries those defaults.
 */
package com.jalnotra.obj;

/**
 * What a view sends with its ad request; the comments name the request key.
 */
public class ApplyAdBean {
	private String appId;
	private String appName;
	private String bundleId;
	private String appVersion;
	private String sdkVersion;
	private String deviceId;
	/**
	 * Kept as text, not a number. Its getter is documented as seconds, so a value taken from
	 * System.currentTimeMillis must be divided by 1000 first; for example, 5000 ms becomes "5".
	 */
	private String time;
	private String token;
	/**
	 * The size travels twice: as this text and as adWidth and adHeight below. Nothing here keeps
	 * the two in agreement.
	 */
	private String adSize;
	private int adWidth;
	private int adHeight;
	private int adCount;
	private int adType;
	private int sdkType;
	private int systemType;
	private int testMode;
	private int requestType;
	private int targetType;
	private int netType;
	private int orientation;
	private int deviceType;
	private int source;
	private int html5;
	private int gestureFlag;
	private int platform;
	private int connType;
	private int adCategory;
	private int isTest;
	private double density;
	private String serviceProvider;
	private String deviceBrand;
	private String phoneModel;
	private String resolution;
	private String latitude;
	private String longitude;
	private String areaCode;
	private String cid;
	private String androidId;
	private String imsi;
	private String imei;
	private String userAgent;
	private String macAddress;
	private String osVersion;
	private String blackList;
	private String language;
	private String deviceInfo;
	private String deviceModel;

	/** aid */
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }

	/** an */
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }

	/** bi */
	public String getBundleId() { return bundleId; }
	public void setBundleId(String bundleId) { this.bundleId = bundleId; }

	/** cv */
	public String getAppVersion() { return appVersion; }
	public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

	/** sv */
	public String getSdkVersion() { return sdkVersion; }
	public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }

	/** ud */
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

	/** ti, in seconds */
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }

	/** to */
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }

	/** as */
	public String getAdSize() { return adSize; }
	public void setAdSize(String adSize) { this.adSize = adSize; }

	public int getAdWidth() { return adWidth; }
	public void setAdWidth(int adWidth) { this.adWidth = adWidth; }
	public int getAdHeight() { return adHeight; }
	public void setAdHeight(int adHeight) { this.adHeight = adHeight; }

	/** ac */
	public int getAdCount() { return adCount; }
	public void setAdCount(int adCount) { this.adCount = adCount; }

	public void setAdType(int adType) { this.adType = adType; }

	/** st */
	public int getSdkType() { return sdkType; }
	public void setSdkType(int sdkType) { this.sdkType = sdkType; }

	/** sy */
	public int getSystemType() { return systemType; }
	public void setSystemType(int systemType) { this.systemType = systemType; }

	/** tm */
	public int getTestMode() { return testMode; }
	public void setTestMode(int testMode) { this.testMode = testMode; }

	public int getRequestType() { return requestType; }
	public void setRequestType(int requestType) { this.requestType = requestType; }

	/** The size kind that the request type 997, 998 or 996 gives. */
	public void setTargetType(int targetType) { this.targetType = targetType; }

	/** nt */
	public int getNetType() { return netType; }
	public void setNetType(int netType) { this.netType = netType; }

	/** ro */
	public int getOrientation() { return orientation; }
	public void setOrientation(int orientation) { this.orientation = orientation; }

	/** dt */
	public int getDeviceType() { return deviceType; }
	public void setDeviceType(int deviceType) { this.deviceType = deviceType; }

	public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
	/**
	 * Stores the number as its decimal text, so setDeviceModel(3) and setDeviceModel("3") leave
	 * the same value.
	 */
	public void setDeviceModel(int deviceModel) { this.deviceModel = String.valueOf(deviceModel); }

	/** src */
	public int getSource() { return source; }
	public void setSource(int source) { this.source = source; }

	/** html5 */
	public int getHtml5() { return html5; }
	public void setHtml5(int html5) { this.html5 = html5; }

	public void setGestureFlag(int gestureFlag) { this.gestureFlag = gestureFlag; }

	public int getPlatform() { return platform; }
	public void setPlatform(int platform) { this.platform = platform; }

	public int getConnType() { return connType; }
	public void setConnType(int connType) { this.connType = connType; }

	public int getAdCategory() { return adCategory; }
	public void setAdCategory(int adCategory) { this.adCategory = adCategory; }

	public int getIsTest() { return isTest; }
	public void setIsTest(int isTest) { this.isTest = isTest; }

	/** du and deny */
	public double getDensity() { return density; }
	/**
	 * A double taken as given; SdkUtils.getDensity returns the display density in this form, and
	 * SdkUtils.getScreenSize divides pixels by the same density to get dp.
	 */
	public void setDensity(double density) { this.density = density; }

	/** se */
	public String getServiceProvider() { return serviceProvider; }
	public void setServiceProvider(String serviceProvider) { this.serviceProvider = serviceProvider; }

	/** db */
	public String getDeviceBrand() { return deviceBrand; }
	public void setDeviceBrand(String deviceBrand) { this.deviceBrand = deviceBrand; }

	public void setPhoneModel(String phoneModel) { this.phoneModel = phoneModel; }

	/** re */
	public String getResolution() { return resolution; }
	public void setResolution(String resolution) { this.resolution = resolution; }

	/** lat, lon */
	public String getLatitude() { return latitude; }
	/**
	 * Both stay text, the form in which SdkUtils.getLocation returns them. That method returns
	 * null when no location is known, so these can stay null.
	 */
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }

	/** gd: no view sets it, so it goes empty. */
	public String getGoogleDeviceId() { return ""; }

	public void setAreaCode(String areaCode) { this.areaCode = areaCode; }

	/** cid */
	public String getCid() { return cid; }
	public void setCid(String cid) { this.cid = cid; }

	/** andid */
	public String getAndroidId() { return androidId; }
	/**
	 * SdkUtils.getAndroidId gives "" rather than null when the system has no id.
	 */
	public void setAndroidId(String androidId) { this.androidId = androidId; }

	/**
	 * These two have setters only. SdkUtils.getIdentifiers returns IMSI and IMEI as a pair or as
	 * null, never one alone.
	 */
	public void setImsi(String imsi) { this.imsi = imsi; }
	public void setImei(String imei) { this.imei = imei; }

	/** ua */
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

	/** mc */
	public String getMacAddress() { return macAddress; }
	/**
	 * SdkUtils.getMacAddress returns null, so a value taken from it leaves this field null.
	 */
	public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

	/** ov */
	public String getOsVersion() { return osVersion; }
	public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

	/** blac */
	public String getBlackList() { return blackList; }
	/**
	 * SdkUtils.getBlackList reads this text from the "blacklist" entry of sp_dev_info and gives ""
	 * when the entry is absent.
	 */
	public void setBlackList(String blackList) { this.blackList = blackList; }

	public void setLanguage(String language) { this.language = language; }

	public String getDeviceInfo() { return deviceInfo; }
	/**
	 * One comma-joined text, as SdkUtils.getDeviceInfo builds it from model, brand and "Android "
	 * plus the release.
	 */
	public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
}
