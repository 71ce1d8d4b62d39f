/*
 * Serializable value holder for one system message; only title, desc and created_time can be read,
 * and every field defaults to 0 or empty.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 系统消息 */
public class SystemNewsBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private int receiver = 0;
	private String title = "";
	private String desc = "";
	private String type = "";
	private String is_checked = "";
	private int created_time = 0;
	
	public String getTitle() {
		return title;
	}
	public String getDesc() {
		return desc;
	}
	public int getCreated_time() {
		return created_time;
	}
	
}
