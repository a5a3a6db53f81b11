/*
 * Holds one native ad: text, image paths and URLs, image ids, raw image bytes, a video URL, extra
 * data and advertiser data, all set through plain setters. Identity rests on uniqueId alone, since
 * equals and hashCode look only at that int. Two instances with the same id count as one in hash
 * sets or map keys even when their content differs. toDictionary flattens the string fields and
 * the id into a string map. String fields start empty, while byte arrays and advertiserData start
 * null.
 */
package com.dradavex.newsflash;

import java.util.HashMap;

public class NativeAd {
	private String placementName = "";	
	private String mainFilePath = "";
	private String iconFilePath = "";
	private String titleText = "";
	private String mainText = "";
	private String actionText = "";	
	private String mainImgUrl = "";
	private String iconImgUrl = "";
	private String videoUrl = "";
	private String extraData = "";

	/**
	 * Zero until set; image ids are not copied into toDictionary.
	 */
	private long mainImgId = 0;
	private long iconImgId = 0;
	
	/**
	 * Setters store the given array reference and getters return it as is, so the caller and this
	 * object share one array.
	 */
	private byte[] mainImgData = null;
	private byte[] iconImgData = null;
	
	
	
	
	
	/**
	 * Sole key for equals and hashCode. Changing it with setUniqueId while the ad sits in a
	 * HashSet or is a HashMap key means lookups no longer find it.
	 */
	private int uniqueId;
	
	/**
	 * Null until setAdvertiserData is called; toDictionary leaves it out.
	 */
	private HashMap<String, Object> advertiserData;
	
	public NativeAd(int id) {
		this.uniqueId=id;
	}
	
	@Override
    public int hashCode() {
		// An Integer's hash is its int value, so id 7 hashes to 7 and equal ids give equal hashes.
		Integer hashNum = new Integer(this.uniqueId);		
        return hashNum.hashCode();
	}
	
	@Override
    public boolean equals(Object o) {
		boolean isEqual = false;
		// instanceof also accepts subclasses, so a subclass instance with the same id compares
		// equal.
		if ( o != null && o instanceof NativeAd)
        {
			NativeAd compareTo = (NativeAd) o;
			if (compareTo.uniqueId == this.uniqueId)
			{
				isEqual = true;
			}
			else
			{
				isEqual = false;
			}			
		}
                
        return isEqual;
    }
	
	/**
	 * Keys are fixed names, and some differ from the fields: mainText goes under "description" and
	 * the id is stored as decimal text, e.g. 15 becomes "15". A value is null if its setter was
	 * given null, since HashMap accepts null values.
	 */
	public HashMap<String, String> toDictionary(){
		HashMap<String, String> dictionary = new 	HashMap<String,String>();
		dictionary.put("main_path", this.getMainFilePath());
		dictionary.put("icon_path", this.getIconFilePath());
		dictionary.put("title", this.getTitleText());
		dictionary.put("description", this.getMainText());
		dictionary.put("action", this.getActionText());
		dictionary.put("id", String.valueOf(this.getUniqueId()));
		dictionary.put("placement", this.getPlacementName());
		dictionary.put("main_url", this.getMainImgUrl());
		dictionary.put("icon_url", this.getIconImgUrl());
		dictionary.put("video", this.getVideoUrl());
		dictionary.put("extra_data", this.getExtraData());
		return dictionary;		
	}

	public String getMainFilePath() {
		return mainFilePath;
	}

	public void setMainFilePath( String mainFilePath ) {
		this.mainFilePath = mainFilePath;
	}

	public String getIconFilePath() {
		return iconFilePath;
	}

	public void setIconFilePath( String iconFilePath ) {
		this.iconFilePath = iconFilePath;
	}
	
	public long getMainImgId(){
		return this.mainImgId;
	}
	
	public void setMainImgId(long imgId){
		this.mainImgId = imgId;
	}
	
	public long getIconImgId(){
		return this.iconImgId;
	}
	
	public void setIconImgId(long imgId){
		this.iconImgId = imgId;
	}
	
	public int getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getMainText() {
		return mainText;
	}

	public void setMainText(String mainText) {
		this.mainText = mainText;
	}

	public String getActionText() {
		return actionText;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	
	public String getPlacementName() {
		return placementName;
	}

	public void setPlacementName(String placementName) {
		this.placementName = placementName;
	}

	public String getMainImgUrl() {
		return mainImgUrl;
	}

	public void setMainImgUrl(String mainImgUrl) {
		this.mainImgUrl = mainImgUrl;
	}

	public String getIconImgUrl() {
		return iconImgUrl;
	}

	public void setIconImgUrl(String iconImgUrl) {
		this.iconImgUrl = iconImgUrl;
	}

	/**
	 * Returns the stored map itself, so a caller's changes show through in this ad.
	 */
	public HashMap<String, Object> getAdvertiserData() {
		return advertiserData;
	}

	public void setAdvertiserData(HashMap<String, Object> advertiserData) {
		this.advertiserData = advertiserData;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public byte[] getMainImgData() {
		return mainImgData;
	}

	public void setMainImgData(byte[] mainImgData) {
		this.mainImgData = mainImgData;
	}

	public byte[] getIconImgData() {
		return iconImgData;
	}

	public void setIconImgData(byte[] iconImgData) {
		this.iconImgData = iconImgData;
	}
			
}
