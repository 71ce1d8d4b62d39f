/*
 * Serializable value holder for one family member: id, nickname, family, contact data, birth,
 * gender and city, all defaulting to 0 or an empty string.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 家庭成员 */
public class MyFamilyMemberBean implements Serializable{
	
	/**
	 * Fixed so serialized members stay readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private String nickname = "";
	/**
	 * family is an int, the same type as FamilyNewsBean.family.
	 */
	private int family = 0;
	private String email = "";
	private String avatar = "";
	private String innername = "";
	private String phone = "";
	/**
	 * birth and gender are kept as plain strings; no format is checked here.
	 */
	private String birth = "";
	private String gender = "";
	private String city = "";
	private int info_completed = 0;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public int getFamily() {
		return family;
	}
	public void setFamily(int family) {
		this.family = family;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getInnername() {
		return innername;
	}
	public void setInnername(String innername) {
		this.innername = innername;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getBirth() {
		return birth;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	
}
