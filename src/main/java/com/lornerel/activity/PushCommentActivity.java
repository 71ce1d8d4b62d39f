/*
 * Collects a text or short voice comment for the item in the "fid" extra, optionally as a reply,
 * and hands it back to the caller through setResult. The screen switches among three layouts: text
 * entry (initInfo), a press-and-hold recorder (initRecording), and a finished clip with play and
 * delete (initRecordingEnd). RecordManager posts message 1 to timeHandler on each tick; the
 * handler counts timeCount and stops at MaxTime. Leaving by back or by a touch outside saves a
 * draft in VAR.pushCommentCache keyed by fid. initData restores that draft when the same fid
 * reopens, and send clears it.
 */
package com.lornerel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.util.Common;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.RecordManager;
import com.lornerel.util.VAR;

import java.io.File;
import java.util.Date;

public class PushCommentActivity extends BaseActivity{
	/**
	 * Static reference set in onCreate and used as the context for PlayerManager and Common.tip.
	 */
	public static PushCommentActivity instance = null; 
	RelativeLayout rl_recording;
	ImageView iv_volume_show;
	Button btn_comment_is_recording,btn_comment_is_info,btn_comment_send
	,btn_comment_recording,btn_comment_recording_play,btn_comment_recording_delete;
	EditText et_comment_info;
	TextView tv_recording_tip;
	Handler timeHandler;
	RecordManager rm;
	/**
	 * Request code for RecordActivity; onActivityResult matches it to read the returned clip.
	 */
	public static final int RECORDING = 1;
	LinearLayout ll_is_recording;
	
	int fid =0,reply_to=0;
	String reply_to_nickname="";
	
	String info="",aud="";
	int aud_len1=0;
	Boolean isaud=false;
	
