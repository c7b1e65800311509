/*
 * Holds one ad's fields as the server sent them, plus the press and release points of the click
 * made on it. Most members are plain getter and setter pairs with no checks. A few getters differ
 * in name from their setters: getAdDesc reads what setAdSubTitle stores, and getClickUrl reads
 * what setAdLink stores. copyOf makes a shallow copy. Click monitor URLs build up one by one
 * through setClickMonitorUrl under the delay key "0".
 */
package com.jalnotra.obj;

import java.util.HashMap;

/**
 * One ad as the server sent it, with the touch points of its click.
 */
public class AdData implements Cloneable {
	private String adId;
	private int adType;
	private String adTitle;
	private String adSubTitle;
	private String adText;
	private String adInfo;
	private String adIcon;
	private String adPicUrl;
	private String adLink;
	private String adBehaveIcon;
	private String adBgColor;
	private String adTitleColor;
	private String subtitleColor;
	private String behaveColor;
	private String serviceUrl;
	private String imageUrl;
	private String imageUrls;
	private String customImageUrls;
	private String imageHost;
	private String html;
	private String extraData;
	private String src;
	private int clickType;
	private int iconType;
	private int clickIntercept;
	private int urlType;
	private String clickTarget;
	private String appPackageName;
	private String deepLink;
	private int deepLinkType;
	private String downloadAppName;
	private String downloadAppIcon;
	private String downloadPackageName;
	private int downloadAppSize;
	private int routeType;
	private String platformTag;
	private long cacheExpireTime;
	private int showDuration;
	private int videoAdType;
	private int closeLevel;
	private int adWidth;
	private int adHeight;
	private int instlWidth;
	private int instlHeight;
	private long receivedTime;
	private int downX;
	private int downY;
	private int upX;
	private int upY;
	private NativeAdBean nativeAdBean;
	private String impressionUrl;
	/**
	 * The key is a delay in seconds written as text; setClickMonitorUrl only ever fills the key
	 * "0", and the map stays null until its first call.
	 */
	private HashMap<String, String[]> clickMonitors;
	/**
	 * Stored and returned as the caller's own map, not a copy, so changes made through either side
	 * show on this ad.
	 */
	private HashMap<String, String[]> delayedMonitors;

	/**
	 * Object.clone copies field by field, so the copy shares nativeAdBean and both monitor maps
	 * with the original. Adding a click monitor to a shared map therefore shows in both ads, while
	 * the int fields such as the touch points are the copy's own. A null argument gives null.
	 */
	public static AdData copyOf(AdData ad) {
		try {
			return ad == null ? null : (AdData) ad.clone();
		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for classes that don't implement Cloneable, so for
			// AdData this branch does not run.
			return null;
		}
	}

	public String getAdId() { return adId; }
	public void setAdId(String adId) { this.adId = adId; }

	/** The kind of ad: 0 image, 1 text, 2 text with image, 4 HTML. */
	public int getAdType() { return adType; }
	public void setAdType(int adType) { this.adType = adType; }

	public String getAdTitle() { return adTitle; }
	public void setAdTitle(String adTitle) { this.adTitle = adTitle; }

	/** The second line of a text ad. */
	public String getAdDesc() { return adSubTitle; }
	/**
	 * Stores the value that getAdDesc returns.
	 */
	public void setAdSubTitle(String adSubTitle) { this.adSubTitle = adSubTitle; }

	public String getAdText() { return adText; }
	public void setAdText(String adText) { this.adText = adText; }

	public String getAdInfo() { return adInfo; }
	public void setAdInfo(String adInfo) { this.adInfo = adInfo; }

	public void setAdIcon(String adIcon) { this.adIcon = adIcon; }

	public String getAdPicUrl() { return adPicUrl; }
	public void setAdPicUrl(String adPicUrl) { this.adPicUrl = adPicUrl; }

