/*
 * Mutable holder for one chat message. It carries a message id, the other party's id and name, a
 * time stamp, a send flag, the text and a send state, which are filled through the full
 * constructor or the setters.
 */
package com.lornerel.bean;

/**
 * Unlike the other beans in this package, this class does not implement Serializable.
 */
public class ChatMsgBean {

	private int msgid = 0;
	private int targetuid = 0;
	private String targetname = "";
	private int dateline = 0;
	private int issend = 0;
	private String msg = "";
	private int SendMsgState = 0;
	public ChatMsgBean(){}
	/**
	 * SendMsgState is not among the fields this constructor sets, so it stays 0 until
	 * setSendMsgState is called.
	 */
	public ChatMsgBean(int msgid, int targetuid,String targetname,int dateline,int issend,int hassend,String msg){
		this.msgid = msgid;
		this.targetuid = targetuid;
		this.targetname = targetname;
		this.dateline = dateline;
		this.issend = issend;
		this.msg = msg;
	}
	public int getSendMsgState() {
		return SendMsgState;
	}
	public void setSendMsgState(int sendMsgState) {
		SendMsgState = sendMsgState;
	}
	public int getMsgid() {
		return msgid;
	}
	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}
	public int getTargetuid() {
		return targetuid;
	}
	public void setTargetuid(int targetuid) {
		this.targetuid = targetuid;
	}
	public String getTargetname() {
		return targetname;
	}
	public void setTargetname(String targetname) {
		this.targetname = targetname;
	}
	public int getDateline() {
		return dateline;
	}
	public void setDateline(int dateline) {
		this.dateline = dateline;
	}
	public int getIssend() {
		return issend;
	}
	public void setIssend(int issend) {
		this.issend = issend;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
