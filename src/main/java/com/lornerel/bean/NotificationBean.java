/*
 * Serializable value holder for one notification entry: ids, target name, last message, type,
 * unread count and dateline, all defaulting to 0 or empty.
 */
package com.lornerel.bean;

import java.io.Serializable;

/** 通知 */
public class NotificationBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private int hasuid = 0;
	private int targetid = 0;
	private String targetname = "";
	private String lastmsg = "";
	private String type = "";
	private int unread = 0;
	private int dateline = 0;
	
	
}