	/** The page a click opens. */
	public String getClickUrl() { return adLink; }
	/**
	 * Stores the value that getClickUrl returns.
	 */
	public void setAdLink(String adLink) { this.adLink = adLink; }

	public void setAdBehaveIcon(String adBehaveIcon) { this.adBehaveIcon = adBehaveIcon; }

	public String getBackgroundColor() { return adBgColor; }
	public void setAdBgColor(String adBgColor) { this.adBgColor = adBgColor; }

	public String getTitleColor() { return adTitleColor; }
	public void setAdTitleColor(String adTitleColor) { this.adTitleColor = adTitleColor; }

	public String getSubtitleColor() { return subtitleColor; }
	public void setSubtitleColor(String subtitleColor) { this.subtitleColor = subtitleColor; }

	public String getBehaveColor() { return behaveColor; }
	public void setBehaveColor(String behaveColor) { this.behaveColor = behaveColor; }

	public String getServiceUrl() { return serviceUrl; }
	public void setServiceUrl(String serviceUrl) { this.serviceUrl = serviceUrl; }

	/** The image of a text ad, below the image host. */
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	/** The images of an image ad, a comma list below the image host. */
	public String getImageUrls() { return imageUrls; }
	public void setImageUrls(String imageUrls) { this.imageUrls = imageUrls; }

	public String getCustomImageUrls() { return customImageUrls; }
	public void setCustomImageUrls(String customImageUrls) { this.customImageUrls = customImageUrls; }

	/** The address the image names are relative to. */
	public String getImageHost() { return imageHost == null ? "" : imageHost; }
	/**
	 * A null host is kept here, but getImageHost turns it into "". A caller that joins the host
	 * and an image name then gets just the name, without "null" in front.
	 */
	public void setImageHost(String imageHost) { this.imageHost = imageHost; }

	public String getHtml() { return html; }
	public void setHtml(String html) { this.html = html; }

	public void setExtraData(String extraData) { this.extraData = extraData; }

	public String getSrc() { return src; }
	public void setSrc(String src) { this.src = src; }

	/** The click's kind: 0 or 1 a web page, 2 a download, 3 an app that clickTarget names. */
	public int getClickType() { return clickType; }
	/**
	 * SdkUtils.isActionValid refuses any negative kind, and for kind 3 it also needs a
	 * clickTarget.
	 */
	public void setClickType(int clickType) { this.clickType = clickType; }

	public int getIconType() { return iconType; }
	public void setIconType(int iconType) { this.iconType = iconType; }

	/** Above 0, links that an HTML ad follows are taken as clicks. */
	public int getClickIntercept() { return clickIntercept; }
	public void setClickIntercept(int clickIntercept) { this.clickIntercept = clickIntercept; }

	/** 4: the link's target after "?url=" is sent encoded. */
	public int getUrlType() { return urlType; }
	public void setUrlType(int urlType) { this.urlType = urlType; }

	public String getClickTarget() { return clickTarget; }
	/**
	 * Checked only when clickType is 3; SdkUtils.isActionValid then treats null, empty or
	 * whitespace-only text as missing.
	 */
	public void setClickTarget(String clickTarget) { this.clickTarget = clickTarget; }

	public void setAppPackageName(String appPackageName) { this.appPackageName = appPackageName; }
	public void setDeepLink(String deepLink) { this.deepLink = deepLink; }
	public void setDeepLinkType(int deepLinkType) { this.deepLinkType = deepLinkType; }
	public void setDownloadAppName(String downloadAppName) { this.downloadAppName = downloadAppName; }
	public void setDownloadAppIcon(String downloadAppIcon) { this.downloadAppIcon = downloadAppIcon; }
	public void setDownloadPackageName(String downloadPackageName) { this.downloadPackageName = downloadPackageName; }
	public void setDownloadAppSize(int downloadAppSize) { this.downloadAppSize = downloadAppSize; }
	public void setRouteType(int routeType) { this.routeType = routeType; }
	public void setPlatformTag(String platformTag) { this.platformTag = platformTag; }
	public void setCacheExpireTime(long cacheExpireTime) { this.cacheExpireTime = cacheExpireTime; }
	/** Seconds a splash ad stays on screen ("sdt"). */
	public int getShowDuration() { return showDuration; }
	public void setShowDuration(int showDuration) { this.showDuration = showDuration; }
	public void setVideoAdType(int videoAdType) { this.videoAdType = videoAdType; }

