/*
 * Serializable value holder for one row of the NewssActivity list.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 消息列表 */
public class NewssBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Matches the msg_count key that NewssActivity sums from the server reply.
	 */
	private int msg_count = 0;
	/**
	 * NewssActivity passes its tNewssCount's sender as the "id" extra to DateTipActivity; it stays
	 * 0 until set.
	 */
	private int sender = 0;
	private String msg_type = "";
	private int item_time = 0;
	private String item_content = "";
	private String sender_avatar = "";
	private String sender_nickname = "";
	
	public int getMsg_count() {
		return msg_count;
	}
	public void setMsg_count(int msg_count) {
		this.msg_count = msg_count;
	}
	public int getSender() {
		return sender;
	}
	public void setSender(int sender) {
		this.sender = sender;
	}
	public String getMsg_type() {
		return msg_type;
	}
	public int getItem_time() {
		return item_time;
	}
	public String getItem_content() {
		return item_content;
	}
	public String getSender_avatar() {
		return sender_avatar;
	}
	public String getSender_nickname() {
		return sender_nickname;
	}
	
}
