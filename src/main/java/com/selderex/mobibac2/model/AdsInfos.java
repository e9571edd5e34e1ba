/*
 * Holds one ad as plain serializable data: where its image is, an optional link target, a display
 * duration and a flag telling whether the image comes from bundled resources instead of a URL.
 * Every constructor leaves linkUrl empty, so a link has to be set afterwards with setLinkUrl, as
 * JSONAds does after parsing.
 */
package com.selderex.mobibac2.model;

import java.io.Serializable;

public class AdsInfos implements Serializable {
	private static final long serialVersionUID = -1800563385631750975L;
	private String imageUrl;
	private String linkUrl;
	private long duration;
	private boolean imageFromResources;

	public AdsInfos() {
		this.imageUrl = "";
		this.linkUrl = "";
		this.duration = 0;
		imageFromResources = false;
	}

	public AdsInfos(String imageUrl, long duration) {
		this.imageUrl = imageUrl;
		this.linkUrl = "";
		this.duration = duration;
		imageFromResources = false;
	}

	public AdsInfos(String imageUrl, long duration, boolean imageFromResources) {
		this.imageUrl = imageUrl;
		this.linkUrl = "";
		this.duration = duration;
		this.imageFromResources = imageFromResources;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Keeps only the text after the last '/', so "img/ad1.png" gives "ad1.png"; with no slash,
	 * lastIndexOf gives -1 and the whole string is returned.
	 */
	public String getImageCacheFileName() {
		return imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isImageFromResources() {
		return imageFromResources;
	}

	public void setImageFromResources(boolean imageFromResources) {
		this.imageFromResources = imageFromResources;
	}

	@Override
	public String toString() {
		return "AdsInfos(){imageUrl: " + imageUrl + ", linkUrl: " + linkUrl + ", duration: " + duration + ", imageFromResources: " + imageFromResources + "}";
	}

}