	//监听对象
	private	MyTextWatcher textWatcher = new MyTextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
		{
			info = et_comment_info.getText().toString().trim();
			if (!(Common.empty(info))) {
					btn_comment_send.setVisibility(View.VISIBLE);
					ll_is_recording.setVisibility(View.GONE);
			} else {
					btn_comment_send.setVisibility(View.GONE);
					ll_is_recording.setVisibility(View.VISIBLE);
			}	
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
		}
	};
	/**
	 * Empty means no clip exists. A non-empty path makes the voice toggle jump straight to the
	 * playback layout.
	 */
	String savePath="";
	Boolean isRecord =false;
	/**
	 * Ticks counted while recording, also sent as aud_len.
	 */
	private int timeCount = 0;
	private int MaxTime = 60;
	/**
	 * With MaxTime 60, the remaining time appears once it drops below 30, that is from tick 31
	 * onward.
	 */
	private int showTime = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		setContentView(R.layout.activity_push_comment);
		
		initView();
		setLister();
		// Creates rm and the handler; this must happen before any touch, because startRecord calls
		// rm.
		listenerTime();
		initInfo();
		
		instance = this;
		
		// Runs last so a cached draft overrides the freshly set-up views.
		initData();
	}
	private void initView() {
		rl_recording=(RelativeLayout) findViewById(R.id.rl_recording);
		iv_volume_show=(ImageView)findViewById(R.id.iv_volume_show);
		btn_comment_is_recording=(Button)findViewById(R.id.btn_comment_is_recording);
		btn_comment_is_info=(Button)findViewById(R.id.btn_comment_is_info);
		et_comment_info=(EditText)findViewById(R.id.et_comment_info);
		btn_comment_send=(Button)findViewById(R.id.btn_comment_send);
		tv_recording_tip=(TextView)findViewById(R.id.tv_recording_tip);
		btn_comment_recording=(Button)findViewById(R.id.btn_comment_recording);
		btn_comment_recording_play=(Button)findViewById(R.id.btn_comment_recording_play);
		btn_comment_recording_delete=(Button)findViewById(R.id.btn_comment_recording_delete);
		ll_is_recording=(LinearLayout)findViewById(R.id.ll_is_recording);
		et_comment_info.addTextChangedListener(textWatcher);
		
		//停止播放
    	PlayerManager.getAudioPlayer(instance).playerPause();
    	et_comment_info.setFocusable(true);  
    	et_comment_info.setFocusableInTouchMode(true);  
    	et_comment_info.requestFocus();  
	}
	private void setLister() {
		btn_comment_is_recording.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// A clip recorded earlier is shown for playback instead of the empty recorder.
				if (savePath.length()>0) {
					initRecordingEnd();
				} else {
					initRecording();
				}
				
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(et_comment_info.getWindowToken(), 0);
		    	//停止播放
		    	PlayerManager.getAudioPlayer(instance).playerPause();
			}
		});
		btn_comment_is_info.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				initInfo();
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_comment_info, InputMethodManager.SHOW_FORCED);
			}
		});
		btn_comment_recording.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				
				// A cancelled touch ends like an up. A press within 100 ms of the last start or
				// stop, tracked in VAR.ExitTime, is ignored.
				if (event.getAction()==MotionEvent.ACTION_DOWN  && !isRecord) {
					if ((System.currentTimeMillis()-VAR.ExitTime)>100) {
						btn_comment_recording.setBackgroundResource(R.drawable.recording_pre);
						startRecord();
						
						VAR.ExitTime = System.currentTimeMillis();
						isRecord = true;
						rm.setIsRStatus(true);
					}
				}
				else if ((event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && isRecord) {
					VAR.ExitTime = System.currentTimeMillis();
					btn_comment_recording.setBackgroundResource(R.drawable.recording);
					rm.setIsRStatus(false);
					// A release before the first tick returns to the empty recorder and drops its
					// path. Any tick moves to the playback view.
					if (timeCount>0) initRecordingEnd();
					else {
						savePath = "";
						initRecording();
					}
					isRecord = false;
				}
				
				// Returning true for every event keeps the button receiving the whole gesture,
				// through up or cancel.
				return true;
			}
		});
		//删除语音
		btn_comment_recording_delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				//停止播放
				PlayerManager.getAudioPlayer(instance).playerPause();
				// Emptying savePath marks that there is no clip, so the voice toggle later opens
				// the empty recorder.
				savePath = "";	
				initRecording();
			}
		});
		//高级语音
		ll_is_recording.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// Cleared because onActivityResult sends the RecordActivity clip at once, making
				// this a voice-only comment.
				info="";
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(et_comment_info.getWindowToken(), 0);
		    	Bundle pBundle = new Bundle();
		    	pBundle.putInt("from", RecordActivity.FROM_COMMENT);
		    	openActivity(RecordActivity.class, pBundle, RECORDING);
		    	startAnimationLeftToRight();
			}
		});
		//发送
		btn_comment_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				info = et_comment_info.getText().toString().trim();
				if (!Common.empty(info)) {
					// A text send drops any clip path and length, so the result carries text only.
					savePath="";
					timeCount=0;
					send();
				}
				else {
					Common.tip(instance, "请输入评论内容");
				}
			}
		});
	}
	private void initData() 
	{
		fid = getIntent().getIntExtra("fid", 0);
		
		try {

			reply_to = getIntent().getIntExtra("reply_to", 0);  
			reply_to_nickname = getIntent().getStringExtra("reply_to_nickname");
			if (reply_to>0) {
				et_comment_info.setHint("回复"+reply_to_nickname+":");
			}
			// For example, typing "hi" on fid 12 and touching outside stores fid 12. Reopening fid
			// 12 restores "hi" and the clip, while fid 13 starts empty. Exceptions here are
			// swallowed.
			if (fid == VAR.pushCommentCache.getFid()) {
				savePath = VAR.pushCommentCache.getAud();
    			et_comment_info.setText(VAR.pushCommentCache.getInfo());
    			et_comment_info.setSelection(VAR.pushCommentCache.getInfo().length());
    			timeCount = VAR.pushCommentCache.getAud_len();
    		}
		} catch (Exception e) {
		}
	}
	private void send() {
		Intent intent = new Intent();
        intent.putExtra("fid",fid);
        intent.putExtra("reply_to",reply_to);
        intent.putExtra("reply_to_nickname",reply_to_nickname);
        intent.putExtra("info", info);
        intent.putExtra("aud", savePath);
        intent.putExtra("aud_len", timeCount);

		// setResult comes before finish so the caller receives the extras.
		setResult(RESULT_OK, intent);
		PlayerManager.getAudioPlayer(instance).playerPause();
		finish();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(et_comment_info.getWindowToken(), 0);
    	//缓存清空
    	VAR.pushCommentCache.setAud("");
		VAR.pushCommentCache.setFid(0);
		VAR.pushCommentCache.setInfo("");
		VAR.pushCommentCache.setAud_len(0);
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) 
		{
			switch (requestCode) {
			case RECORDING:
				// RecordActivity returns its path and length, which are sent immediately without
				// showing the playback layout.
				savePath = data.getStringExtra("savePath");
				timeCount =  data.getIntExtra("time", 0);
				
				send();
				
				break;
			default:
				break;
			}
		}
	}
	
	private void initInfo() {
		isaud=false;
		rl_recording.setVisibility(View.GONE);
		btn_comment_is_info.setVisibility(View.GONE);
		tv_recording_tip.setVisibility(View.GONE);
		btn_comment_recording.setVisibility(View.GONE);
		btn_comment_recording_play.setVisibility(View.GONE);
		btn_comment_recording_delete.setVisibility(View.GONE);
		et_comment_info.setVisibility(View.VISIBLE);
		btn_comment_is_recording.setVisibility(View.GONE);
		
	}
	private void initRecording() {
		isaud=false;
		rl_recording.setVisibility(View.VISIBLE);
		btn_comment_is_info.setVisibility(View.VISIBLE);
		tv_recording_tip.setVisibility(View.VISIBLE);
		btn_comment_recording.setVisibility(View.VISIBLE);
		btn_comment_recording_play.setVisibility(View.GONE);
		btn_comment_recording_delete.setVisibility(View.GONE);
		et_comment_info.setVisibility(View.GONE);
		btn_comment_is_recording.setVisibility(View.GONE);
		
		tv_recording_tip.setText("");
	}
	private void initRecordingEnd() {
		isaud=true;
		rl_recording.setVisibility(View.GONE);
		btn_comment_is_info.setVisibility(View.VISIBLE);
		tv_recording_tip.setVisibility(View.VISIBLE);
		btn_comment_recording.setVisibility(View.GONE);
		btn_comment_recording_play.setVisibility(View.VISIBLE);
		btn_comment_recording_delete.setVisibility(View.VISIBLE);
		et_comment_info.setVisibility(View.GONE);
		btn_comment_is_recording.setVisibility(View.GONE);
	}
	private void startRecord() {
		//停止播放
    	PlayerManager.getAudioPlayer(this).playerPause();
    	// Reset so ticks for the new recording count from zero.
    	timeCount = 0;
		// The file is named by the current time in whole seconds with an .amr extension, inside
		// the temp folder.
		savePath = MyApplication.FILE_PATH_TEMP+(new Date().getTime()/1000)+".amr";
		File file = new File(savePath);
		
		rm.setSavePath(file);
		rm.startRecord();
	}
	private void listenerTime() {
		timeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
				case 1:
					// For example, at timeCount 45 the remaining 15 is below 30, so the tip adds
					// "还能说15秒". At 60 the recorder stops and the playback layout is shown.
					timeCount++;
					if ((MaxTime-timeCount)<showTime) {
						tv_recording_tip.setText(Common.showAudLen(timeCount)+"\n(还能说"+(MaxTime-timeCount)+"秒)");
					}
					else tv_recording_tip.setText(Common.showAudLen(timeCount));
					
					//语音时间控制
					if (timeCount>=MaxTime) {
						rm.stopRecord();
						initRecordingEnd();
					}
					
					break;
				// Messages 2 and 3 hide and then show the keyboard; onWindowFocusChanged posts
				// them.
				case 2:
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(et_comment_info.getWindowToken(), 0);
					break;
				case 3:
					InputMethodManager imm1 = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm1.showSoftInput(et_comment_info, InputMethodManager.SHOW_FORCED);
					break;
				}
				super.handleMessage(msg);
			}
		};
		// rm drives the volume image, and listenerTime hands it timeHandler so that tick messages
		// arrive.
		rm = new RecordManager(iv_volume_show);
		rm.listenerTime(timeHandler);
	}
	
	/**
	 * Any touch the child views do not consume saves the draft and closes the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		info = et_comment_info.getText().toString().trim();
		VAR.pushCommentCache.setAud(savePath);
		VAR.pushCommentCache.setFid(fid);
		VAR.pushCommentCache.setInfo(info);
		VAR.pushCommentCache.setAud_len(timeCount);
		finish();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(et_comment_info.getWindowToken(), 0);
    	PlayerManager.getAudioPlayer(instance).playerPause();
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Saves the same draft fields as onTouchEvent so that initData can restore them for this
		// fid.
		super.onBackPressed();
		info = et_comment_info.getText().toString().trim();
		VAR.pushCommentCache.setAud(savePath);
		VAR.pushCommentCache.setFid(fid);
		VAR.pushCommentCache.setInfo(info);
		VAR.pushCommentCache.setAud_len(timeCount);
		PlayerManager.getAudioPlayer(instance).playerPause();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Hiding at 100 ms and showing at 200 ms leaves the keyboard shown for et_comment_info
			// after the window gains focus.
			timeHandler.sendEmptyMessageDelayed(2, 100);
			timeHandler.sendEmptyMessageDelayed(3, 200);
		}
	}
}
