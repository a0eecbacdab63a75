/*
 * Holds the text, links, image and contact details of one item to share. Title, full info, link
 * URL, link title and image URL come from the constructors, and the remaining values are set one
 * by one through plain setters. Facebook reads the title, info, link and image URL. Twitter reads
 * the title, link and info, plus the action, status id and image Uri.
 */
package com.zalsano.emerceupdate2voice.sharing;

import android.net.Uri;

import com.zalsano.emerceupdate2voice.models.mainmodels.ImageModel;

import java.io.Serializable;

/**
 * Serializable carrier for shared content, passed under KEY. The five constructor fields are never
 * null after construction, but the setter-backed fields may be. android.net.Uri is not
 * Serializable, so imageUri is transient and is carried as imageUriString, parsed back on demand.
 */
public class ObjectToShare implements Serializable {
	public static final String KEY = "message_object";
	private String title;
	private String fullInfo;
	private String linkTitle;
	private String linkUrl;
	private String imageUrl;
	private String briefInfo;
	private String email;
	/**
	 * Backs getPhone and setPhone; address1 likewise backs getAddress and setAddress.
	 */
	private String phone1;
	private String address1;
	private String location;
	private String time;
	private String date;
	private Entity entity;
	private String pdfUrl;
	private String webSite2;
	private String webSite3;
	/**
	 * When set, Twitter replaces its default SHARE action with this one and takes twitterStatusId
	 * along with it.
	 */
	private Twitter.TwitterAction twitterAction;
	private String twitterStatusId;
	private String price;
	private String contactPerson;
	private String linkedId;
	private String twitter;
	private String facebook;
	private transient Uri imageUri;
	private String imageUriString;

	public static enum Entity {
		NEWS
	}

	/**
	 * Replaces each null argument with "", so Facebook and Twitter can trim, format or measure
	 * these values without null checks.
	 */
	public ObjectToShare(String title, String fullInfo, String linkUrl, String linkTitle, String imageUrl) {
		this.title = title == null ? "" : title;
		this.fullInfo = fullInfo == null ? "" : fullInfo;
		this.linkUrl = linkUrl == null ? "" : linkUrl;
		this.linkTitle = linkTitle == null ? "" : linkTitle;
		this.imageUrl = imageUrl == null ? "" : imageUrl;
	}

	/**
	 * Starts with an empty image URL and takes the model's URL only when the model and its URL are
	 * both non-null.
	 */
	public ObjectToShare(String title, String fullInfo, String linkUrl, String linkTitle, ImageModel image) {
		this(title, fullInfo, linkUrl, linkTitle, "");
		if (image != null) {
			this.imageUrl = image.getUrl() == null ? "" : image.getUrl();
		}
	}

	public String getTitle() {
		return title;
	}

	public String getFullInfo() {
		return fullInfo;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getLinkTitle() {
		return linkTitle;
	}

	/**
	 * Unlike the constructors, this setter stores null as given.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBriefInfo() {
		return briefInfo;
	}

	public void setBriefInfo(String briefInfo) {
		this.briefInfo = briefInfo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone1;
	}

	public void setPhone(String phone) {
		this.phone1 = phone;
	}

	public String getAddress() {
		return address1;
	}

	public void setAddress(String address) {
		this.address1 = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getWebSite2() {
		return webSite2;
	}

	public void setWebSite2(String webSite2) {
		this.webSite2 = webSite2;
	}

	public String getWebSite3() {
		return webSite3;
	}

	public void setWebSite3(String webSite3) {
		this.webSite3 = webSite3;
	}

	public Twitter.TwitterAction getTwitterAction() {
		return twitterAction;
	}

	public void setTwitterAction(Twitter.TwitterAction twitterAction) {
		this.twitterAction = twitterAction;
	}

	public String getTwitterStatusId() {
		return twitterStatusId;
	}

	public void setTwitterStatusId(String twitterStatusId) {
		this.twitterStatusId = twitterStatusId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getLinkedId() {
		return linkedId;
	}

	public void setLinkedId(String linkedId) {
		this.linkedId = linkedId;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	/**
	 * Returns the cached Uri. On the first call after deserialization it parses the saved string
	 * and caches the result, and it returns null when no Uri was ever set.
	 */
	public Uri getImageUri() {
		if (imageUri == null && imageUriString != null) {
			imageUri = Uri.parse(imageUriString);
		}
		return imageUri;
	}

	/**
	 * Writes the Uri and its string form together, and null clears both. This is the only writer
	 * of either field, so they stay in step.
	 */
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
		this.imageUriString = imageUri == null ? null : imageUri.toString();
	}

}
