/*
 * Serializable value holder for one family post with its text, pic, aud, type, counts and the
 * comments attached to it. Apart from isdelete and the comment list, fields are only read through
 * this class and default to 0 or an empty string.
 */
package com.lornerel.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 家庭动态 */
public class FamilyNewsBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private int family = 0;
	private int author = 0;
	private String author_nickname = "";
	private String author_avatar = "";
	private String info = "";
	private String pic = "";
	private String aud = "";
	private int aud_len = 0;
	private String news_type = "";
	private int created_time = 0;
	private int pic_num = 0;
	private int isdelete = 0;
	/**
	 * Starts as an empty list, so it is null only after setCommentBeans(null); the getter hands
	 * out this list itself, so adding to it changes the bean.
	 */
	private List<FNCommentBean> commentBeans = new ArrayList<FNCommentBean>();
	
	public int getId() {
		return id;
	}
	public int getFamily() {
		return family;
	}
	public int getAuthor() {
		return author;
	}
	public String getAuthor_nickname() {
		return author_nickname;
	}
	public String getAuthor_avatar() {
		return author_avatar;
	}
	public String getInfo() {
		return info;
	}
	public String getPic() {
		return pic;
	}
	public String getAud() {
		return aud;
	}
	public int getAud_len() {
		return aud_len;
	}
	public int getCreated_time() {
		return created_time;
	}
	public int getPic_num() {
		return pic_num;
	}
	public int getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}
	public List<FNCommentBean> getCommentBeans() {
		return commentBeans;
	}
	/**
	 * Stores the given list reference as is.
	 */
	public void setCommentBeans(List<FNCommentBean> commentBeans) {
		this.commentBeans = commentBeans;
	}
	
}
