/*
 * Caches server JSON lists in a local SQLite database for one signed-in user and reads them back
 * as bean lists: family posts and their comments, family members, greetings and their replies,
 * care reminders, several message feeds, chat messages and notifications. Update methods open the
 * connection inherited from DatabaseAccess, optionally clear the user's old rows, then turn each
 * JSON object into a REPLACE statement whose columns come from one of the field-name arrays below,
 * and close again. Load methods build SELECT strings filtered by hasuid and hand them to
 * executeQuery for mapping into beans. Paged loaders take a dateline cursor and return at most
 * limitnum or the matching max-items rows per call. Nested helpers such as updateFNComment and
 * updateReply take an isopen flag so they can run inside a caller's already opened connection.
 */
package com.lornerel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import com.lornerel.bean.ChatMsgBean;
import com.lornerel.bean.FNCommentBean;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.bean.NewsBean;
import com.lornerel.bean.NewssBean;
import com.lornerel.bean.NotificationBean;
import com.lornerel.bean.NotifyDetailBean;
import com.lornerel.bean.RegardsTipBean;
import com.lornerel.bean.SystemNewsBean;
import com.lornerel.util.Common;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseApi extends DatabaseAccess {
	/**
	 * Shared instance returned by getDataBaseApi; every caller uses the same DatabaseAccess
	 * connection state.
	 */
	private static DatabaseApi dbApi = null;
	/**
	 * Page size for loadFamilyNews.
	 */
	public final int familynewsmaxitems = 10;
	/**
	 * Page size for queryRelationNotification.
	 */
	public final int relationmaxitems = 10;
	/**
	 * Page size shared by the greeting, regards-tip, news, newss and system-news loaders.
	 */
	public final int limitnum = 10;
	/**
	 * Each array below is used two ways: as the JSON keys an item must have and as the column list
	 * of the REPLACE statement, so the value string is built in the same order as the columns.
	 * Reordering or adding an entry changes both the required JSON keys and the inserted columns.
	 */
	String[] familyNewsField = new String[] { "id", "family", "author", "author_nickname", "author_avatar", "info", "pic", "aud", "created_time", "aud_len",
			"pic_num" };
	String[] familyNewsCommentField = new String[] { "id", "author", "author_nickname", "author_avatar", "post", "info", "aud", "aud_len", "created_time",
			"reply_to", "reply_to_nickname" };
	/**
	 * A member row is inserted only when all eleven keys are present.
	 */
	String[] myFamilyField = new String[] { "id", "nickname", "family", "email", "avatar", "innername", "phone", "birth", "gender", "city", "info_completed" };
	/**
	 * author_innername and receiver_innername are filled with an empty string before the check, so
	 * their absence never causes a row to be skipped.
	 */
	String[] greetingField = new String[] { "id", "author", "author_nickname", "author_avatar", "author_innername", "info", "pic", "aud", "aud_len",
			"created_time", "type", "receiver", "receiver_innername", "receiver_nickname", "sent_time", "receiver_avatar", "is_checked" };
	/**
	 * Shape of one newss_info row; item_time is passed through Common.getChangeTime before
	 * storage.
	 */
	String[] newssField = new String[] { "msg_count", "sender", "msg_type", "item_time", "item_content", "sender_avatar", "sender_nickname" };
	String[] systemNews = new String[] { "id", "title", "receiver", "desc", "type", "is_checked", "created_time" };
	String[] regardsTipField = new String[] { "id", "creator", "title", "spec_date", "notice_type", "desc", "is_triggered", "is_checked" };
	/**
	 * notifyGetField and notifySaveField line up by position after hasuid is prepended: id goes to
	 * nid, fromuid to targetid, fromuname to targetname, then msg, type and dateline keep their
	 * names.
	 */
	String[] notifyGetField = new String[] { "id", "fromuid", "fromuname", "msg", "type", "dateline" };
	String[] notifySaveField = new String[] { "hasuid", "nid", "targetid", "targetname", "msg", "type", "dateline" };
	/**
	 * Received messages reuse this column list: msgGetField's id, msg, fromuid, fromuname and
	 * dateline fill msgid, msg, targetuid, targetname and dateline, then hasuid and issend are
	 * appended.
	 */
	String[] msgSaveField = new String[] { "msgid", "msg", "targetuid", "targetname", "dateline", "hasuid", "issend" };
	String[] msgGetField = new String[] { "id", "msg", "fromuid", "fromuname", "dateline" };
	String[] scheduleField = new String[] { "sid", "uid", "color", "name", "note", "startweek", "endweek", "teacher", "year", "term", "uniqueid", "share",
			"source" };
	String[] NewsField = new String[] { "id", "author_avatar", "author_nickname", "cmt_info", "cmt_aud", "cmt_aud_len", "post", "post_pic", "post_info",
			"created_time" };

	/**
	 * Private so that instances come only from getDataBaseApi.
	 */
	private DatabaseApi(Context mCtx) {
		super(mCtx);
	}

	/**
	 * Creates the instance on the first call and returns it afterwards; the Context passed on
	 * later calls is ignored, so the first caller's context is the one kept.
	 */
	public static DatabaseApi getDataBaseApi(Context mCtx) {
		if (dbApi == null) {
			dbApi = new DatabaseApi(mCtx);
		}
		return dbApi;
	}

	/** 功能描述：更新缓存中的晚辈动态列表，需要一条一条插入，有些数据需要在都存在的情况下，能够插入数据库 */
	public void updateFamilyNews(int uid, JSONArray familyNewslist, int lasttime, String news_type) throws JSONException {
		open();
		if (lasttime == 0) {
			// Current time in seconds, so the refresh deletes every row of this type created
			// before now.
			String timeline = "" + System.currentTimeMillis() / 1000;
			String del = "DELETE FROM family_news where created_time<'" + timeline + "'AND hasuid='" + uid + "'AND news_type=?";
			mDb.execSQL(del, new Object[] { news_type });
		}
		for (int i = 0; i < familyNewslist.length(); i++) {
			JSONObject dataObj = familyNewslist.getJSONObject(i);
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : familyNewsField) {
				if (!dataObj.has(field)) {
					isAdd = false;
					break;
				} else {
					String value = dataObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					// created_time is converted with Common.getChangeTime before it is quoted; the
					// loaders compare this stored value against their dateline argument.
					if ("created_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			// Only complete posts are written; hasuid and news_type are prefixed to the column
			// list so the cache is partitioned per user and per feed type.
			if (isAdd) {
				String insertFamilyNews = "REPLACE INTO family_news('hasuid','news_type'," + Common.sImplode(familyNewsField) + ") VALUES ('" + uid
						+ "',?," + newsValueStr + ")";
				mDb.execSQL(insertFamilyNews, new Object[] { news_type });
				// getJSONArray throws JSONException when a post has no comments key, which leaves
				// this method through its throws clause.
				JSONArray commArray = dataObj.getJSONArray("comments");
				// Comments for the post are cleared even when the new comment array is empty, so
				// removed comments disappear from the cache.
				String delComment = "DELETE FROM family_news_comment WHERE hasuid='" + uid + "' AND post='" + dataObj.getInt("id") + "'";
				mDb.execSQL(delComment);
				if (!Common.empty(commArray)) {
					// isopen false because the connection opened at the top of updateFamilyNews is
					// still in use; opening again here would not match the single close at the
					// end.
					updateFNComment(uid, commArray, lasttime, false);
				}
			}
		}
		close();
	}

	/**
	 * Writes each comment that has all familyNewsCommentField keys as a REPLACE into
	 * family_news_comment. Pass isopen true when calling on its own so the method opens and closes
	 * the database; pass false from inside another update that already holds it open. An exception
	 * stops processing of the remaining comments and is not rethrown despite the throws clause.
	 */
	public void updateFNComment(int uid, JSONArray commArray, int lasttime, Boolean isopen) throws JSONException {
		try {
			if (isopen) {
				open();
			}
			for (int ci = 0; ci < commArray.length(); ci++) {
				JSONObject commObject = commArray.getJSONObject(ci);
				String commValueStr = "";
				boolean iscommAdd = true;
				for (String field : familyNewsCommentField) {
					if (!commObject.has(field)) {
						iscommAdd = false;
						break;
					} else {
						String value = commObject.getString(field);
						if (value == null) {
							iscommAdd = false;
							break;
						}
						if ("created_time".equals(field)) {
							value = Common.getChangeTime(value);
						}
						if (!"".equals(commValueStr)) {
							commValueStr += ",";
						}
						commValueStr += "'" + Common.formatSqlValue(value) + "'";
					}
				}
				if (iscommAdd) {
					String insertComment = "REPLACE INTO family_news_comment('hasuid'," + Common.sImplode(familyNewsCommentField) + ") VALUES ('" + uid
							+ "'," + commValueStr + ")";
					mDb.execSQL(insertComment);
				}
			}
			if (isopen) {
				close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/** 功能描述：加载缓存中的长辈动态列表 */
	public List<FamilyNewsBean> loadFamilyNews(int uid, int familyid, int dateline, String news_type) {
		List<FamilyNewsBean> list = null;
		try {
			String dateSql = "";
			String sql = "SELECT * FROM family_news WHERE hasuid='" + uid + "'AND family='" + familyid + "'";
			if (dateline > 0) {
				dateSql = " AND created_time<'" + dateline + "'";
			}
			if (news_type.length() > 0) {
				// news_type is quoted through DatabaseUtils.sqlEscapeString because it is a
				// caller-supplied string rather than a number.
				sql += " AND news_type=" + DatabaseUtils.sqlEscapeString(news_type);
			}
			sql += dateSql + "ORDER BY created_time DESC limit 0," + familynewsmaxitems;
			list = executeQuery(sql, FamilyNewsBean.class);
			for (int i = 0; i < list.size(); i++) {
				// One comment query per post; comments are attached only when the result is
				// non-empty, so a post with no comments keeps whatever default its bean has.
				List<FNCommentBean> listcomment = loadFNComment(uid, list.get(i).getId(), dateline);
				if (!Common.empty(listcomment)) {
					list.get(i).setCommentBeans(listcomment);
				}
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	/** 功能描述：加载1个长辈动态列表 */
	public FamilyNewsBean loadOneFamilyNews(int uid, int id) {
		String query = "SELECT * FROM family_news WHERE hasuid='" + uid + "' AND id='" + id + "' limit 0,1";
		List<FamilyNewsBean> fBeans = executeQuery(query, FamilyNewsBean.class);
		FamilyNewsBean bean = null;
		if (fBeans.size() > 0) {
			List<FNCommentBean> listcomment = loadFNComment(uid, fBeans.get(0).getId(), 0);
			if (!Common.empty(listcomment)) {
				fBeans.get(0).setCommentBeans(listcomment);
			}
			bean = fBeans.get(0);
		}
		return bean;
	}

	/** 功能描述：加载1个长辈动态评论列表 */
	public FNCommentBean loadOneFNComment(int uid, int post, int id) {
		FNCommentBean bean = null;
		try {
			String query = "SELECT * FROM family_news_comment WHERE hasuid='" + uid + "' AND id='" + id + "' AND post='" + post + "' limit 0,1";
			List<FNCommentBean> cBeans = executeQuery(query, FNCommentBean.class);
			bean = cBeans.size() > 0 ? cBeans.get(0) : null;
		} catch (Exception e) {
		}
		return bean;
	}

	/** 功能描述：加载缓存中的长辈动态评论列表 */
	public List<FNCommentBean> loadFNComment(int uid, int post, int dateline) {
		List<FNCommentBean> list = null;
		try {
			String sql = "SELECT * FROM family_news_comment WHERE hasuid='" + uid + "'AND post='" + post + "'";
			list = executeQuery(sql, FNCommentBean.class);
		} catch (Exception e) {
		}
		return list;
	}

	/** 功能描述：删除一条长辈动态 ***/
	public void deleteFamilyNews(int uid, int fid) {
		String sql = "DELETE FROM family_news WHERE hasuid='" + uid + "' AND id='" + fid + "'";
		open();
		mDb.execSQL(sql);
		close();
	}

	/** 功能描述：删除一行长辈动态评论列表 ***/
	public void deleteFamilyNewsComment(int uid, int fid, int cid) {
		String sql = "DELETE FROM family_news_comment WHERE hasuid='" + uid + "' AND post='" + fid + "' AND id='" + cid + "'";
		open();
		mDb.execSQL(sql);
		close();
	}

	/** 功能描述：更新缓存中的一堆家庭成员 */
	public void updateMyFamily(int uid, JSONArray myFamilylist) throws JSONException {
		open();
		String del = "DELETE FROM my_family where hasuid='" + uid + "'";
		mDb.execSQL(del);
		for (int i = 0; i < myFamilylist.length(); i++) {
			JSONObject memberObj = myFamilylist.getJSONObject(i);
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : myFamilyField) {
				if (!memberObj.has(field)) {
					isAdd = false;
					break;
				} else {

					String value = memberObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			if (isAdd) {
				String insertMember = "REPLACE INTO my_family('hasuid'," + Common.sImplode(myFamilyField) + ") VALUES ('" + uid + "'," + newsValueStr
						+ ")";
				mDb.execSQL(insertMember);
			}
		}
		close();
	}

	/** 功能描述：更新缓存中的一个家庭成员 */
	public void updateMyFamily(int uid, JSONObject memberObj) throws JSONException {
		if (Common.empty(memberObj)) {
			return;
		}
		open();
		String newsValueStr = "";
		boolean isAdd = true;
		for (String field : myFamilyField) {
			if (!memberObj.has(field)) {
				isAdd = false;
				break;
			} else {

				String value = memberObj.getString(field);
				if (value == null) {
					isAdd = false;
					break;
				}
				if (!"".equals(newsValueStr)) {
					newsValueStr += ",";
				}
				newsValueStr += "'" + Common.formatSqlValue(value) + "'";
			}
		}
		if (isAdd) {
			String insertMember = "REPLACE INTO my_family('hasuid'," + Common.sImplode(myFamilyField) + ") VALUES ('" + uid + "'," + newsValueStr + ")";
			mDb.execSQL(insertMember);
		}
		close();
	}

	/** 功能描述：加载一堆家庭成员 */
	public List<MyFamilyMemberBean> loadMyFamily(int uid) {
		String sql = "SELECT * FROM my_family WHERE hasuid='" + uid + "'";
		List<MyFamilyMemberBean> list = executeQuery(sql, MyFamilyMemberBean.class);
		return list;
	}

	/** 功能描述：加载一个某个家庭成员 */
	public MyFamilyMemberBean loadOneMyFamily(int uid, int gid) {
		String query = "SELECT * FROM my_family WHERE hasuid='" + uid + "' AND id='" + gid + "' limit 0,1";
		List<MyFamilyMemberBean> tmemberBeans = executeQuery(query, MyFamilyMemberBean.class);
		return tmemberBeans.size() > 0 ? tmemberBeans.get(0) : null;
	}

	/** 功能描述：更新缓存中的 问候模板 */
	public void updateGreetingReceive(int uid, JSONArray jaList, int lasttime, String rtype, int senderid) throws JSONException {
		open();
		if (lasttime == 0) {
			String del = "DELETE FROM greeting_receive where hasuid='" + uid + "'AND rtype=? AND sender='" + senderid + "'";
			mDb.execSQL(del, new Object[] { rtype });
		}
		for (int i = 0; i < jaList.length(); i++) {
			JSONObject dataObj = jaList.getJSONObject(i);
			if (!dataObj.has("author_innername")) {
				dataObj.put("author_innername", "");
			}
			if (!dataObj.has("receiver_innername")) {
				dataObj.put("receiver_innername", "");
			}
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : greetingField) {
				if (!dataObj.has(field)) {
					isAdd = false;
					break;
				} else {
					String value = dataObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					// Both created_time and sent_time are converted with Common.getChangeTime;
					// loadGreetingReceive pages on the stored sent_time.
					if ("created_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if ("sent_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			if (isAdd) {
				String insertData = "REPLACE INTO greeting_receive('hasuid','rtype','reply_by','sender'," + Common.sImplode(greetingField) + ") VALUES ('"
						+ uid + "',?,'0','" + senderid + "'," + newsValueStr + ")";
				mDb.execSQL(insertData, new Object[] { rtype });
				// Items without a reply_by object, or with a non-object value, throw here; the
				// exception is swallowed so the parent greeting stays stored and the loop
				// continues.
				try {
					if (!Common.empty(dataObj.getJSONObject("reply_by"))) {
						updateReply(uid, dataObj.getJSONObject("reply_by"), rtype, 0, dataObj.getInt("id"), false);
					}
				} catch (Exception e) {
				}
			}
		}
		close();
	}

	/**
	 * 功能描述：更新缓存中的 晚辈动态观点
	 * 
	 * @throws JSONException
	 */
	public void updateReply(int uid, JSONObject dataObj, String rtype, int senderid, int reply_by, Boolean isopen) throws JSONException {
		try {
			if (isopen) {
				open();
			}
			if (!dataObj.has("author_innername")) {
				dataObj.put("author_innername", "");
			}
			if (!dataObj.has("receiver_innername")) {
				dataObj.put("receiver_innername", "");
			}
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : greetingField) {
				if (!dataObj.has(field)) {
					isAdd = false;
					break;
				} else {
					String value = dataObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					if ("created_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if ("sent_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			if (isAdd) {
				String insertData = "REPLACE INTO greeting_receive('hasuid','rtype','reply_by','sender'," + Common.sImplode(greetingField) + ") VALUES ('"
						+ uid + "',?,'" + reply_by + "','" + senderid + "'," + newsValueStr + ")";
				mDb.execSQL(insertData, new Object[] { rtype });
			}
			if (isopen) {
				close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 功能描述：加载缓存中的 问候模板
	 */
	public List<GreetingNewsBean> loadGreetingReceive(int uid, int dateline, String rtype, int sender) {
		List<GreetingNewsBean> list = null;
		try {
			String dateSql = "";
			String sql = "SELECT * FROM greeting_receive WHERE hasuid='" + uid + "'AND rtype=" + DatabaseUtils.sqlEscapeString(rtype) + " AND sender='"
					+ sender + "' AND reply_by='0'";
			if (dateline > 0) {
				dateSql = " AND sent_time<'" + dateline + "'";
			}
			sql += dateSql + "ORDER BY sent_time DESC limit 0," + limitnum;
			list = executeQuery(sql, GreetingNewsBean.class);
			for (int i = 0; i < list.size(); i++) {
				List<GreetingNewsBean> listReply = loadreply(uid, rtype, list.get(i).getId());
				if (!Common.empty(listReply)) {
					list.get(i).setGreetingNewsBean2(listReply.get(0));
				}
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	/**
	 * 功能描述：加载缓存中的 初始动态观点
	 */
	public List<GreetingNewsBean> loadreply(int uid, String rtype, int reply_by) {
		List<GreetingNewsBean> list = null;
		try {
			String sql = "SELECT * FROM greeting_receive WHERE hasuid='" + uid + "'AND rtype=" + DatabaseUtils.sqlEscapeString(rtype) + " AND reply_by='"
					+ reply_by + "'AND sender='0'";
			list = executeQuery(sql, GreetingNewsBean.class);
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * 功能描述：删除一条问候列表
	 */
	public void deleteSendReceive(int uid, int id) {
		String sql = "DELETE FROM greeting_receive WHERE hasuid='" + uid + "' AND id='" + id + "'";
		open();
		mDb.execSQL(sql);
		close();
	}

	/**
	 * 功能描述：更新缓存中的 关心备忘
	 * 
	 * @throws JSONException
	 */
	public void updateRegardsTip(int uid, JSONArray jaList, int lasttime) throws JSONException {
		open();
		int is_f = 1;
		if (lasttime == 0) {
			is_f = 0;
			String del = "DELETE FROM regards_tip where hasuid='" + uid + "'";
			mDb.execSQL(del);
		}
		for (int i = 0; i < jaList.length(); i++) {
			JSONObject dataObj = jaList.getJSONObject(i);
			int is_order = 0;
			// is_order becomes 1 for reminders that are triggered but not yet checked, so they
			// sort first in the first page. These two keys are read before the field check, so a
			// missing one throws JSONException out of the method.
			if ("true".equals(dataObj.getString("is_triggered")) && "false".equals(dataObj.getString("is_checked"))) {
				is_order = 1;
			}
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : regardsTipField) {
				if (!dataObj.has(field)) {
					isAdd = false;
					break;
				} else {
					String value = dataObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					// is_triggered is stored as '1' or '0'; any value other than the exact string
					// "true" becomes '0'.
					if ("is_triggered".equals(field)) {
						if ("true".equals(value)) {
							value = "1";
						} else {
							value = "0";
						}
					}
					if ("spec_date".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			if (isAdd) {
				String insertData = "REPLACE INTO regards_tip('hasuid','is_f','is_order'," + Common.sImplode(regardsTipField) + ") VALUES ('" + uid + "','"
						+ is_f + "','" + is_order + "'," + newsValueStr + ")";
				mDb.execSQL(insertData);
			}
		}
		close();
	}

	/**
	 * 功能描述：加载缓存中的 关心备忘
	 */
	public List<RegardsTipBean> loadRegardsTip(int uid, int dateline) {
		List<RegardsTipBean> list = null;
		try {
			int is_f = 1;
			if (dateline == 0) {
				is_f = 0;
			}
			String dateSql = "";
			String sql = "SELECT * FROM regards_tip WHERE hasuid='" + uid + "' AND is_f='" + is_f + "'";
			if (dateline > 0) {
				dateSql = " AND spec_date>'" + dateline + "'";
			}
			if (is_f == 0) {
				sql += dateSql + "ORDER BY is_order DESC, spec_date ASC";
			} else {
				sql += dateSql + "ORDER BY spec_date limit 0," + limitnum;
			}
			list = executeQuery(sql, RegardsTipBean.class);
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * 功能描述：加载缓存中的 关心备忘
	 */
	public RegardsTipBean loadOneRegardsTip(int uid, int id) {
		String query = "SELECT * FROM regards_tip WHERE hasuid='" + uid + "' AND id='" + id + "' limit 0,1";
		List<RegardsTipBean> fBeans = executeQuery(query, RegardsTipBean.class);
		return fBeans.size() > 0 ? fBeans.get(0) : null;
	}

	/**
	 * 功能描述：更新缓存中的新消息，系统消息，晚辈消息
	 * 
	 * @throws JSONException
	 */
	public void updateNewsReceive(int uid, JSONArray jaList, int lasttime, int news_type) throws JSONException {
		open();
		if (lasttime == 0) {
			String del = "DELETE FROM news_info where hasuid='" + uid + "' AND news_type='" + news_type + "'";
			mDb.execSQL(del);
		}
		for (int i = 0; i < jaList.length(); i++) {
			JSONObject dataObj = jaList.getJSONObject(i);
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : NewsField) {
				if (!dataObj.has(field)) {
					isAdd = false;
					break;
				} else {
					String value = dataObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					if ("created_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			if (isAdd) {
				String insertData = "REPLACE INTO news_info('hasuid','news_type'," + Common.sImplode(NewsField) + ") VALUES ('" + uid + "','" + news_type
						+ "'," + newsValueStr + ")";
				mDb.execSQL(insertData);
			}
		}
		close();
	}

	/**
	 * 功能描述：加载缓存中的 新消息，系统消息，晚辈消息
	 */
	public List<NewsBean> loadNews(int uid, int news_type, int dateline) {
		List<NewsBean> list = null;
		try {
			String sql = "SELECT * FROM news_info WHERE hasuid='" + uid + "'";
			if (dateline > 0) {
				sql += " AND created_time<'" + dateline + "'";
			}
			sql += " AND news_type='" + news_type + "'";
			sql += "ORDER BY created_time DESC limit 0," + limitnum;

			list = executeQuery(sql, NewsBean.class);
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * 功能描述：更新感恩新消息
	 * 
	 * @throws JSONException
	 */
	public void updateNewss(int uid, JSONArray jaList, int lasttime, TextView tv_date_tip_count, NewssBean TNewssCount) throws JSONException {
		open();
		if (lasttime == 0) {
			String del = "DELETE FROM newss_info where hasuid='" + uid + "'";
			mDb.execSQL(del);
		}
		for (int i = 0; i < jaList.length(); i++) {
			JSONObject dataObj = jaList.getJSONObject(i);
			// Compares with equals on the raw value, so a non-string msg_type is never treated as
			// "T"; a missing msg_type makes get throw JSONException.
			if (!("T".equals(dataObj.get("msg_type")))) {
				String newsValueStr = "";
				boolean isAdd = true;
				for (String field : newssField) {
					if (!dataObj.has(field)) {
						isAdd = false;
						break;
					} else {
						String value = dataObj.getString(field);
						if (value == null) {
							isAdd = false;
							break;
						}
						if ("item_time".equals(field)) {
							value = Common.getChangeTime(value);
						}
						if (!"".equals(newsValueStr)) {
							newsValueStr += ",";
						}
						newsValueStr += "'" + Common.formatSqlValue(value) + "'";
					}
				}
				if (isAdd) {
					String insertData = "REPLACE INTO newss_info('hasuid'," + Common.sImplode(newssField) + ") VALUES ('" + uid + "'," + newsValueStr + ")";
					mDb.execSQL(insertData);
				}
			} else {
				int msg_count = dataObj.getInt("msg_count");
				// A zero or negative count hides the badge instead of showing 0.
				if (msg_count > 0) {
					tv_date_tip_count.setVisibility(View.VISIBLE);
					tv_date_tip_count.setText(msg_count + "");
				} else {
					tv_date_tip_count.setVisibility(View.GONE);
				}
				TNewssCount.setMsg_count(msg_count);
				TNewssCount.setSender(dataObj.getInt("sender"));
			}
		}
		close();
	}

	/**
	 * 功能描述：加载缓存中的 感恩新消息
	 */
	public List<NewssBean> loadNewss(int uid, int dateline) {
		List<NewssBean> list = null;
		try {
			String dateSql = "";
			String sql = "SELECT * FROM newss_info WHERE hasuid='" + uid + "'";
			if (dateline > 0) {
				dateSql = " AND item_time<'" + dateline + "'";
			}
			sql += dateSql + "ORDER BY item_time DESC limit 0," + limitnum;

			list = executeQuery(sql, NewssBean.class);
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * 功能描述：更新缓存中的 系统消息
	 * 
	 * @throws JSONException
	 */
	public void updateSystemNews(int uid, JSONArray jaList, int lasttime) throws JSONException {
		open();
		if (lasttime == 0) {
			String del = "DELETE FROM systemnews where hasuid='" + uid + "'";
			mDb.execSQL(del);
		}
		for (int i = 0; i < jaList.length(); i++) {
			JSONObject dataObj = jaList.getJSONObject(i);
			String newsValueStr = "";
			boolean isAdd = true;
			for (String field : systemNews) {
				if (!dataObj.has(field)) {
					isAdd = false;
					break;
				} else {
					String value = dataObj.getString(field);
					if (value == null) {
						isAdd = false;
						break;
					}
					if ("created_time".equals(field)) {
						value = Common.getChangeTime(value);
					}
					if (!"".equals(newsValueStr)) {
						newsValueStr += ",";
					}
					newsValueStr += "'" + Common.formatSqlValue(value) + "'";
				}
			}
			if (isAdd) {
				String insertData = "REPLACE INTO systemnews('hasuid'," + Common.sImplode(systemNews) + ") VALUES ('" + uid + "'," + newsValueStr + ")";
				mDb.execSQL(insertData);
			}
		}
		close();
	}

	/**
	 * 功能描述：加载缓存中的 系统消息
	 */
	public List<SystemNewsBean> loadSystemNews(int uid, int dateline) {
		List<SystemNewsBean> list = null;
		try {
			String dateSql = "";
			String sql = "SELECT * FROM systemnews WHERE hasuid='" + uid + "'";
			if (dateline > 0) {
				dateSql = " AND created_time<'" + dateline + "'";
			}
			sql += dateSql + "ORDER BY created_time DESC limit 0," + limitnum;

			list = executeQuery(sql, SystemNewsBean.class);
		} catch (Exception e) {

		}
		return list;
	}

	/***************************************** 以下是聊天缓存信息 ***************************************/
	/** 功能描述：拉取聊天记录表中 当前聊天对象的某时间戳 之后的信息 */
	public List<ChatMsgBean> queryBehindChatMsg(int hasuid, int targetuid, int dateline) {
		List<ChatMsgBean> list = null;
		if (dateline != 0) {
			String dateStr = " AND dateline>'" + dateline + "' ";
			String sql = "SELECT * FROM spm_msg WHERE hasuid ='" + hasuid + "' AND targetuid='" + targetuid + "' " + dateStr + " ORDER BY dateline";
			list = executeQuery(sql, ChatMsgBean.class);
		}
		return list;
	}

	/** 功能描述：拉取聊天记录表中 当前聊天对象的某时间戳 之前的 二十条信息 */
	public List<ChatMsgBean> queryBeforeChatMsg(int hasuid, int targetuid, int dateline) {
		String dateStr = "";
		if (dateline != 0) {
			dateStr = " AND dateline<'" + dateline + "' ";
		}
		String sql = "SELECT * FROM spm_msg WHERE hasuid ='" + hasuid + "' AND targetuid='" + targetuid + "' " + dateStr + " ORDER BY dateline desc limit 0,"
				+ 20;
		List<ChatMsgBean> msgs = executeQuery(sql, ChatMsgBean.class);
		List<ChatMsgBean> msglist = new LinkedList<ChatMsgBean>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			msglist.add(msgs.get(i));
		}
		return msglist;
	}

	/**
	 * Stores an outgoing message with issend '1'; received messages get '0', which is how the two
	 * directions are told apart in spm_msg.
	 */
	public void saveSendChatMsg(int msgid, int hasuid, int touid, String tousername, String msg, int dateline) {
		open();
		tousername = Common.formatSqlValue(tousername);
		msg = Common.formatSqlValue(msg);
		String insertMsg = "REPLACE INTO spm_msg(" + Common.sImplode(msgSaveField) + ") VALUES ('" + msgid + "','" + msg + "','" + touid
				+ "','" + tousername + "','" + dateline + "','" + hasuid + "','1')";
		mDb.execSQL(insertMsg);
		close();
	}

	/**
	 * Unlike the update methods there is no has() check, so a missing msgGetField key makes
	 * getString throw JSONException to the caller rather than skipping the message. The five JSON
	 * values fill the first five msgSaveField columns, then hasuid and issend '0' are appended.
	 */
	public void saveReceivedChatMsg(int hasuid, JSONObject onemsg) throws JSONException {
		open();
		String msgValueStr = "";
		boolean isValid = true;
		for (String field : msgGetField) {
			String value = onemsg.getString(field);
			if (value == null) {
				isValid = false;
				break;
			}
			if (!"".equals(msgValueStr)) {
				msgValueStr += ",";
			}
			msgValueStr += "'" + Common.formatSqlValue(value) + "'";
		}
		if (isValid) {
			msgValueStr += ",'" + hasuid + "','0'";
			String insertMsg = "REPLACE INTO spm_msg(" + Common.sImplode(msgSaveField) + ") VALUES (" + msgValueStr + ")";
			mDb.execSQL(insertMsg);
		}
		close();
	}

	/**
	 * Null or empty input returns without opening the database; otherwise each message goes
	 * through the single-object overload, which opens and closes per message.
	 */
	public void saveReceivedChatMsg(int hasuid, JSONArray chatMsgs) throws JSONException {
		if (chatMsgs == null || chatMsgs.length() == 0) {
			return;
		}
		for (int j = 0; j < chatMsgs.length(); j++) {
			JSONObject onemsg = chatMsgs.getJSONObject(j);
			saveReceivedChatMsg(hasuid, onemsg);
		}
	}

	/**
	 * 功能描述：获取尚未查看的所有消息数量
	 */
	public int getUnreadMsgCount(int hasuid) {
		open();
		int num = 0;
		String sql = "SELECT unread FROM spm_notification WHERE hasuid='" + hasuid + "' AND unread>0";
		Cursor c = mDb.rawQuery(sql, null);
		while (c.moveToNext()) {
			num += c.getInt(c.getColumnIndex("unread"));
		}
		if (c != null) {
			c.close();
		}
		close();
		return num;
	}

	/** 功能描述：保存最后一条系统消息 */
	public void addSysNotification(int hasuid, String fromname, String type, int addunreadnum, String msg, int dateline) {
		open();
		// type is passed through formatSqlValue before the SELECT as well, so the lookup uses the
		// same value that the REPLACE later stores.
		type = Common.formatSqlValue(type);
		msg = Common.formatSqlValue(msg);
		fromname = Common.formatSqlValue(fromname);

		String sql = "SELECT unread FROM spm_notification where hasuid='" + hasuid + "' AND type='" + type + "' AND targetid='0'";
		Cursor c = mDb.rawQuery(sql, null);
		int num = 0;
		while (c.moveToNext()) {
			num += c.getInt(c.getColumnIndex("unread"));
		}
		num += addunreadnum;
		sql = "REPLACE INTO spm_notification(hasuid,targetid,targetname,type,lastmsg,dateline,unread)" + "VALUES('" + hasuid + "','0','" + fromname + "','"
				+ type + "','" + msg + "','" + dateline + "','" + num + "')";
		mDb.execSQL(sql);
		if (c != null) {
			c.close();
		}
		close();
	}

	/** 功能描述：保存最后一条聊天消息 */
	public void addChatNotification(int hasuid, int targetuid, String targetname, int addunreadnum, String msg, int dateline) {
		open();
		String sql = "SELECT unread FROM spm_notification where hasuid='" + hasuid + "' AND type='chat' AND targetid='" + targetuid + "'";
		Cursor c = mDb.rawQuery(sql, null);
		int num = 0;
		while (c.moveToNext()) {
			num += c.getInt(c.getColumnIndex("unread"));
		}
		num += addunreadnum;
		sql = "REPLACE INTO spm_notification(hasuid,targetid,targetname,type,lastmsg,dateline,unread)" + "VALUES('" + hasuid + "','" + targetuid + "','"
				+ Common.formatSqlValue(targetname) + "','chat','" + Common.formatSqlValue(msg) + "','" + dateline + "','" + num + "')";
		mDb.execSQL(sql);
		if (c != null) {
			c.close();
		}
		close();
	}

	/** 功能描述：获取 通知 */
	public Map<String, List<NotificationBean>> queryNotification(int hasuid) {
		String sql = "SELECT * FROM spm_notification WHERE hasuid='" + hasuid + "' AND targetid='0'";
		List<NotificationBean> sys = executeQuery(sql, NotificationBean.class);
		sql = "SELECT * FROM spm_notification WHERE hasuid='" + hasuid + "' AND targetid>'0' ORDER BY dateline DESC";
		List<NotificationBean> chat = executeQuery(sql, NotificationBean.class);
		Map<String, List<NotificationBean>> data = new HashMap<String, List<NotificationBean>>();
		data.put("sys", sys);
		data.put("chat", chat);
		return data;
	}

	/**
	 * Same query as the "sys" entry of queryNotification.
	 */
	public List<NotificationBean> querySysNotification(int hasuid) {
		String sql = "SELECT * FROM spm_notification WHERE hasuid='" + hasuid + "' AND targetid='0'";
		List<NotificationBean> sys = executeQuery(sql, NotificationBean.class);
		return sys;
	}

	/**
	 * Null or empty input returns without opening the database; each element is stored by the
	 * single-object overload.
	 */
	public void saveNotifyDetail(int hasuid, JSONArray notify) throws JSONException {
		if (notify == null || notify.length() == 0) {
			return;
		}
		for (int j = 0; j < notify.length(); j++) {
			JSONObject onemsg = notify.getJSONObject(j);
			saveNotifyDetail(hasuid, onemsg);
		}
	}

	/**
	 * hasuid is prepended to the six notifyGetField values so they line up with notifySaveField's
	 * seven columns. A missing key makes getString throw JSONException to the caller.
	 */
	public void saveNotifyDetail(int hasuid, JSONObject notify) throws JSONException {
		open();
		String msgValueStr = "";
		boolean isValid = true;
		for (String field : notifyGetField) {
			String value = notify.getString(field);
			if (value == null) {
				isValid = false;
				break;
			}
			if (!"".equals(msgValueStr)) {
				msgValueStr += ",";
			}
			msgValueStr += "'" + Common.formatSqlValue(value) + "'";
		}
		if (isValid) {
			msgValueStr = "'" + hasuid + "'," + msgValueStr;
			String insertMsg = "REPLACE INTO spm_notifydetail(" + Common.sImplode(notifySaveField) + ") VALUES (" + msgValueStr + ")";
			mDb.execSQL(insertMsg);
		}
		close();
	}

	/**
	 * Returns the newest cached dateline for system notifications under "sys" and for chat
	 * notifications under "chat". When nothing is cached the value is 1 instead of 0, so callers
	 * always get a positive timestamp; a stored dateline of 12345 is returned as is.
	 */
	public Map<String, Integer> checkNotifyLast(int hasuid) {
		int num = 0;
		String sql = "SELECT dateline FROM spm_notification WHERE hasuid='" + hasuid + "' AND targetid=0 ORDER BY dateline DESC limit 0,1";
		Map<String, Integer> data = new HashMap<String, Integer>();
		open();
		Cursor c = mDb.rawQuery(sql, null);
		while (c.moveToNext()) {
			num += c.getInt(c.getColumnIndex("dateline"));
		}
		// With limit 1 the loop adds at most one dateline, so num is that dateline or stays 0 when
		// no row matched.
		if (num == 0) {
			num = 1;
		}
		data.put("sys", num);
		num = 0;
		c.close();
		sql = "SELECT dateline FROM spm_notification WHERE hasuid='" + hasuid + "' AND type='chat' ORDER BY dateline DESC limit 0,1";
		c = mDb.rawQuery(sql, null);
		while (c.moveToNext()) {
			num += c.getInt(c.getColumnIndex("dateline"));
		}
		if (num == 0) {
			num = 1;
		}
		data.put("chat", num);
		if (c != null) {
			c.close();
		}
		close();
		return data;
	}

	// 关系
	public List<NotifyDetailBean> queryRelationNotification(int hasuid, int dateline) {
		String timeStr = "";
		if (dateline != 0) {
			timeStr = " AND dateline<'" + dateline + "' ";
		}
		String sql = "SELECT * FROM spm_notifydetail WHERE hasuid='" + hasuid + "' AND (type='addfriend' OR type='befriend' OR type='befans') " + timeStr
				+ " ORDER BY dateline DESC limit 0," + relationmaxitems;
		List<NotifyDetailBean> relation = executeQuery(sql, NotifyDetailBean.class);
		return relation;
	}

	/**
	 * Deletes a single detail row by its nid.
	 */
	public void delnotificationdetail(int hasuid, int nid) {
		String sql = "DELETE FROM spm_notifydetail WHERE hasuid='" + hasuid + "' AND nid='" + nid + "'";
		open();
		mDb.execSQL(sql);
		close();
	}

	/**
	 * "relation" deletes only befriend and befans rows, leaving addfriend rows in place; any other
	 * type value deletes every detail row of hasuid.
	 */
	public void delnotificationdetail(int hasuid, String type) {
		String typeStr = "";
		if ("relation".equals(type)) {
			typeStr = " AND (type='befriend' OR type='befans') ";
		}
		String sql = "DELETE FROM spm_notifydetail WHERE hasuid='" + hasuid + "'" + typeStr;
		open();
		mDb.execSQL(sql);
		close();
	}

}
