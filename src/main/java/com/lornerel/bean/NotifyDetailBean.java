/*
 * Serializable value holder for one notification detail with nid, target, message, type and
 * dateline, defaulting to 0 or empty.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 通知详情 */
public class NotifyDetailBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private int hasuid = 0;
	private int nid = 0;
	private int targetid = 0;
	private String targetname = "";
	private String msg = "";
	private String type = "";
	private int dateline = 0;
	
	
}
