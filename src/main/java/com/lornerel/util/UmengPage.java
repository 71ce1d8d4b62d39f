/*
 * Holds the string event identifiers the app reports when a user opens a screen or completes an
 * action, grouped under login, page, system and profile comments. The class is final and has only
 * public static final String fields, so each value is a compile-time constant copied into the code
 * that uses it, and the class keeps no state.
 */
package com.lornerel.util;

/***
 * 
 * 友盟交互统计事件
 *
 */
public final class UmengPage {
	
	// 登陆界面 页面事件
	public static final String SIGNUP_PRESS_OK = "signup_press_ok";
	/**
	 * Most values are the constant's own name in lower case, so LOGIN_PRESS_OK is
	 * "login_press_ok"; every lower-case constant's value matches its name exactly.
	 */
	public static final String LOGIN_PRESS_OK = "login_press_ok";	
	public static final String MAKE_CALL = "make_call";
	public static final String MAKE_AUD_PRESSON = "make_aud_presson";
	public static final String PLAY_AUD_PRESS = "play_aud_press";
	public static final String PAUSE_AUD_PRESS = "pause_aud_press";
	
	public static final String bind_phone_success = "bind_phone_success";
	public static final String wechat_login_success = "wechat_login_success";
	public static final String add_friend_by_phone = "add_friend_by_phone";
	
	
	public static final String quit_family = "quit_family";
	
	
	//页面事件
	public static final String POST_FACE = "post_face ";
	public static final String REGARD_FACE = "regard_face";
	public static final String W_LOGO = "w_logo";
	public static final String DOT3_POP = "dot3_pop";
	
	public static final String my_face = "my_face";//我的页面
	public static final String dondon_face = "dondon_face";//动动页面
	
	public static final String friends_face = "friends_face";
	public static final String system_msg_face = "system_msg_face";//系统消息页面
	public static final String mypost_face = "mypost_face";
	public static final String SENT_REGARS_FACE = "sent_regars_face";	
	
	public static final String ADD_REGARD_SUCCESS = "add_regard_success";
	public static final String ADD_POST_SUCCESS = "add_post_success";
	public static final String ADD_FRIEND_FROM_CONTACTS = "add_friend_from_contacts";
	
	//System
	public static final String SETUP = "setup";
	
	//Profile
	public static final String PROFILE_EDIT = "profile_edit";
	public static final String PROFILE_VIEW = "profile_view";
	
	/**
	 * post_face is a separate field from POST_FACE, and the two values are not equal strings.
	 */
	public static final String post_face = "post_face";//发动态
	
	public static final String click_add_friend = "click_add_friend";//时光机里的添加好友
	public static final String dondon_add_regard = "dondon_add_regard";//动动页点头像增加一个赞
	public static final String plus_add_regard = "plus_add_regard";//大拇指图标点一下加个赞
	public static final String profile_add_regard = "profile_add_regard";//他人主页
	public static final String reply_add_regard = "reply_add_regard";//点赞模块旁边的点赞图标
	public static final String pic_post_add = "pic_post_add";//图片动态数量
	public static final String text_post_add = "text_post_add";//文字动态
	public static final String aud_post_add = "aud_post_add";//语音动态数量	
	public static final String datetip_add_success = "datetip_add_success";//闹钟成功添加数量
	public static final String click_wechat_login = "click_wechat_login";//点击wechat登录
	
}
