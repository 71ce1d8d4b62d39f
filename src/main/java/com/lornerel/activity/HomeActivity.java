/*
 * Builds a three-tab home screen whose tabs host the news, greetings and profile activities, with
 * a badge on each tab label, a hold-to-record voice button and a floating add menu. proIndicators
 * builds each tab label and stores it in the indicators map. setSelected, setRedIcon and checkMsg
 * later look labels up there by tab label, so a label must be built before it gets a badge.
 * NotificationReceiver is registered in onCreate and unregistered in onDestroy; it reruns
 * checkMsg, which reads counters from MessageRecieveManager. Recording state (isRecord, timeCount,
 * savePath) is shared by the touch listener, timeHandler and the push buttons. The add menu's
 * buttons are moved by view animations, so taps on them are hit-tested against their animated
 * positions.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.photo.AlbumActivity;
import com.lornerel.service.MessageService;
import com.lornerel.util.Common;
import com.lornerel.util.MessageRecieveManager;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.RecordManager;
import com.lornerel.util.Sys;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;
import com.lornerel.util.Version;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class HomeActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * Set to this in onCreate; the add-menu touch handler passes it to MobclickAgent as the
	 * context.
	 */
	public static Activity activity;
	
	/**
	 * Keyed by tab label; each value is a tab's indicator layout, whose child 0 is the label
	 * TextView and whose child 1 is the badge once setRedIcon has added it.
	 */
	Map<String, LinearLayout> indicators = new HashMap<String, LinearLayout>();
	
	/**
	 * The labels also serve as tab ids and map keys, so checkMsg, setSelected and showAddView all
	 * compare against these constants.
	 */
	public static final String MY_TAB = "我的";
	public static final String NEWSS_TAB = "咚咚";
	public static final String NEWS_TAB = "动态";
	private SharedPreferences sp;
	
	/**
	 * Path of the latest recording, set in startRecord and handed to PushRegardsActivity by both
	 * push buttons.
	 */
	String savePath = "";
	/**
	 * True between an accepted finger-down and its finger-up or cancel on the record button.
	 */
	Boolean isRecord = false;
	private int timeCount = 0;			// 录音时长
	/**
	 * With 90 and 30, the remaining-time hint appears once 90 - timeCount < 30, i.e. from
	 * timeCount 61 ("还能说29秒"), and recording is stopped when timeCount reaches 90.
	 */
	private int MaxTime = 90;			// 录音时长最大时长
	private int showTime = 30;			// 还能说多少秒提示时间
	
	YesNoDialog2 tip;
	
	// Tab control 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		activity = this;
		
		MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();

		// Registers the user's id as the push alias with no tags; the callback only logs the
		// result.
		JPushInterface.setAliasAndTags(this, userInfoManager.id+"", null, new TagAliasCallback() {
			
			public void gotResult(int code, String alias, Set<String> tags) {
				Log.d("code", "[TagAliasCallback], code: " + code);
				Log.d("alias", "[TagAliasCallback], code: " + alias);
				Log.d("tags", "[TagAliasCallback], code: " + tags);
			}
		});
		
		tabHost = this.getTabHost(); 
		
		TabHost.TabSpec newsSpec = tabHost.newTabSpec(NEWS_TAB).setContent(new Intent(this, FamilyNewsActivity.class));
		TabHost.TabSpec newssSpec = tabHost.newTabSpec(NEWSS_TAB).setContent(new Intent(this, NewssActivity.class));
		TabHost.TabSpec mySpec = tabHost.newTabSpec(MY_TAB).setContent(new Intent(this, MyActivity.class));

		newsSpec.setIndicator(this.proIndicators(NEWS_TAB));
		newssSpec.setIndicator(this.proIndicators(NEWSS_TAB));
		mySpec.setIndicator(this.proIndicators(MY_TAB));

		tabHost.addTab(newsSpec);
		tabHost.addTab(newssSpec);
		tabHost.addTab(mySpec);
		
		// Switching to tab 1 and back makes the TabHost build the NewssActivity content as well
		// and leaves the news tab showing; the change listener is attached afterwards, so neither
		// switch reaches setSelected or showAddView.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				setSelected(tabId);
				showAddView(tabId);
			}

		});
		
		// Both view setups must run before any tab change, because the listener's showAddView
		// reads rl_mian_add and the add-menu views that MianAdd looks up.
		recording();
		
		MianAdd();
		
		registerMessageReceiver();
		// Shows the badges from the current counters at start-up; checkMsg has no branch for
		// MY_TAB, so that call changes nothing.
		checkMsg(NEWS_TAB);
		checkMsg(NEWSS_TAB);
		checkMsg(MY_TAB);
		
		Intent intent = new Intent(this, MessageService.class);
		startService(intent);
		
		upVersion();
		
		weixfirst();
	}

	
	/**
	 * Marks only the matching tab's label as selected and clears the rest; child 0 is the label
	 * because proIndicators inserts it at index 0.
	 */
	private void setSelected(String type) {
		for (String key : indicators.keySet()) {
			TextView textView = (TextView) indicators.get(key).getChildAt(0);
			textView.setSelected(key.equals(type));
		}
	}

	/**
	 * Picks the icon by label, where any label other than the news and greetings tabs gets the
	 * profile icon, and records the layout in indicators as a side effect. setRedIcon for a label
	 * that never went through here would get null from the map.
	 */
	private LinearLayout proIndicators(String tabName) {

		int res = 0;

		LinearLayout content = new LinearLayout(this);
		content.setGravity(Gravity.CENTER);
		content.setOrientation(LinearLayout.HORIZONTAL);

		if (NEWS_TAB.equals(tabName)) {
			res = R.drawable.tab_family_news;
		} else if (NEWSS_TAB.equals(tabName)) {
			res = R.drawable.tab_news;
		} else {
			res = R.drawable.tab_my;
		}

		TextView tab = new TextView(this);
		tab.setText(tabName);

		Drawable viewTop = getResources().getDrawable(res);
		int width = Sys.Dp2Px(HomeActivity.this, 32);
		// setCompoundDrawables uses these bounds rather than the drawable's own size, so the icon
		// is drawn as a 32dp square.
		viewTop.setBounds(0, 0, width, width);

		int textSize = Sys.Dp2Px(HomeActivity.this, 15);
		// The size is already converted to pixels, so it is set in COMPLEX_UNIT_PX rather than
		// being scaled a second time as sp.
		tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tab.setCompoundDrawables(null, viewTop, null, null);

		// Loads the label's colour selector from XML; if parsing fails the exception is swallowed
		// and the label keeps its default colour.
		try {
			XmlPullParser xrp = getResources().getXml(R.drawable.tab_txt);
			ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
			tab.setTextColor(csl);
		} catch (Exception e) {
		}

		tab.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(tab, 0, lp);

		indicators.put(tabName, content);

		return content;
	}

	/**
	 * Adds the badge lazily as child 1 on the first call and only changes its text afterwards. p
	 * == 1 sizes it 20dp for a number, any other p 10dp for a plain dot. Hiding uses INVISIBLE, so
	 * the badge keeps its space and the label does not shift; e.g. checkMsg with 5 updates shows
	 * "5" in a 20dp badge.
	 */
	public void setRedIcon(String type, String content, boolean show, int p) {
		LinearLayout parent = indicators.get(type);
		TextView curRed = (TextView) parent.getChildAt(1);
		if (curRed == null) {
			curRed = new TextView(this);
			curRed.setTextColor(getResources().getColor(R.color.white));
			curRed.setGravity(Gravity.CENTER);
			curRed.setBackgroundResource(R.drawable.msg_p);
			curRed.setText(content + "");
			curRed.setTextSize(12);

			// This 15dp size is only the initial one; the code below always overwrites it with
			// 20dp or 10dp.
			int h = Sys.Dp2Px(HomeActivity.this, 15);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(h, h);
			lp.gravity = Gravity.TOP;
			// These margins are raw pixels, not dp, and the negative left margin pulls the badge
			// over the label's edge.
			lp.topMargin = 10;
			lp.leftMargin = -6;
			parent.addView(curRed, 1, lp);
		} else {
			curRed.setText(content);
		}

		int h;
		if (p == 1) {
			h = Sys.Dp2Px(HomeActivity.this, 20);
		} else {
			h = Sys.Dp2Px(HomeActivity.this, 10);
		}

		// The params are the LinearLayout.LayoutParams given in addView; they must be reapplied
		// with setLayoutParams for the new size to take effect.
		ViewGroup.LayoutParams params = curRed.getLayoutParams();
		params.height = h;
		params.width = h;
		curRed.setLayoutParams(params);
		if (show) {
			curRed.setVisibility(View.VISIBLE);
		} else {
			curRed.setVisibility(View.INVISIBLE);
		}
	}

	
	// 判断消息类型
	public void checkMsg(String type) {
		if (NEWS_TAB.equals(type)) {
			
			int familyNewsNum = MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM;	// 动态消息
			int NewsNum = MessageRecieveManager.NEWS_UPDATE__NUM;	// 动态更新消息
			
			// An update count takes precedence over the family-news count and is shown as a
			// number, clamped so that e.g. 150 displays as "99"; family news alone shows only an
			// empty dot.
			if (NewsNum > 0) {		// 家人动态更新消息
				if (NewsNum > 99) {
					NewsNum = 99;
				}
				this.setRedIcon(type, NewsNum + "", true, 1);	// 动态更新消息數量
			} else if (familyNewsNum > 0) {		// 家人动态消息
				this.setRedIcon(type, "", true, 2);		// 家人动态，红色点
			} else {
				this.setRedIcon(type, "", false, 2);	// 隐藏红点
			}
			
		} 
		else if (NEWSS_TAB.equals(type)) {
			
			// The greetings badge shows the total count, clamped at 99, and is hidden when the
			// count is zero or below.
			int total_count = MessageRecieveManager.total_count;	// 咚咚总消息数量
			
			if (total_count > 0) {
				if (total_count > 99) {
					total_count = 99;
				}
				this.setRedIcon(type, total_count + "", true, 1);
			} else {
				this.setRedIcon(type, "", false, 2);	// 隐藏红点
			}
		}
	}
	
	/**
	 * Every action is tested on its own, so each received broadcast refreshes only the tab it
	 * belongs to: the two update actions refresh the news badge, and the greeting and total-count
	 * actions refresh the greetings badge.
	 */
	public class NotificationReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION".equals(action) ){
				checkMsg(NEWS_TAB);
			}
			
			if ("com.lornerel.android.GREETING_NEWS_UPDATE_ACTION".equals(action) ){
				checkMsg(NEWSS_TAB);
			}
			if ("com.lornerel.android.NEWS_UPDATE_ACTION".equals(action) ){
				checkMsg(NEWS_TAB);
			}
			if ("com.lornerel.android.FAMILY_NEWS_ADD_ACTION".equals(action) ){
			}
			if ("com.lornerel.android.GREETING_ADD_ACTION".equals(action) ){
			}
			if ("com.lornerel.android.NEWSS_TOTAL_COUNT_ACTION".equals(action) ){
				checkMsg(NEWSS_TAB);
			}
		}
	}
	
	
	/**
	 * Kept so that onDestroy can unregister the same instance that registerMessageReceiver
	 * registered.
	 */
	private NotificationReceiver notificationReceiver;
	
	public void registerMessageReceiver() {
		notificationReceiver = new NotificationReceiver();
		IntentFilter filter = new IntentFilter();
		// The priority only orders this receiver among others for ordered broadcasts.
		filter.setPriority(200);
		filter.addAction("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
		filter.addAction("com.lornerel.android.GREETING_NEWS_UPDATE_ACTION");
		filter.addAction("com.lornerel.android.FAMILY_NEWS_ADD_ACTION");
		filter.addAction("com.lornerel.android.GREETING_ADD_ACTION");
		filter.addAction("com.lornerel.android.NEWS_UPDATE_ACTION");
		filter.addAction("com.lornerel.android.NEWSS_TOTAL_COUNT_ACTION");
		registerReceiver(notificationReceiver, filter);
	}
	
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate; skipping it would leave the
		// receiver registered after the activity is destroyed.
		this.unregisterReceiver(notificationReceiver);
		super.onDestroy();
	}


