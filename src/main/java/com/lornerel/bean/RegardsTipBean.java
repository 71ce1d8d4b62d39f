/*
 * Serializable record of a tip with an id, a creator, a title, a date stored as an int, a
 * description, and delete and notice-type ints, plus a trigger flag and a text checked flag. Each
 * field changes only through its setter or, for the last two, direct package access.
 */
package com.lornerel.bean;

import java.io.Serializable;

public class RegardsTipBean implements Serializable{

	/**
	 * With the UID fixed at 1L, older streams still load. Any field not present in them comes back
	 * as 0 or null rather than its initializer.
	 */
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private int creator = 0;
	private String title = "";
	private int spec_date = 0;
	private String desc = "";
	private int isdelete = 0;
	private int notice_type = 0;
	
	/**
	 * Unlike the private fields above, these two are package-private, so other classes in
	 * com.lornerel.bean can change them without the setters.
	 */
	int is_triggered = 0;	//能送祝福了吗？ 0不能  1能
	/**
	 * Stored as a String that starts as "false"; the setter takes any text, including null.
	 */
	String is_checked = "false";
	
	
	
	public int getIs_triggered() {
		return is_triggered;
	}
	public void setIs_triggered(int is_triggered) {
		// The setter assigns without checking, so values other than 0 and 1 are stored as given.
		this.is_triggered = is_triggered;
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
	public int getCreator() {
		return creator;
	}
	public void setCreator(int creator) {
		this.creator = creator;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getSpec_date() {
		return spec_date;
	}
	public void setSpec_date(int spec_date) {
		this.spec_date = spec_date;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getIsdelete() {
		return isdelete;
	}
	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}
	public int getNotice_type() {
		return notice_type;
	}
	public void setNotice_type(int notice_type) {
		this.notice_type = notice_type;
	}
	
}
