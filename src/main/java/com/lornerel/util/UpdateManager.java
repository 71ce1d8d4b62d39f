/*
 * Turns pushed and polled server payloads into stored notifications and in-app broadcasts.
 * newUpdateManager creates an instance holding the user, context and database API and stores it in
 * cur. getUpdateManager returns that instance, or null before the first call, and each new call
 * replaces it. handleMsg handles one pushed JSON message, while checkAllMessage starts from the
 * newest datelines saved in the database. Both then start a CheckReceived task, whose handleData
 * saves and broadcasts each returned group and starts again from the newest dateline seen, until a
 * response brings nothing new or lacks an OK code.
 */
package com.lornerel.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lornerel.db.DatabaseApi;
import com.lornerel.db.MyDBUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	public static final String MESSAGE_RECEIVED_ACTION = "com.ischool.android.MESSAGE_RECEIVED_ACTION";
	public final static String HOME_MSG_COUNT_ACTION = "com.ischool.android.MSG_COUNT_ACTION";
	public final static String VERISON_CHECK_ACTION = "com.ischool.android.VERISON_CHECK_ACTION";
	public final static String NOTIFY_RECEIVED_ACTION = "com.ischool.android.NOTIFY_RECEIVED_ACTION";

	public static final int MESSAGE_RECEIVED_PRIORITY_MAIN = 200;
	public static final int MESSAGE_RECEIVED_PRIORITY_MSG = 300;
	public static final int MESSAGE_RECEIVED_PRIORITY_CHAT = 400;
	
	public static final String NOTIF_TYPE_CHAT = "chat";
	public static final String NOTIF_TYPE_ADD_FRIEND = "addfriend";
	public static final String NOTIF_TYPE_BE_FRIEND = "befriend";
	public static final String NOTIF_TYPE_BE_FANS = "befans";
	public static final String NOTIF_TYPE_NOT_CHAT = "notchat";
	public static final String NOTIF_TYPE_TWITTER = "twittercomment";
	public static final String NOTIF_TYPE_SYS = "sys";

	/**
	 * Group the notification type strings into relation, comment and system kinds.
	 */
	public static final String[] relationType = {NOTIF_TYPE_BE_FRIEND, NOTIF_TYPE_ADD_FRIEND, NOTIF_TYPE_BE_FANS};
	public static final String[] twitterType = {NOTIF_TYPE_TWITTER};
	public static final String[] sysType = {NOTIF_TYPE_SYS};
	
	public static UpdateManager cur = null;
	
	private MyDBUser user = null;
	private Context cont = null;
	private DatabaseApi databaseapi = null;
	
	private UpdateManager(MyDBUser user, Context cont) {
		this.user = user;
		this.cont = cont;
		// The database API is fetched once from the given context and reused by every handler,
		// including the inner CheckReceived task.
		this.databaseapi = DatabaseApi.getDataBaseApi(cont);
	}
	
	public static UpdateManager getUpdateManager() {
		return cur;
	}
	public static UpdateManager newUpdateManager(MyDBUser user, Context cont) {
		UpdateManager.cur = new UpdateManager(user, cont);
		return UpdateManager.cur;
	}
	
	public void handleMsg(String extras) {
		try {
			JSONObject extrasJson = new JSONObject(extras);
			int msgdateline = 0;
			int notifydateline = 0;
			
			// type picks the path: "chat" stores a chat message and broadcasts
			// MESSAGE_RECEIVED_ACTION, while every other type, unknown ones included, is stored as
			// a system notification and broadcast as NOTIFY_RECEIVED_ACTION.
			String msgtype = extrasJson.getString("type");
			int targetid = 0;

			if (NOTIF_TYPE_CHAT.equals(msgtype)) {
				JSONObject notify = extrasJson.getJSONObject("notify");
				// The raw notify object is saved before its fields are read, so a missing fromuid,
				// fromuname, msg or dateline throws after this save and skips the count, the
				// broadcast and the follow-up check.
				databaseapi.saveReceivedChatMsg(user.id, notify);
				
				targetid = notify.getInt("fromuid");
				String fromuname = notify.getString("fromuname");
				String msg = notify.getString("msg");
				msgdateline = notify.getInt("dateline");
				
				databaseapi.addChatNotification(user.id, targetid, fromuname, 1, msg, msgdateline);
				
				Intent intent = new Intent(MESSAGE_RECEIVED_ACTION);
				intent.putExtra("type", msgtype);
				intent.putExtra("targetid",  targetid);
				intent.putExtra("msg",  msg);
				intent.putExtra("fromuname",  fromuname);
				// setPackage limits delivery to receivers in this app, and an ordered broadcast
				// reaches them one at a time by priority.
				intent.setPackage(cont.getPackageName());
				cont.sendOrderedBroadcast(intent, null);
				
			} else {
				JSONObject notify = extrasJson.getJSONObject("notify");
				databaseapi.saveNotifyDetail(user.id, notify);
				
				targetid = notify.getInt("fromuid");
				String fromuname = notify.getString("fromuname");
				String msg = notify.getString("msg");
				notifydateline = notify.getInt("dateline");
				
				databaseapi.addSysNotification(user.id, fromuname, msgtype, 1, msg, notifydateline);
				
				Intent intent = new Intent(NOTIFY_RECEIVED_ACTION);
				intent.putExtra("type", msgtype);
				intent.putExtra("targetid",  targetid);
				intent.setPackage(cont.getPackageName());
				cont.sendOrderedBroadcast(intent, null);
				
			}
			
			CheckReceived receive = new CheckReceived();
			Map<String, Object> param = new HashMap<String, Object>();
			// Only the key for the path taken is put; the other is absent, so runTask reads it as
			// null.
			if (NOTIF_TYPE_CHAT.equals(msgtype))
				param.put("msgdateline", Integer.valueOf(msgdateline));
			else
				param.put("notifydateline", Integer.valueOf(notifydateline));
			receive.init(param);
			receive.execute();
			
		} catch (JSONException e) {
			// A missing key or malformed extras ends here with a log entry; nothing is rethrown.
			Log.e("Unexpected: jpush received extras is not a valid json", e.toString());
		}
	}
	
	public void handleNotification(String extras) {
		
	}
	
	public void checkAllMessage() {
		// checkNotifyLast gives the newest stored dateline per type; a type missing from that map
		// goes into param as null.
		Map<String, Integer> dates = databaseapi.checkNotifyLast(user.id);

		CheckReceived receive = new CheckReceived();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("msgdateline", dates.get(NOTIF_TYPE_CHAT));
		param.put("notifydateline", dates.get(NOTIF_TYPE_SYS));
		receive.init(param);
		receive.execute();

	}

	public void checkUpdate() {

	}
	
	/**
	 * As an inner class, it uses the enclosing manager's user, cont and databaseapi.
	 */
	class CheckReceived extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> parameters) {
			
			Integer msgdateline = (Integer) parameters.get("msgdateline");
			Integer notifydateline = (Integer) parameters.get("notifydateline");
			
			return "";
		}

		@Override
		public void handleData(JSONObject result, Map<String, Object> parameters) throws JSONException {
			// A code other than ErrorCode.OK is ignored entirely: nothing is stored and no
			// follow-up runs.
			int code = result.getInt("code");
			if (code==ErrorCode.OK) {
				int msgdateline = 0, notifydateline = 0;
				int newNum = 0;
				if (result.has("notifylist")) {
					JSONArray notifylist = result.getJSONArray("notifylist");
					if (notifylist.length()!=0) {
						for (int i=0; i<notifylist.length(); i++) {
							// This local cur shadows the static UpdateManager.cur inside the loop.
							JSONObject cur = notifylist.getJSONObject(i);
							// Groups with no inner list or an empty one are skipped; for the rest,
							// the last entry supplies the name, text and dateline of the summary,
							// and num gives its count.
							if (!cur.has("notifylist")) continue;
							JSONArray curlist = cur.getJSONArray("notifylist");
							if (curlist.length()<=0) continue;
							newNum = cur.getInt("num");
							String type = cur.getString("type");
							JSONObject last = curlist.getJSONObject(curlist.length()-1);
							// notifydateline keeps the largest last dateline across groups: groups
							// ending at 100 and 250 leave it at 250.
							if (last.getInt("dateline")>notifydateline)
								notifydateline = last.getInt("dateline");
							databaseapi.addSysNotification(user.id, last.getString("fromuname"), type, newNum, last.getString("msg"), last.getInt("dateline"));
							databaseapi.saveNotifyDetail(user.id, curlist);
							Intent nintent = new Intent(NOTIFY_RECEIVED_ACTION);
							nintent.putExtra("type", type);
							// Notification broadcasts carry targetid 0; the chat broadcasts below
							// carry the group's fromuid.
							nintent.putExtra("targetid",  0);
							nintent.setPackage(cont.getPackageName());
							cont.sendOrderedBroadcast(nintent, null);
							
						}
					}
				}
				if (result.has("msglist")) {
					JSONArray msglist = result.getJSONArray("msglist");
					if (msglist.length()!=0) {
						for (int i=0; i<msglist.length(); i++) {
							JSONObject cur = msglist.getJSONObject(i);
							if (!cur.has("msglist")) continue;
							JSONArray curlist = cur.getJSONArray("msglist");
							if (curlist.length()<=0) continue;
							newNum = cur.getInt("num");
							int fromuid = cur.getInt("fromuid");
							JSONObject last = curlist.getJSONObject(curlist.length()-1);
							if (last.getInt("dateline")>msgdateline)
								msgdateline = last.getInt("dateline");
							databaseapi.addChatNotification(user.id, fromuid, last.getString("fromuname"), newNum, last.getString("msg"), last.getInt("dateline"));
							databaseapi.saveReceivedChatMsg(user.id, curlist);
							Intent nintent = new Intent(MESSAGE_RECEIVED_ACTION);
							nintent.putExtra("type", NOTIF_TYPE_CHAT);
							nintent.putExtra("targetid",  fromuid);
							nintent.setPackage(cont.getPackageName());
							cont.sendOrderedBroadcast(nintent, null);
							
						}
					}
				}
				
				// Repeats the check from the newest datelines found, replacing the parameters:
				// with 250 from the notify groups and no chat groups, the next run gets
				// notifydateline 250 and msgdateline 0. When every group is empty both stay 0 and
				// the loop ends.
				if (msgdateline != 0 || notifydateline != 0) {
					parameters.clear();
					parameters.put("msgdateline", Integer.valueOf(msgdateline));
					parameters.put("notifydateline", Integer.valueOf(notifydateline));
					this.execute();
				}
				
			}
			
		}
		
	}
	
}
