/*
 * Serializable profile record for one user. It holds identity, birth and entry years, and college,
 * department, specialty and class ids and names, along with tags, update counters, a fan count,
 * relation flags and a local schedule flag. The fields are plain ints and strings whose setters
 * assign without checks. The class has only the implicit no-arg constructor, so a new bean holds
 * zeros and empty strings until it is filled.
 */
package com.lornerel.bean;

import java.io.Serializable;

public class SpaceBean implements Serializable{
	/**
	 * Fixed at 1L, so older saved copies still load. A field they lack deserializes as 0 or null,
	 * not as its initializer.
	 */
	private static final long serialVersionUID = 1L;
	private int uid = 0;
	private int sex = 0;
	private String username = "";
	private int birthyear = 0;
	private int collegeid = 0;
	private int entryyear = 0;
	private int departid = 0;
	private int specialtyid = 0;
	private int classid = 0;						// 只在自己主页里有，其他人主页里暂时没有班级id和班级名称
	private String favourite = "";
	private String note = "";						//没有标签 
	/**
	 * spaceupdate, avatarupdate and scheduleupdate are separate ints, each set on its own; nothing
	 * here ties one to another.
	 */
	private int spaceupdate = 0;
	private int avatarupdate = 0;
	private int fansnum = 0;
	private String abbreviation = "";		//没有
	/**
	 * Because the int default is 0, an unfilled bean reads as logged in but not a friend, rather
	 * than as the -1 not-logged-in state. Code that must tell these cases apart has to set this
	 * field explicitly.
	 */
	private int isfriend = 0;			// 是否已经加关注（是否是好友）：1是 0否 -1为未登录
	private int isfocus = 0;			// 是否关注了对方:1为是，0为否，-1为未登录
	/**
	 * None of the three flag setters restricts values to -1, 0 and 1, so a value such as 2 is
	 * stored as given.
	 */
	private int hasuid = 0;				// 是否有uid: 1有，0没有，-1未登录
	private String collegename = "";		//没有
	private String department = "";		//没有
	private String specialty = "";		//没有
	private int classnum = 0;						// 只在自己主页里有 
	/**
	 * scheduleupdate and localschedule are independent: setting one leaves the other unchanged, so
	 * a bean can carry a schedule update while localschedule is still 0.
	 */
	private int scheduleupdate = 0;	
	
	private int localschedule = 0;		//是否更新过本地课程表 1是 0否
	
	public int getLocalschedule() {
		return localschedule;
	}
	public void setLocalschedule(int localschedule) {
		this.localschedule = localschedule;
	}
	public int getIsfriend() {
		return isfriend;
	}
	public void setIsfriend(int isfriend) {
		this.isfriend = isfriend;
	}
	public int getIsfocus() {
		return isfocus;
	}
	public void setIsfocus(int isfocus) {
		this.isfocus = isfocus;
	}
	public int getHasuid() {
		return hasuid;
	}
	public void setHasuid(int hasuid) {
		this.hasuid = hasuid;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getBirthyear() {
		return birthyear;
	}
	public void setBirthyear(int birthyear) {
		this.birthyear = birthyear;
	}
	public int getCollegeid() {
		return collegeid;
	}
	public void setCollegeid(int collegeid) {
		this.collegeid = collegeid;
	}
	public int getEntryyear() {
		return entryyear;
	}
	public void setEntryyear(int entryyear) {
		this.entryyear = entryyear;
	}
	public int getDepartid() {
		return departid;
	}
	public void setDepartid(int departid) {
		this.departid = departid;
	}
	public int getSpecialtyid() {
		return specialtyid;
	}
	public void setSpecialtyid(int specialtyid) {
		this.specialtyid = specialtyid;
	}
	public int getClassid() {
		return classid;
	}
	public void setClassid(int classid) {
		this.classid = classid;
	}
	public String getFavourite() {
		return favourite;
	}
	public void setFavourite(String favourite) {
		this.favourite = favourite;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getSpaceupdate() {
		return spaceupdate;
	}
	public void setSpaceupdate(int spaceupdate) {
		this.spaceupdate = spaceupdate;
	}
	public int getAvatarupdate() {
		return avatarupdate;
	}
	public void setAvatarupdate(int avatarupdate) {
		this.avatarupdate = avatarupdate;
	}
	public int getFansnum() {
		return fansnum;
	}
	public void setFansnum(int fansnum) {
		this.fansnum = fansnum;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	public String getCollegename() {
		return collegename;
	}
	public void setCollegename(String collegename) {
		this.collegename = collegename;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getSpecialty() {
		return specialty;
	}
	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}
	public int getClassnum() {
		return classnum;
	}
	public void setClassnum(int classnum) {
		this.classnum = classnum;
	}
	public int getScheduleupdate() {
		return scheduleupdate;
	}
	public void setScheduleupdate(int scheduleupdate) {
		this.scheduleupdate = scheduleupdate;
	}
	
	
}
