/*
 * Holds one native ad's display parts as text plus one int, with no parsing or checks. icon, logo
 * and images keep their JSON text. Values such as rating, likes, downloads and prices stay
 * strings, so whoever reads them must parse them. AdData carries one through getNativeAdBean, and
 * AdMapper.Converter.toNativeAd returns an object only if it already is a NativeAdBean, else null.
 */
package com.jalnotra.obj;

/**
 * A native ad as the app receives it: the ad's id and its "native" object. icon and logo hold
 * JSON objects, images a JSON array, as the server sent them.
 */
public class NativeAdBean {
	private String adId;
	private String icon;
	private String logo;
	private String images;
	/**
	 * The only numeric field; it reads 0 until set.
	 */
	private int ver;
	private String title;
	private String desc;
	private String ctaText;
	private String desc2;
	private String rating;
	private String likes;
	private String downloads;
	private String price;
	private String salePrice;
	private String phone;
	private String address;
	private String displayUrl;
	private String sponsored;

	public String getAdId() { return adId; }
	public void setAdId(String adId) { this.adId = adId; }
	/**
	 * Unparsed JSON object text; a reader must parse it before using its members.
	 */
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getLogo() { return logo; }
	public void setLogo(String logo) { this.logo = logo; }
	/**
	 * JSON array text; the number of images is known only after parsing.
	 */
	public String getImages() { return images; }
	public void setImages(String images) { this.images = images; }
	public int getVer() { return ver; }
	public void setVer(int ver) { this.ver = ver; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getCtaText() { return ctaText; }
	public void setCtaText(String ctaText) { this.ctaText = ctaText; }
	public String getDesc2() { return desc2; }
	public void setDesc2(String desc2) { this.desc2 = desc2; }
	public String getRating() { return rating; }
	public void setRating(String rating) { this.rating = rating; }
	public String getLikes() { return likes; }
	public void setLikes(String likes) { this.likes = likes; }
	public String getDownloads() { return downloads; }
	public void setDownloads(String downloads) { this.downloads = downloads; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	/**
	 * Kept apart from price as plain text; nothing here compares or formats the two.
	 */
	public String getSalePrice() { return salePrice; }
	public void setSalePrice(String salePrice) { this.salePrice = salePrice; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getDisplayUrl() { return displayUrl; }
	public void setDisplayUrl(String displayUrl) { this.displayUrl = displayUrl; }
	public String getSponsored() { return sponsored; }
	public void setSponsored(String sponsored) { this.sponsored = sponsored; }
}
