/*
 * Wraps each server endpoint in a static method that fills a NameValuePair list, sends it through
 * a new NetRequest2 with syncRequest and returns the raw response string unchanged. Calls about
 * the signed-in user or their family read id and family from the shared MyDBUser in
 * userInfoManager, putting them into the URL path or, through Addfamily, into a "fid" parameter.
 * File uploads travel in the fourth syncRequest argument, kept apart from the form fields in the
 * third. Every method catches and discards any exception, so a null return is the only sign that
 * the request failed.
 */
package com.lornerel.web;

import android.util.Log;

import com.lornerel.db.MyDBUser;
import com.lornerel.photo.Bimp;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.network.NetRequest2;
import com.lornerel.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class nnSyncApi {
	/**
	 * Captured once when the class is initialised; id and family are read from this object at each
	 * call, so later changes to its fields are seen by every method.
	 */
	private static MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	/**
	 * Sent only by verifyPhone, as the "scode" parameter.
	 */
	private static String scode = "SCODE_PLACEHOLDER";
	/**
	 * Adds the current user id as a "uid" parameter and writes it to the log.
	 */
	private static void wrapauth(List<NameValuePair> lp){
		String uid = String.valueOf(userInfoManager.id);
		Log.i("uid————",uid);
		lp.add(new BasicNameValuePair("uid", uid));
	}
	/**
	 * Appends the id with no separator, so the URL must already end in "/"; for example
	 * "…v1/users/" with id 42 becomes "…v1/users/42".
	 */
	private static String wrapauth2(String url){
		String uid = String.valueOf(userInfoManager.id);
		return url+uid;
	}
	/**
	 * Adds the user's family as "fid"; String.valueOf turns the stored value into its decimal
	 * text.
	 */
	private static void Addfamily(List<NameValuePair> lp){
		lp.add(new BasicNameValuePair("fid", String.valueOf(userInfoManager.family)));
	}
	/**
	 * Sends a GET with an empty parameter list and no files.
	 */
	public static String checkVersion(){
		String result = null;	
		String url = Common.domains("download/query_version");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		NetRequest2 net = new NetRequest2();
		try {
			// Any exception leaves result at null, which is what the caller receives.
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Sends the credentials as form fields named "username" and "password".
	 */
	public static String login(String usrname ,String passwd){
		String result = null;	
		String url = Common.domains("v1/auth/login");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("username", usrname));
		lp.add(new BasicNameValuePair("password", passwd));
		NetRequest2 net = new NetRequest2();
		try {
			// Only login, signup1 and WeixupdataUserinfo call the five-argument syncRequest with
			// true; a call of the same kind should use the same overload.
			result = net.syncRequest(url, "POST", lp, null,true);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Parameters are added as phone, action, vcode, not in argument order, so callers must pass
	 * (phone, vcode, action).
	 */
	public static String checkVCode(String phone,String vcode,String action){
		String result = null;	
		String url = Common.domains("v1/auth/check_code");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("phone", phone));
		lp.add(new BasicNameValuePair("action", action));
		lp.add(new BasicNameValuePair("vcode", vcode));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Posts the phone number and the verification code with no user id; any link to the current
	 * user comes from NetRequest2, not from this method.
	 */
	public static String bind_phone(String phone,String vcode){
		String result = null;	
		String url = Common.domains("v1/auth/bind_phone");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("phone", phone));
		lp.add(new BasicNameValuePair("vcode", vcode));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The only call that sends the class-level scode, alongside the phone and the action name.
	 */
	public static String verifyPhone(String phone,String action){
		String result = null;	
		String url = Common.domains("v1/auth/verify_phone");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("phone", phone));
		lp.add(new BasicNameValuePair("action", action));
		lp.add(new BasicNameValuePair("scode", scode));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The phone number is sent under "username"; no verification code is sent, unlike signup1.
	 */
	public static String signup(String phone,String password1){
		String result = null;	
		String url = Common.domains("v1/auth/signup");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("username", phone));
		lp.add(new BasicNameValuePair("password1", password1));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Same fields as signup plus "vcode", and it uses the five-argument request with true, as
	 * login does.
	 */
	public static String signup1(String phone,String password,String vcode){
		String result = null;	
		String url = Common.domains("v1/auth/signup1");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("username", phone));
		lp.add(new BasicNameValuePair("password1", password));
		lp.add(new BasicNameValuePair("vcode", vcode));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null,true);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Here the phone goes under "phone", not "username" as in the signup calls.
	 */
	public static String resetPassword(String phone,String password1,String vcode){
		String result = null;	
		String url = Common.domains("v1/auth/reset_password");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("phone", phone));
		lp.add(new BasicNameValuePair("password1", password1));
		lp.add(new BasicNameValuePair("vcode", vcode));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Partial update: each text field is sent only when Common.empty reports it non-empty, so
	 * callers pass empty values for fields that should stay as they are.
	 */
	public static String updateUserinfo(String nickname,String innername,String phone,String email,
			String gender,String avatar,String birth2){
		String result = null;	
		String url = Common.domains("v1/users/");
		// Targets the current user's own record by appending its id to "v1/users/".
		url = wrapauth2(url);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		if (!Common.empty(nickname))
			lp.add(new BasicNameValuePair("nickname", nickname));
		if (!Common.empty(innername))
			lp.add(new BasicNameValuePair("innername", innername));
		if (!Common.empty(phone))
			lp.add(new BasicNameValuePair("phone", phone));
		if (!Common.empty(email))
			lp.add(new BasicNameValuePair("email", email));
		if (!Common.empty(gender))
			lp.add(new BasicNameValuePair("gender", gender));
		if (!Common.empty(birth2))
			lp.add(new BasicNameValuePair("birth", birth2));
		// The avatar goes in the separate file list, not with the form fields; when it is empty
		// the list stays empty but is still passed.
		List<NameValuePair> filelist = new ArrayList<NameValuePair>();
		if (!Common.empty(avatar))
			filelist.add(new BasicNameValuePair("avatar", avatar));
		NetRequest2 net = new NetRequest2();
		try {
			// With every field empty this still sends a PUT, with two empty lists.
			result = net.syncRequest(url, "PUT", lp, filelist);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The caller supplies the file list in picture; this method adds only the text fields and the
	 * family id.
	 */
	public static String posts(String info,List<NameValuePair> picture,int aud_len){
		String result = null;	
		String url = Common.domains("v1/posts");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		if (!Common.empty(info))
			lp.add(new BasicNameValuePair("info", info));
		// aud_len is an int, so this relies on the int overload of Common.empty deciding when a
		// length is worth sending.
		if (!Common.empty(aud_len))
			lp.add(new BasicNameValuePair("aud_len", String.valueOf(aud_len)));
		// pic_num counts the shared Bimp.tempSelectBitmap, not picture, so the caller must keep
		// that selection and the file list in step.
		if(Bimp.tempSelectBitmap.size() > 0){
			lp.add(new BasicNameValuePair("pic_num", Bimp.tempSelectBitmap.size()+""));
		}
		// Tags the post with the current family via "fid".
		Addfamily(lp);
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, picture);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * A last_item_time of 0 still sends the parameter, with an empty value; any other value is
	 * formatted by Common.sgmdate2.
	 */
	public static String getposts(int last_item_time){
		String result = null;	
		String url = Common.domains("v1/posts");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if(last_item_time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(last_item_time)));
		// The post list is scoped by the family id from the shared user.
		Addfamily(lp);
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Same paging rule as getposts, but it adds q=me and sends no family id.
	 */
	public static String getMyPosts(int last_item_time){
		String result = null;	
		String url = Common.domains("v1/posts");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("q", "me"));
		if(last_item_time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(last_item_time)));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The int is used as the post segment of the path: 17 gives "v1/posts/17".
	 */
	public static String getOnePosts(int fid){
		String result = null;	
		String url = Common.domains("v1/posts/"+fid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The family id appears twice, once in the path and again as the "fid" parameter that
	 * Addfamily adds.
	 */
	public static String addFamilyMember(String phone,String name){
		String result = null;	
		String url = Common.domains("v1/families/"+String.valueOf(userInfoManager.family)+"/users");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("phone", phone));
		lp.add(new BasicNameValuePair("name", name));
		Addfamily(lp);
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Passes null instead of an empty list, since this GET carries no parameters.
	 */
	public static String getFamilyMember(){
		String result = null;	
		String url = Common.domains("v1/families/"+String.valueOf(userInfoManager.family)+"/users");
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", null, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The member is chosen by uid in the path, under the current user's family.
	 */
	public static String getFamilyMemberInfo(int uid){
		String result = null;	
		String url = Common.domains("v1/families/"+String.valueOf(userInfoManager.family)+"/users/"+uid);
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", null, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Same partial-update rules as updateUserinfo, but aimed at a family member's record under the
	 * current family rather than at the user's own.
	 */
	public static String updateFamilyUserinfo(int uid,String nickname,String innername,String phone,String email,
			String gender,String avatar,String birth2){
		String result = null;	
		String url = Common.domains("v1/families/"+String.valueOf(userInfoManager.family)+"/users/"+uid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		if (!Common.empty(nickname))
			lp.add(new BasicNameValuePair("nickname", nickname));
		if (!Common.empty(innername))
			lp.add(new BasicNameValuePair("innername", innername));
		if (!Common.empty(phone))
			lp.add(new BasicNameValuePair("phone", phone));
		if (!Common.empty(email))
			lp.add(new BasicNameValuePair("email", email));
		if (!Common.empty(gender))
			lp.add(new BasicNameValuePair("gender", gender));
		if (!Common.empty(birth2))
			lp.add(new BasicNameValuePair("birth", birth2));
		// As in updateUserinfo, only a non-empty avatar is put in the file list.
		List<NameValuePair> filelist = new ArrayList<NameValuePair>();
		if (!Common.empty(avatar))
			filelist.add(new BasicNameValuePair("avatar", avatar));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "PUT", lp, filelist);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The content is sent even when empty; no check is made here.
	 */
	public static String feedbacks(String content){
		String result = null;	
		String url = Common.domains("v1/feedbacks");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("content", content));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The string is put into the path as given, with no encoding.
	 */
	public static String deleteFamilyNews(String fid){
		String result = null;	
		String url = Common.domains("v1/posts/"+fid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "DELETE", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Both ids are inserted into the path in order, post first and comment second: ("5","9") gives
	 * "v1/posts/5/comments/9".
	 */
	public static String deleteFamilyNewsComment(String fid,String cid){
		String result = null;	
		String url = Common.domains("v1/posts/"+fid+"/comments/"+cid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "DELETE", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Plain string concatenation turns the family value into text, the same way String.valueOf
	 * does elsewhere.
	 */
	public static String getFamilyNewsPostCount(){
		String result = null;	
		String url = Common.domains("v1/families/"+userInfoManager.family+"/new_messages_count");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The recipient is set one of two ways: a non-empty phone sends phone and name and ignores
	 * rid, while an empty phone sends rid and ignores name.
	 */
	public static String addRegard(int rid,String type,String info,String pic,String aud,int aud_len,String sent_time,String phone,String name,int reply_to){
		String result = null;	
		String url = Common.domains("v1/regards/send");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (!Common.empty(type))
			lp.add(new BasicNameValuePair("type", type));
		if (!Common.empty(info))
			lp.add(new BasicNameValuePair("info", info));
		if (!Common.empty(aud_len))
			lp.add(new BasicNameValuePair("aud_len", String.valueOf(aud_len)));		
		if (!Common.empty(sent_time))
			lp.add(new BasicNameValuePair("sent_time", String.valueOf(sent_time)));
		if(!Common.empty(phone)){
			lp.add(new BasicNameValuePair("phone",String.valueOf(phone)));
			lp.add(new BasicNameValuePair("name",String.valueOf(name)));
		}else{
			lp.add(new BasicNameValuePair("rid",String.valueOf(rid)));
		}
		// Picture and audio go in the file list, each only when non-empty; text fields stay in lp.
		List<NameValuePair> file = new ArrayList<NameValuePair>();
		if (!Common.empty(pic))
			file.add(new BasicNameValuePair("pic", pic));
		if (!Common.empty(aud))
			file.add(new BasicNameValuePair("aud", aud));
		// reply_to is sent only when positive, so 0 marks a regard that is not a reply.
		if (reply_to>0)
			lp.add(new BasicNameValuePair("reply_to", reply_to+""));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, file);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * limit_count and rtype are always sent, rtype even when null; "sender" is added only for a
	 * non-zero senderid.
	 */
	public static String getRegardList(int last_item_time,int limit_count,String rtype,int senderid){
		String result = null;	
		String url = Common.domains("v1/regards");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if(last_item_time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(last_item_time)));
		lp.add(new BasicNameValuePair("limit_count", String.valueOf(limit_count)));
		lp.add(new BasicNameValuePair("rtype", rtype));
		// With senderid 0 the filter is omitted; with 7 it sends sender=7.
		if(senderid!=0)
			lp.add(new BasicNameValuePair("sender", senderid+""));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Same paging and sender rules as the other overload, but it targets "v1/regards/received" and
	 * sends no limit_count or rtype.
	 */
	public static String getRegardList(int last_item_time,int senderid){
		String result = null;	
		String url = Common.domains("v1/regards/received");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if(last_item_time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(last_item_time)));
		if(senderid!=0)
			lp.add(new BasicNameValuePair("sender", senderid+""));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Only sent_time can be changed; when it is empty the PUT goes out with an empty parameter
	 * list.
	 */
	public static String eidtRegard(int rid,String sent_time){
		String result = null;	
		String url = Common.domains("v1/regards/"+rid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (!Common.empty(sent_time))
			lp.add(new BasicNameValuePair("sent_time", String.valueOf(sent_time)));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "PUT", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * A PUT with null for both lists; the regard is named only by the id in the path.
	 */
	public static String checkRegard(int id){
		String result = null;	
		String url = Common.domains("v1/regards/"+String.valueOf(id)+"/check");
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "PUT", null, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * tid is sent only when positive, so 0 or a negative value leaves it out; title, spec_date and
	 * notice_type are always sent, and desc only when non-empty.
	 */
	public static String PushRegardsTip(int tid,String title,String spec_date,String setting,String desc){
		String result = null;	
		String url = Common.domains("v1/regards/tips");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (tid>0)
			lp.add(new BasicNameValuePair("tid", tid+""));
		lp.add(new BasicNameValuePair("title", title));
		lp.add(new BasicNameValuePair("spec_date", spec_date));
		// The setting argument is sent under the field name "notice_type".
		lp.add(new BasicNameValuePair("notice_type", setting));
		if (!Common.empty(desc))
			lp.add(new BasicNameValuePair("desc", desc));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Paging as in the other list calls: 0 sends an empty last_item_time, any other value goes
	 * through Common.sgmdate2.
	 */
	public static String getRegardsTip(int last_item_time){
		String result = null;	
		String url = Common.domains("v1/regards/tips");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (last_item_time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(last_item_time)));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The tip id is placed into the path as given.
	 */
	public static String deleteTip(String tid){
		String result = null;	
		String url = Common.domains("v1/regards/tips/"+tid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "DELETE", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Marks a tip with a POST, while checkRegard uses a PUT for its check call.
	 */
	public static String tipCheck(String tid){
		String result = null;	
		String url = Common.domains("v1/regards/tips/"+tid+"/check");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Sends an empty POST and does not read the current user's family.
	 */
	public static String createFamily(){
		String result = null;	
		String url = Common.domains("v1/families");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Only type 0 adds q=Y; any other type sends the DELETE with no parameters.
	 */
	public static String deleteFamilyMenber(int uid,int type){
		String result = null;	
		String url = Common.domains("v1/families/"+userInfoManager.family+"/users/"+uid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (type==0)
			lp.add(new BasicNameValuePair("q", "Y"));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "DELETE", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Deletes the family whose id is stored on the shared user.
	 */
	public static String deleteFamily(){
		String result = null;	
		String url = Common.domains("v1/families/"+userInfoManager.family);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "DELETE", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Sends the current password as "password" and the new one as "password1".
	 */
	public static String changePassword(String password,String password1){
		String result = null;	
		String url = Common.domains("v1/auth/change_password");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		lp.add(new BasicNameValuePair("password", password));
		lp.add(new BasicNameValuePair("password1", password1));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Unlike posts and addRegard, info and aud_len are always sent, even when empty or 0; only
	 * reply_to and the audio file are conditional.
	 */
	public static String FNComment(int fid,String info,String aud,int aud_len,int reply_to){
		String result = null;	
		String url = Common.domains("v1/posts/"+fid+"/comments");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		lp.add(new BasicNameValuePair("info", info));
		// The audio length is sent as decimal text.
		lp.add(new BasicNameValuePair("aud_len", aud_len+""));
		if (reply_to>0)
			lp.add(new BasicNameValuePair("reply_to", reply_to+""));
		List<NameValuePair> file = new ArrayList<NameValuePair>();
		if (!Common.empty(aud))
			file.add(new BasicNameValuePair("aud", aud));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "POST", lp, file);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The regard id is inserted into the path unchanged.
	 */
	public static String deleteSendR(String rid){
		String result = null;	
		String url = Common.domains("v1/regards/"+rid);
		List<NameValuePair> lp= new ArrayList<NameValuePair>();	
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "DELETE", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Paging uses time like the other list calls, and t is always sent as decimal text.
	 */
	public static String getNewsInfo(int time,int t){
		String result = null;	
		String url = Common.domains("v1/posts/comments/rels");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(time)));
		lp.add(new BasicNameValuePair("t", t+""));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 拉取消息
	 * */
	public static String getNewssInfo(int time){
		// Paging follows the same rule: 0 sends an empty last_item_time.
		String result = null;	
		String url = Common.domains("v1/regards/pull_messages");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(time)));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Same request shape as getNewssInfo, against the "sys_messages" endpoint.
	 */
	public static String getSystemNewssInfo(int time){
		String result = null;	
		String url = Common.domains("v1/regards/sys_messages");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		if (time==0)
			lp.add(new BasicNameValuePair("last_item_time", ""));
		else
			lp.add(new BasicNameValuePair("last_item_time", Common.sgmdate2(time)));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 获取家庭成员信息
	 * */
	public static String getMembership(int uid,String phone){
		// Only the phone is sent, as a query parameter; the family comes from the shared user and
		// goes into the path.
		String result = null;	
		String url = Common.domains("v1/families/"+userInfoManager.family+"/get_membership");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		// Concatenating with "" turns the phone value into the string that is sent.
		lp.add(new BasicNameValuePair("phone", phone+""));
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 用code换取access_token
	 * 
	 * @return result json 
	 * */
	public static String WeixGetAccess_token(String code){
		String result = null;	
		// The code, the app id and the secret from WXEntryActivity are joined into the query
		// string with no encoding, so each must already be valid in a URL.
		String url = Common.WeixUrl + "sns/oauth2/access_token?appid="+WXEntryActivity.APP_id+"&secret="+WXEntryActivity.AppSecret+"&code="+code+"&grant_type=authorization_code";
		// The list stays empty because every parameter is already in the URL.
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 获取微信用户信息
	 * 
	 * @return result json 
	 * */
	public static String WeixGetUserinfo(String access_token,String openid){
		String result = null;	
		// Both values are appended to the query string as given, in the order access_token then
		// openid.
		String url = Common.WeixUrl + "sns/userinfo?access_token="+access_token+"&openid="+openid;
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		NetRequest2 net = new NetRequest2();
		try {
			result = net.syncRequest(url, "GET", lp, null);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 用微信授权信息登录
	 * 
	 * @return result json 
	 * */
	public static String WeixupdataUserinfo(String openid,String access_token,String open_name,
			String avatar_url,String refresh_token,String expires_in){
		String result = null;	
		// Sends the open-login data with source_site fixed to "weixin"; every field is added even
		// when null.
		String url = Common.domains("v1/auth/open_login");
		List<NameValuePair> lp= new ArrayList<NameValuePair>();
		lp.add(new BasicNameValuePair("source_site", "weixin"));
		lp.add(new BasicNameValuePair("openid", openid));
		lp.add(new BasicNameValuePair("access_token", access_token));
		lp.add(new BasicNameValuePair("open_name", open_name));
		lp.add(new BasicNameValuePair("avatar_url", avatar_url));
		lp.add(new BasicNameValuePair("refresh_token", refresh_token));
		// expires_in is passed on as the string the caller received.
		lp.add(new BasicNameValuePair("expires_in", expires_in));
		NetRequest2 net = new NetRequest2();
		try {
			// Uses the same five-argument request with true as login and signup1.
			result = net.syncRequest(url, "POST", lp, null,true);
		} catch (Exception e) {
		}
		return result;
	}
}
