/*
 * Holds a share reached by URL rather than by a named user. It keeps the link, its embed code and
 * an optional photo URL, and the Share base class keeps the access level.
 */
package com.mellavel.share;

/**
 * Represent the public share url
 *
 */
public class PublicShare extends Share {
	private static final long serialVersionUID = -4316723123702560379L;
	private String url, embed;
	private String photoUrl; // this could be null

	public PublicShare(int level, String url, String embed, String photoUrl) {
		super(level);
		this.embed = embed;
		this.url = url;
		// A null photo URL is stored as an empty string. hasPhotoUrl still checks for null because
		// setPhotoUrl stores its argument unchanged.
		this.photoUrl = photoUrl == null ? "" : photoUrl;
	}

	public String getEmbedCode() {
		return embed;
	}

	public void setEmbedCode(String code) {
		embed = code;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public boolean hasPhotoUrl() {
		return photoUrl != null && photoUrl.length() > 0;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
}