	public int getCloseLevel() { return closeLevel; }
	public void setCloseLevel(int closeLevel) { this.closeLevel = closeLevel; }

	/** The ad's own size, that of its HTML page for an HTML ad. */
	public int getAdWidth() { return adWidth; }
	public void setAdWidth(int adWidth) { this.adWidth = adWidth; }
	public int getAdHeight() { return adHeight; }
	public void setAdHeight(int adHeight) { this.adHeight = adHeight; }

	public int getInstlWidth() { return instlWidth; }
	public void setInstlWidth(int instlWidth) { this.instlWidth = instlWidth; }
	public int getInstlHeight() { return instlHeight; }
	public void setInstlHeight(int instlHeight) { this.instlHeight = instlHeight; }

	/** When the ad arrived, in ms. */
	public long getReceivedTime() { return receivedTime; }
	/**
	 * SdkUtils.isClickAllowed subtracts this from System.currentTimeMillis and allows at most
	 * AD_LIFETIME_MS, 20 * 60 * 1000 = 1,200,000 ms. An ad received at 1,000,000 can still be
	 * clicked at 2,200,000, but not at 2,200,001. An ad left at 0 counts as expired whenever
	 * expiry is checked.
	 */
	public void setReceivedTime(long receivedTime) { this.receivedTime = receivedTime; }

	/**
	 * Press (down) and release (up) coordinates of the click; each starts at 0 and holds the last
	 * value set.
	 */
	public int getDownX() { return downX; }
	public void setDownX(int downX) { this.downX = downX; }
	public int getDownY() { return downY; }
	public void setDownY(int downY) { this.downY = downY; }
	public int getUpX() { return upX; }
	public void setUpX(int upX) { this.upX = upX; }
	public int getUpY() { return upY; }
	public void setUpY(int upY) { this.upY = upY; }

	/** The native part of a native ad, as the app receives it. */
	public NativeAdBean getNativeAdBean() { return nativeAdBean; }
	public void setNativeAdBean(NativeAdBean nativeAdBean) { this.nativeAdBean = nativeAdBean; }

	public String getImpressionUrl() { return impressionUrl; }
	public void setImpressionUrl(String impressionUrl) { this.impressionUrl = impressionUrl; }

	/** Click monitor URLs by their delay in seconds. */
	public HashMap<String, String[]> getClickMonitors() { return clickMonitors; }
	/**
	 * Appends url to the array under key "0", creating the map on first use. Each call makes a new
	 * array one slot longer: after adding a and then b the entry is {a, b}. A null or repeated url
	 * is stored as given. The new array replaces the old one in the map, so an array read earlier
	 * through getClickMonitors does not change.
	 */
	public void setClickMonitorUrl(String url) {
		if (clickMonitors == null) {
			clickMonitors = new HashMap<String, String[]>();
		}
		String[] urls = clickMonitors.get("0");
		// Arrays.copyOf pads the added last slot with null, and the next line fills it.
		String[] more = urls == null ? new String[1] : java.util.Arrays.copyOf(urls, urls.length + 1);
		more[more.length - 1] = url;
		clickMonitors.put("0", more);
	}

	/** Impression monitor URLs by their delay in seconds. */
	public HashMap<String, String[]> getDelayedMonitors() { return delayedMonitors; }
	/**
	 * Keeps the given map itself; a null clears the monitors.
	 */
	public void setDelayedMonitors(HashMap<String, String[]> delayedMonitors) { this.delayedMonitors = delayedMonitors; }
}