// ------------ recording ----------
	
	public static Button btn_recording,btn_delete;
	public static RelativeLayout rl_recording ;
	TextView tv_recording_title,tv_record_tip;
	ImageView iv_volume_show,iv_recording_left_tip,iv_recording_right_tip;
	Button btn_push__fam_news,btn_push_regards;
	
	RecordManager rm;		// 录音控制类
	
	// 录音
	private void recording() {
		btn_recording = (Button) findViewById(R.id.btn_recording);
		btn_recording.setVisibility(View.GONE);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setVisibility(View.GONE);
		rl_recording = (RelativeLayout) findViewById(R.id.rl_recording);
		rl_recording.setVisibility(View.GONE);
		tv_recording_title = (TextView) findViewById(R.id.tv_recording_title);
		iv_volume_show = (ImageView) findViewById(R.id.iv_volume_show);
		iv_recording_left_tip = (ImageView) findViewById(R.id.iv_recording_left_tip);
		iv_recording_right_tip = (ImageView) findViewById(R.id.iv_recording_right_tip);
		btn_push__fam_news = (Button) findViewById(R.id.btn_push__fam_news);
		btn_push_regards = (Button) findViewById(R.id.btn_push_regards);
		tv_record_tip = (TextView) findViewById(R.id.tv_record_tip);

		// The handler is created once and handed to RecordManager; it acts only on messages with
		// what == 1.
		if (timeHandler == null) {
			listenerTime();
		}
		rm = new RecordManager(iv_volume_show);
		rm.listenerTime(timeHandler);
		
		
		btn_recording.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// isRecord lets only a down start a recording and only the matching up (or a
				// cancelled touch) finish it, so repeated downs are ignored while recording.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !isRecord) {
					// A down within 100 ms of the last start or stop (VAR.ExitTime) is ignored, so
					// quick repeated presses don't start a new recording.
					if (System.currentTimeMillis() - VAR.ExitTime > 100) {
						btn_recording.setBackgroundResource(R.drawable.recording_pre);
						
						startRecord();
						
						VAR.ExitTime = System.currentTimeMillis();
						isRecord = true;
						rm.setIsRStatus(true);
					}
				} 
				else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isRecord) {
					VAR.ExitTime = System.currentTimeMillis();
					
					btn_recording.setBackgroundResource(R.drawable.recording);
					rm.setIsRStatus(false);
										
					// A timeCount of 0 means no tick arrived during the press: the panel is
					// hidden, the push buttons stay gone and nothing is offered for sending.
					if (timeCount > 0) {
						MobclickAgent.onEvent(HomeActivity.this, "make_aud_presson");

						endRecord();
						
					} else {
						rl_recording.setVisibility(View.GONE);
					}

					isRecord = false;
					tv_recording_title.setText("录音");
				}

				// Consuming every event keeps the button receiving the rest of the gesture, so its
				// up or cancel reaches this listener.
				return true;
			}
		});

		
		// Both push buttons send the same path and length and differ only in sendType: 0 posts to
		// news, 1 sends a greeting.
		btn_push__fam_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Bundle pBundle = new Bundle();
				pBundle.putString("audPath", savePath);		// 语音文件路径
				pBundle.putInt("aud_len", timeCount);	// 语音文件长度
				
				pBundle.putInt("sendType", 0);		// 发布动态

				Intent intent = new Intent(HomeActivity.this, PushRegardsActivity.class);
				intent.putExtras(pBundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		btn_push_regards.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putString("audPath", savePath);
				pBundle.putInt("aud_len", timeCount);
				pBundle.putInt("sendType", 1);		// 发送咚咚
				Intent intent = new Intent(HomeActivity.this, PushRegardsActivity.class);
				intent.putExtras(pBundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		// An empty click listener makes the panel clickable, so taps on it are consumed instead of
		// reaching views beneath.
		rl_recording.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Only restores the record button and hides the panel; the file at savePath is not touched
		// here.
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl_recording.setVisibility(View.GONE);
				btn_recording.setVisibility(View.VISIBLE);
				btn_delete.setVisibility(View.GONE);
			}
		});
	}
	
	//开始录音
	private void startRecord() {
		// Pauses any PlayerManager playback before the recorder starts.
		PlayerManager.getAudioPlayer(this).playerPause();
		
		RecordView();
		timeCount = 0;
		tv_record_tip.setText("按住录音");
		tv_recording_title.setText("正在录音...");
		
		// 设置时间戳
		savePath = MyApplication.FILE_PATH_TEMP + new Date().getTime() / 1000 + ".amr";	
		File file = new File(savePath);
		
		// The target file must be set before rm.startRecord() is called.
		rm.setSavePath(file);
		
		rm.startRecord();
		
	}
	
	//录音界面
	private void RecordView(){
		btn_delete.setVisibility(View.GONE);
		rl_recording.setVisibility(View.VISIBLE);
		iv_volume_show.setVisibility(View.VISIBLE);
		iv_recording_left_tip.setVisibility(View.VISIBLE);
		iv_recording_right_tip.setVisibility(View.VISIBLE);
		tv_record_tip.setVisibility(View.VISIBLE);
		tv_record_tip.setText("0秒");
		btn_push__fam_news.setVisibility(View.GONE);
		btn_push_regards.setVisibility(View.GONE);
	}
	
	//录音结束界面
	private void endRecord(){
		// Runs from finger-up and from timeHandler when MaxTime is reached. In the second case
		// isRecord stays true until the finger lifts, and the up branch then runs this again,
		// reapplying the same state.
		btn_recording.setVisibility(View.GONE);
		btn_delete.setVisibility(View.VISIBLE);
		rl_recording.setVisibility(View.VISIBLE);
		iv_volume_show.setVisibility(View.GONE);
		iv_recording_left_tip.setVisibility(View.GONE);
		iv_recording_right_tip.setVisibility(View.GONE);
		tv_record_tip.setVisibility(View.GONE);
		tv_record_tip.setText("0秒");
		btn_push__fam_news.setVisibility(View.VISIBLE);
		
		// Slides the two push buttons in over 500 ms from 200 px left and 200 px right of their
		// places.
		Animation animation = new TranslateAnimation(-200f, 0f, 0f, 0f);
        animation.setDuration(500);
        btn_push__fam_news.setAnimation(animation);

        btn_push_regards.setVisibility(View.VISIBLE);
        Animation animation2 = new TranslateAnimation(200f, 0f, 0f, 0f);
        animation2.setDuration(500);
        btn_push_regards .setAnimation(animation2);
	}
	
	Handler timeHandler;
	// 监听时间
	private void listenerTime() {
		// Created on the UI thread in onCreate, so handleMessage runs there and may update the
		// views directly.
		timeHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					timeCount += 1;
					// Example: at timeCount 75 the tip shows the length plus "(还能说15秒)"; at 40 it
					// shows only the length.
					if (MaxTime - timeCount < showTime) {
						tv_record_tip.setText(Common.showAudLen(timeCount) + "\n(还能说" + (MaxTime - timeCount) + "秒)");
					} else {
						tv_record_tip.setText(Common.showAudLen(timeCount));
					}
					
					if (timeCount >= MaxTime) {

						// Stops the recorder at the limit even while the finger is still down.
						rm.stopRecord();
						endRecord();
					}

					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
// ------------ recording end ----------
	ImageView iv_main_add_pic,iv_main_add_text,iv_main_add_record,iv_mian_add,iv_main_add_bg;
	RelativeLayout rl_mian_add;
	//屏幕上添加
	private void MianAdd() {
		iv_main_add_bg = (ImageView) findViewById(R.id.iv_main_add_bg);
		rl_mian_add = (RelativeLayout) findViewById(R.id.rl_mian_add);
		iv_main_add_pic = (ImageView) findViewById(R.id.iv_main_add_pic);
		iv_main_add_text = (ImageView) findViewById(R.id.iv_main_add_text);
		iv_main_add_record = (ImageView) findViewById(R.id.iv_main_add_record);
		iv_mian_add = (ImageView) findViewById(R.id.iv_mian_add);
		
		iv_mian_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picture button's visibility stands for the whole menu being open.
				if (iv_main_add_pic.getVisibility() == View.VISIBLE) {
					hideAddView();
				} else {
					iv_main_add_pic.setVisibility(View.VISIBLE);
					iv_main_add_text.setVisibility(View.VISIBLE);
					iv_main_add_record.setVisibility(View.VISIBLE);
					iv_main_add_bg.setVisibility(View.VISIBLE);
					// w is the plus button's width: picture slides 2w left, text 2w up and record
					// 1.5w diagonally. fillAfter keeps them drawn there, but view animations don't
					// move hit areas, so taps at the shown spots are resolved by iv_main_add_bg
					// via containPoint.
					int w = iv_mian_add.getWidth();
					
					Animation animationpic = new TranslateAnimation(0, w * -2, 0, 0);
			        animationpic.setDuration(300);
			        animationpic.setFillAfter(true);
			        iv_main_add_pic.setAnimation(animationpic);
			        
			        Animation animationtext = new TranslateAnimation(0, 0, 0, w * -2);
			        animationtext.setDuration(300);
			        animationtext.setFillAfter(true);
			        iv_main_add_text.setAnimation(animationtext);
			        
			        int rw = (int)(w * 1.5);
			        Animation animationrecord = new TranslateAnimation(0, -rw, 0, -rw);
			        animationrecord.setDuration(300);
			        animationrecord.setFillAfter(true);
			        iv_main_add_record.setAnimation(animationrecord);
			        
			        // Rotates the plus by 135° about its centre and keeps it there while the menu
			        // is open.
			        RotateAnimation animation = new RotateAnimation(0, 135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        animation.setDuration(300);
			        animation.setFillAfter(true);
			        iv_mian_add.startAnimation(animation);
				}
			}
		});
		// These click listeners react only at the buttons' layout positions, not where the
		// animation draws them.
		iv_main_add_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAddView();
				
				startActivity(new Intent( HomeActivity.this, PushRegardsActivity.class).putExtra("from", PushRegardsActivity.FROM_MIAN_PIC));
			}
		});
		iv_main_add_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAddView();
				
				startActivity(new Intent( HomeActivity.this, PushRegardsActivity.class).putExtra("from", PushRegardsActivity.FROM_MIAN_TEXT));
			}
		});
		iv_main_add_record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAddView();
				
				startActivity(new Intent( HomeActivity.this, PushRegardsActivity.class).putExtra("from", PushRegardsActivity.FROM_MIAN_RECORD));
			}
		});
		
		// On a down, the picture, text and record buttons are tested in that order and any other
		// point closes the menu. Picture opens AlbumActivity with from=1 and record opens
		// RecordActivity, unlike the plain click listeners above.
		iv_main_add_bg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					float x = event.getX();
					float y = event.getY();
					if(containPoint(iv_main_add_pic, x, y)){
						hideAddViewQuickly();
						
						startActivity(new Intent( HomeActivity.this, AlbumActivity.class).putExtra("from", 1));
						
						MobclickAgent.onEvent(activity, "pic_post_add");		// 图片发布，后台统计
					}else if(containPoint(iv_main_add_text, x,y)){
						hideAddViewQuickly();
						
						startActivity(new Intent( HomeActivity.this, PushRegardsActivity.class).putExtra("from", PushRegardsActivity.FROM_MIAN_TEXT));
						
						MobclickAgent.onEvent(activity, "text_post_add");		// 文字发布，后台统计
					}else if(containPoint(iv_main_add_record, x,y)){
						hideAddViewQuickly();
						
						startActivity(new Intent( HomeActivity.this, RecordActivity.class).putExtra("from", PushRegardsActivity.FROM_MIAN_RECORD));
						
						MobclickAgent.onEvent(activity, "aud_post_add");		// 语音发布，后台统计
						
					} else {
						hideAddViewQuickly();
					}
				}

				// Consumes every event, so touches don't fall through to the tabs while the menu
				// is open.
				return true;
			}
		});
	}
	
	/**
	 * 判断点击的范围是否有效
	 * 
	 * 获得点击时X轴和Y轴的坐标
	 * 
	 * 得到ImageView按键中Matrix矩阵
	 * 
	 * 范围是控件推动的范围
	 */
	private boolean containPoint(View view, float x, float y) {
		// Reads the view's current animation transform at its drawing time, inverts it and maps
		// the touch back into the view's unmoved frame before testing the hit rect. Example: left
		// 500, translation -200, touch x 310: 310-500 = -190, inverse gives 10, plus 500 is 510,
		// inside. The view must have an animation set, or getAnimation returns null; x and y come
		// from iv_main_add_bg and are compared with positions in the button's parent, so both must
		// share an origin.
		Transformation transformation = new Transformation(); // 创建一个Transformation对象
		Animation animation = view.getAnimation(); // 得到ImageView中的动画对象
		animation.getTransformation(view.getDrawingTime(),transformation); 
		/**得到指定的帧的变形对象，getDrawingTime()得到开始画这个时间的系统时间；
		　　　getTransformation(long,Transformation)得到一个Matrix对象*/
		Matrix matrix = transformation.getMatrix(); // 得到Matrix矩阵
		int dx = view.getLeft(); // 得到对象左边距的x轴的坐标，面向父容器
		int dy = view.getTop(); // 得到对象上边距的y轴的坐标，面向父容器
		// 减去该view在父容器中的位置，以得到相对该view的坐标
		float transformedX = x - dx;
		float transformedY = y - dy;
		Matrix inverseMatrix = new Matrix();
		// 实现该控件中，矩阵的逆
		if (matrix.invert(inverseMatrix)) {
			float[] srcPoints = { transformedX, transformedY };
			// 声明一个指定的含有两个元素的srcPoints
			float[] dstPoints = new float[2]; // 声明一个含有两个元素的dstPoints
			inverseMatrix.mapPoints(dstPoints, srcPoints); // 实现坐标的转换，从srcPoints到dstPoints
			transformedX = dstPoints[0] + dx;
			transformedY = dstPoints[1] + dy;
		}
		Rect rect = new Rect();
		view.getHitRect(rect);
		// 实现获取实际控件的位置及大小，根据显示位置左上剥起，有效的点击范围是控件推动的范围
		return rect.contains((int) transformedX, (int) transformedY);
	}
	
	//tab显示位置
	private void showAddView(String tabId) {
		// The add menu exists only on the news tab; its background is shown there only while the
		// menu is open.
		if (NEWS_TAB.equals(tabId)) {
			rl_mian_add.setVisibility(View.VISIBLE);
			if(iv_main_add_pic.getVisibility() == View.VISIBLE){
				iv_main_add_bg.setVisibility(View.VISIBLE);
			}else{
				iv_main_add_bg.setVisibility(View.GONE);
			}
		} else {
			rl_mian_add.setVisibility(View.GONE);
			iv_main_add_bg.setVisibility(View.GONE);
		}
	}
	
	// 隐藏添加view
	private void hideAddView() {
		// Runs the opening animations in reverse: fillAfter false lets the buttons return to their
		// layout spots, while the plus keeps its 0° end state.
		iv_main_add_pic.setVisibility(View.GONE);
		iv_main_add_text.setVisibility(View.GONE);
		iv_main_add_record.setVisibility(View.GONE);
		iv_main_add_bg.setVisibility(View.GONE);
		int w = iv_mian_add.getWidth();
		
		Animation animationpic = new TranslateAnimation(w * -2, 0, 0, 0);
        animationpic.setDuration(300);
        animationpic.setFillAfter(false);
        iv_main_add_pic.setAnimation(animationpic);
        
        Animation animationtext = new TranslateAnimation(0, 0, w * -2,0);
        animationtext.setDuration(300);
        animationtext.setFillAfter(false);
        iv_main_add_text.setAnimation(animationtext);

        // Returns the record button from 1.4w, although it slid out 1.5w.
        int rw = (int)(w * 1.4);
        Animation animationrecord = new TranslateAnimation(-rw, 0, -rw, 0);
        animationrecord.setDuration(300);
        animationrecord.setFillAfter(false);
        iv_main_add_record.setAnimation(animationrecord);

        RotateAnimation animation = new RotateAnimation(135, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        iv_mian_add.startAnimation(animation);
	}
	
	/**
	 * Same as hideAddView but over 10 ms, so the menu closes almost at once before the next activity
	 * opens.
	 */
	private void hideAddViewQuickly() {
		iv_main_add_pic.setVisibility(View.GONE);
		iv_main_add_text.setVisibility(View.GONE);
		iv_main_add_record.setVisibility(View.GONE);
		iv_main_add_bg.setVisibility(View.GONE);
		int w = iv_mian_add.getWidth();
		
		Animation animationpic = new TranslateAnimation(w * -2, 0, 0, 0);
        animationpic.setDuration(10);
        animationpic.setFillAfter(false);
        iv_main_add_pic.setAnimation(animationpic);
        
        Animation animationtext = new TranslateAnimation(0, 0, w * -2,0);
        animationtext.setDuration(10);
        animationtext.setFillAfter(false);
        iv_main_add_text.setAnimation(animationtext);

        int rw = (int)(w * 1.4);
        Animation animationrecord = new TranslateAnimation(-rw, 0, -rw, 0);
        animationrecord.setDuration(10);
        animationrecord.setFillAfter(false);
        iv_main_add_record.setAnimation(animationrecord);

        RotateAnimation animation = new RotateAnimation(135, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(10);
        animation.setFillAfter(true);
        iv_mian_add.startAnimation(animation);
	}
	
	// 更新版本
	private void upVersion() {
		// Both result callbacks are empty, so this screen adds no handling of the version check's
		// outcome.
		new Version(this, true, false) {

			@Override
			public void showVersionState(int versionState) {
			}

			@Override
			public void showLatestVersion(String latestVersion, String desc, String downloadurl, String datetime) {
			}
		}.init(null).execute();
	}
	
	private void weixfirst() {
		// 弹出提示绑定手机号的dialog
		SharedPreferences userinfo = HomeActivity.this.getSharedPreferences("userinfo", MODE_PRIVATE);
		boolean weixfist = userinfo.getBoolean("weixfirst", false);
		if(weixfist && UserInfoManager.getUserInfoInstance().login_count <= 1){
			initDialog();
		}
	}
	
	// 提示绑定手机号的dialog
	private void initDialog() {
		// Kept in a field so that both listeners can dismiss the same dialog.
		tip = new YesNoDialog2(HomeActivity.this, "为了账号安全考虑, 我们建议您绑定手机号. 绑定后, 您可以用手机号直接登录, 或者找回密码.");
		tip.setcancelButtonText("以后再说");
		tip.setConfimButtonText("开始绑定");
		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
			public void onClick() {
				// Confirming opens the phone-binding screen and then closes the dialog; cancelling
				// only closes it.
				startActivity(new Intent(HomeActivity.this, BindingPhoneActivity.class));
				tip.dismiss();
			}
		});
		tip.show();
	}
}
