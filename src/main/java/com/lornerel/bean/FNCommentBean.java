/*
 * Serializable value holder for one comment on a family post, with its author, text, aud and
 * aud_len, creation time, reply target and a delete flag. Every field starts at 0 or an empty
 * string, so a bean that was never filled returns no nulls.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 家庭动态评论 */
public class FNCommentBean implements Serializable{
	
	/**
	 * Kept fixed so serialized beans stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private int author = 0;
	private String author_nickname = "";
	private String author_avatar = "";
	private int post = 0;
	private String info = "";
	/**
	 * aud and aud_len mirror the same pair in FamilyNewsBean and PushCommentCache.
	 */
	private String aud = "";
	private int aud_len = 0;
	private int created_time = 0;
	/**
	 * reply_to and reply_to_nickname keep 0 and an empty string until set.
	 */
	private int reply_to = 0;
	private String reply_to_nickname = "";
	private int isdelete = 0;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getAuthor() {
		return author;
	}
	public void setAuthor(int author) {
		this.author = author;
	}
	public String getAuthor_nickname() {
		return author_nickname;
	}
	public void setAuthor_nickname(String author_nickname) {
		this.author_nickname = author_nickname;
	}
	public void setAuthor_avatar(String author_avatar) {
		this.author_avatar = author_avatar;
	}
	public void setPost(int post) {
		this.post = post;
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
	public void setCreated_time(int created_time) {
		this.created_time = created_time;
	}
	public int getReply_to() {
		return reply_to;
	}
	public void setReply_to(int reply_to) {
		this.reply_to = reply_to;
	}
	public String getReply_to_nickname() {
		return reply_to_nickname;
	}
	public void setReply_to_nickname(String reply_to_nickname) {
		this.reply_to_nickname = reply_to_nickname;
	}
	public int getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}
	
}
