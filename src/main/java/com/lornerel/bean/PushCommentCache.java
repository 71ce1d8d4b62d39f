/*
 * Plain holder for an unsent comment: fid, text, aud and aud_len, defaulting to 0 or empty. Unlike
 * the other beans it does not implement Serializable, so it cannot be put into an Intent or Bundle
 * as a Serializable.
 */
package com.lornerel.bean;

/** 评论草稿 */
public class PushCommentCache{
	
	private int fid = 0;
	private String info = "";
	private String aud = "";
	private int aud_len = 0;
	
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getAud() {
		return aud;
	}
	public void setAud(String aud) {
		this.aud = aud;
	}
	public int getAud_len() {
		return aud_len;
	}
	public void setAud_len(int aud_len) {
		this.aud_len = aud_len;
	}
	
}
