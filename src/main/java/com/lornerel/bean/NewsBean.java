/*
 * Serializable record of one wall message. It holds the author's avatar and nickname, the comment
 * text and audio with its length, an int post id with a post picture and post text, and a creation
 * time. Every field starts as 0 or an empty string and changes only through its setter.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 留言墙 */
public class NewsBean implements Serializable{
	
	/**
	 * Constant 1L; fields absent from an older stream deserialize as null or 0 rather than the
	 * empty-string defaults below.
	 */
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private String author_avatar = "";
	private String author_nickname = "";
	private String cmt_info = "";
	private String cmt_aud = "";
	private int cmt_aud_len = 0;
	/**
	 * An int kept separately from post_pic and post_info. Nothing here links them, so setting one
	 * leaves the others as they were.
	 */
	private int post = 0;
	private String post_pic = "";
	private String post_info = "";
	private int created_time = 0;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAuthor_avatar() {
		return author_avatar;
	}
	public void setAuthor_avatar(String author_avatar) {
		this.author_avatar = author_avatar;
	}
	public String getAuthor_nickname() {
		return author_nickname;
	}
	public void setAuthor_nickname(String author_nickname) {
		this.author_nickname = author_nickname;
	}
	public String getCmt_info() {
		return cmt_info;
	}
	public void setCmt_info(String cmt_info) {
		this.cmt_info = cmt_info;
	}
	public String getCmt_aud() {
		return cmt_aud;
	}
	public void setCmt_aud(String cmt_aud) {
		this.cmt_aud = cmt_aud;
	}
	public int getCmt_aud_len() {
		return cmt_aud_len;
	}
	public void setCmt_aud_len(int cmt_aud_len) {
		this.cmt_aud_len = cmt_aud_len;
	}
	public int getPost() {
		return post;
	}
	public void setPost(int post) {
		this.post = post;
	}
	public String getPost_pic() {
		return post_pic;
	}
	public void setPost_pic(String post_pic) {
		this.post_pic = post_pic;
	}
	public String getPost_info() {
		return post_info;
	}
	public void setPost_info(String post_info) {
		this.post_info = post_info;
	}
	public int getCreated_time() {
		return created_time;
	}
	public void setCreated_time(int created_time) {
		this.created_time = created_time;
	}
	
}
