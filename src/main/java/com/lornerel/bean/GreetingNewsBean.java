/*
 * Serializable record of a greeting that holds the author's and receiver's id, nickname, avatar
 * and inner name, along with its text, picture, audio and audio length, type strings, creation and
 * send times, and delete and checked flags. It can also hold a second GreetingNewsBean by
 * reference. The setter stores the reference as given, so one instance may carry another in a
 * chain. The class has only the implicit no-arg constructor, so every value arrives through a
 * setter.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 祝福传声筒 */
public class GreetingNewsBean implements Serializable{
	
	/**
	 * Because the UID is fixed at 1L, a stream written before a field was added still loads.
	 * Fields missing from that stream come back as null or 0, not as the "" or "false"
	 * initializers, because those initializers do not run during deserialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as null and is serialized along with this bean, so a linked bean travels with its
	 * holder. Java serialization writes each object once and reuses a back-reference, so a chain
	 * that loops back still serializes.
	 */
	private GreetingNewsBean greetingNewsBean2;
	
	private int id = 0;
	private int author = 0;
	private String author_nickname = "";
	private String author_avatar = "";
	private String author_innername = "";
	private String info = "";
	private String pic = "";
	private String aud = "";
	private int aud_len = 0;
	private int created_time = 0;
	private String type = "";
	private int receiver = 0;
	private String receiver_innername = "";
	private String receiver_nickname = "";
	private String receiver_avatar = "";
	private int sent_time = 0;
	private String rtype = "";
	private int isdelete = 0;
	/**
	 * A String rather than a boolean, so the setter accepts any text, including null; a new bean
	 * reads as "false".
	 */
	private String is_checked = "false";
	
	/**
	 * Starts at 0, like the other ints, until setReply_by is called.
	 */
	private int reply_by = 0;
	
	
	public int getReply_by() {
		return reply_by;
	}
	public void setReply_by(int reply_by) {
		this.reply_by = reply_by;
	}
	public GreetingNewsBean getGreetingNewsBean2() {
		return greetingNewsBean2;
	}
	public void setGreetingNewsBean2(GreetingNewsBean greetingNewsBean2) {
		this.greetingNewsBean2 = greetingNewsBean2;
	}
	public String getIs_checked() {
		return is_checked;
	}
	public void setIs_checked(String is_checked) {
		this.is_checked = is_checked;
	}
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
	public String getAuthor_avatar() {
		return author_avatar;
	}
	public void setAuthor_avatar(String author_avatar) {
		this.author_avatar = author_avatar;
	}
	public String getAuthor_innername() {
		return author_innername;
	}
	public void setAuthor_innername(String author_innername) {
		this.author_innername = author_innername;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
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
	public int getCreated_time() {
		return created_time;
	}
	public void setCreated_time(int created_time) {
		this.created_time = created_time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getReceiver() {
		return receiver;
	}
	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}
	public String getReceiver_innername() {
		return receiver_innername;
	}
	public void setReceiver_innername(String receiver_innername) {
		this.receiver_innername = receiver_innername;
	}
	public String getReceiver_nickname() {
		return receiver_nickname;
	}
	public void setReceiver_nickname(String receiver_nickname) {
		this.receiver_nickname = receiver_nickname;
	}
	public String getReceiver_avatar() {
		return receiver_avatar;
	}
	public void setReceiver_avatar(String receiver_avatar) {
		this.receiver_avatar = receiver_avatar;
	}
	public int getSent_time() {
		return sent_time;
	}
	public void setSent_time(int sent_time) {
		this.sent_time = sent_time;
	}
	public String getRtype() {
		return rtype;
	}
	public void setRtype(String rtype) {
		this.rtype = rtype;
	}
	public int getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}
	
}
