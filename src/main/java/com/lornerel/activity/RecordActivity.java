/*
 * Records a voice clip while the user holds the record button, showing elapsed seconds and a
 * volume image, and lets an upward slide cancel it. A touch-down queues handler message 2, which
 * posts startRecordThread to start rm. A release or cancel queues message 4, which runs endRecord
 * and, 100 ms later, endRecordThread to stop rm. timeHandler is the shared hub: tick messages
 * (what 1) advance timeCount, and message 3 enables slide tracking. endRecord compares the last
 * finger y with time_tipy, taken from the time text's screen position, to choose between cancel,
 * too short, or keeping the clip.
 */
package com.lornerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.util.Common;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.RecordManager;
import com.lornerel.util.VAR;

import java.io.File;
import java.util.Date;

/** 录音页面 **/
public class RecordActivity extends BaseActivity {
	private ImageView iv_top_left; // 顶部左边按钮
	private LinearLayout iv_top_left2;
	private TextView top_title; // 顶部标题
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	private ImageView iv_volume_show; // 录音时间音量图
	TextView tv_aud_len; // 试听时间
	RelativeLayout btn_play; // 播放试听按钮
	ImageView iv_status_play; // 播放试听按钮的图
	TextView tv_afresh_record; // 重新录音按钮
	private TextView tv_record_time_remaintip; // 录音剩余时间提示文字
	private TextView tv_record_time_tip; // 录音时间调时间提示文字
	TextView tv_record_tip_3; // 录音中的提示文字3(录音中文字)
	TextView tv_record_tip_2; // 录音中的提示文字2(手指移动提示)
	ImageView iv_record; // 录音按钮
	String savePath = ""; // 保存路径
	int from_type = 0; // 从哪里跳转过来 1.回复评论
	public static final int FROM_COMMENT = 1;
	RecordManager rm;
	Boolean isRecord = false;
	Handler timeHandler;
	/**
	 * Screen y of the top of tv_record_time_tip, set in onWindowFocusChanged; a finger above it
	 * (smaller y) means cancel.
	 */
	float time_tipy = 0; // time_tip - y
	/**
	 * Raw screen y of the last DOWN or tracked MOVE; endRecord reads it, so a release at or below
	 * time_tipy keeps the clip.
	 */
	float touchY = 0; // 手指位置
	/**
	 * Seconds recorded, one per tick message; it is sent back as "time" and must be above 0 for a
	 * clip to be kept.
	 */
	private int timeCount = 0;
	private int MaxTime = 90; // 录音上限 /s
	private int showTime = 60; // 剩余时间出现提示 /s
	File file; // 录音保存路径
	/**
	 * Cleared when startRecordThread runs and set again by message 3 after 500 ms or by the next
	 * tick, so moves in that first half second leave touchY unchanged.
	 */
	Boolean is_ACTION_MOVE = false; // 录音开始后才能计算向上移动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// 0 when the caller passes no "from" extra; endRecord compares it with
		// PushRegardsActivity.FROM_MIAN_RECORD.
		from_type = getIntent().getIntExtra("from", 0);
		// initView creates timeHandler and rm, which the touch listener from setLister posts to.
		initView();
		setLister();
		initTopView();
	}

	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);
		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("录音");
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_right.setImageResource(R.drawable.next_step_e);
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
		iv_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a clip with at least one counted second is returned, with the same extras
				// endRecord sends.
				if (timeCount > 0) {
					Intent intent = new Intent();
					intent.putExtra("time", timeCount);
					intent.putExtra("savePath", savePath);
					setResult(RESULT_OK, intent);
					myfinish();
				}
			}
		});
	}

	private void initView() {
		iv_volume_show = (ImageView) findViewById(R.id.iv_volume_show);
		tv_aud_len = (TextView) findViewById(R.id.tv_aud_len);
		btn_play = (RelativeLayout) findViewById(R.id.btn_play);
		iv_status_play = (ImageView) findViewById(R.id.iv_status_play);
		tv_record_time_remaintip = (TextView) findViewById(R.id.tv_record_time_remaintip);
		tv_record_time_tip = (TextView) findViewById(R.id.tv_record_time_tip);
		tv_record_tip_3 = (TextView) findViewById(R.id.tv_record_tip_3);
		iv_record = (ImageView) findViewById(R.id.iv_record);
		tv_afresh_record = (TextView) findViewById(R.id.tv_afresh_record);
		tv_record_tip_2 = (TextView) findViewById(R.id.tv_record_tip_2);
		// Pauses the shared audio player before recording can begin.
		PlayerManager.getAudioPlayer(this).playerPause();
		RecordView();
		// Created once; the same handler is handed to rm below, so rm's messages land in this
		// class's switch.
		if (timeHandler == null)
			listenerTime();
		rm = new RecordManager(iv_volume_show);
		rm.listenerTime(timeHandler);
		// The name is the current time in whole seconds (ms / 1000) plus ".amr", so pages opened
		// within the same second get the same path.
		savePath = MyApplication.FILE_PATH_TEMP + (new Date().getTime() / 1000) + ".amr";
		file = new File(savePath);
		tv_record_tip_2.setText("手指上滑，取消录音");
		tv_record_tip_2.setTextColor(getResources().getColor(R.color.cb10));
		tv_record_tip_2.setVisibility(View.INVISIBLE);
		tv_record_time_tip.setText("00:00");
		timeCount = 0;
	}

	private void setLister() {
		// 录音监听
		iv_record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 按下时以手指当前位置为准，避免沿用上一次的偏移
					touchY = event.getRawY();
					// Start is deferred 100 ms; a pending start from an earlier press is dropped
					// first so only one is queued.
					timeHandler.removeMessages(2);
					timeHandler.sendEmptyMessageDelayed(2, 100);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (is_ACTION_MOVE) {
						touchY = event.getRawY();
						// Smaller raw y is higher on screen, so moving above the time text
						// switches the hint to the red cancel prompt, and sliding back down
						// restores it.
						if (touchY < time_tipy) {
							tv_record_tip_2.setText("取消录音");
							tv_record_tip_2.setTextColor(getResources().getColor(R.color.red));
						} else {
							tv_record_tip_2.setText("手指上滑，取消录音");
							tv_record_tip_2.setTextColor(getResources().getColor(R.color.cb10));
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					iv_record.setImageResource(R.drawable.recording);
					// Release, or a touch the system cancels, ends recording after 200 ms; a pending
					// end is dropped first so only one endRecord runs per release.
					timeHandler.removeMessages(4);
					timeHandler.sendEmptyMessageDelayed(4, 200);
				}
				// Consuming every event, DOWN included, keeps MOVE and UP arriving at this view.
				return true;
			}
		});
		tv_afresh_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Resets the counter and returns to the recording layout; the next press records
				// again to the same savePath.
				timeCount = 0;
				tv_record_time_tip.setText("00:00");
				iv_top_right.setImageResource(R.drawable.next_step);
				RecordView();
			}
		});
	}

	/** 开始录音 **/
	private void startRecord() {
		RecordView();
		top_title.setText("正在录音...");
		timeCount = 0; // 总时数
		rm.setSavePath(file);
		rm.startRecord();
	}

	/** 计时器 **/
	private void listenerTime() {
		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Each tick adds one second and enables slide tracking.
					timeCount++;
					is_ACTION_MOVE = true;
					// Past showTime the remaining seconds appear: at 61 the tip reads 29, at 89 it
					// reads 1.
					if (timeCount > showTime) {
						tv_record_time_remaintip.setVisibility(View.VISIBLE);
						tv_record_time_remaintip.setText("(还能说" + (MaxTime - timeCount) + "秒)");
					} else {
						tv_record_time_remaintip.setVisibility(View.GONE);
					}
					// Minutes and seconds with a leading zero: 75 gives j=1, i=15, "01:15"; 65
					// gives "01:05". MaxTime of 90 keeps j below 10, so the fixed "0" prefix
					// holds.
					int j = timeCount / 60;
					int i = timeCount % 60;
					if (i < 10)
						tv_record_time_tip.setText("0" + j + ":0" + i);
					else
						tv_record_time_tip.setText("0" + j + ":" + i);
					// 超过90s，结束录音
					if (timeCount >= MaxTime) {
						endRecord();
					}
					
					if (timeCount == 0) {
						tv_record_time_tip.setVisibility(View.INVISIBLE);
						tv_record_tip_3.setVisibility(View.VISIBLE);
					} else {
						tv_record_time_tip.setVisibility(View.VISIBLE);
						tv_record_tip_3.setVisibility(View.GONE);
					}
					// A tick that arrives while not recording restores the idle "00:00" display
					// over what was written above.
					if(isRecord==false){
						tv_record_time_tip.setText("00:00");
						tv_record_time_tip.setVisibility(View.VISIBLE);
						tv_record_tip_3.setVisibility(View.GONE);
					}
					break;
				case 2:
					// Message 2 shows the pressed image and slide hint, resets the counter, then
					// posts startRecordThread after removing any copy still queued.
					iv_record.setImageResource(R.drawable.recording_pre);
					tv_record_tip_2.setVisibility(View.VISIBLE);
					VAR.ExitTime = System.currentTimeMillis();
					RecordView();
					top_title.setText("正在录音...");
					tv_record_time_tip.setVisibility(View.INVISIBLE);
					tv_record_tip_3.setVisibility(View.VISIBLE);
					timeCount = 0;
					timeHandler.removeCallbacks(startRecordThread);
					timeHandler.post(startRecordThread);
					isRecord = true;
					break;
				case 3:
					// Message 3, queued 500 ms after rm starts, enables slide tracking.
					is_ACTION_MOVE = true;
					break;
				case 4:
					endRecord();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/** 录音状态界面 **/
	private void RecordView() {
		// Recording layout: volume image, time and record button shown; play button and re-record
		// hidden.
		iv_volume_show.setVisibility(View.VISIBLE);
		tv_record_time_tip.setVisibility(View.VISIBLE);
		iv_record.setVisibility(View.VISIBLE);
		btn_play.setVisibility(View.GONE);
		tv_afresh_record.setVisibility(View.GONE);
	}

	/** 试听状态界面 **/
	private void PlayerView() {
		iv_volume_show.setVisibility(View.GONE);
		tv_record_time_tip.setVisibility(View.VISIBLE);
		iv_record.setVisibility(View.GONE);
		btn_play.setVisibility(View.VISIBLE);
		tv_afresh_record.setVisibility(View.VISIBLE);
		// Listen-back layout shows the length from timeCount and hands the play button, its icon
		// and savePath to the shared player.
		tv_aud_len.setText(Common.showAudLen(timeCount));
		PlayerManager.getAudioPlayer(this).FromAudition(btn_play, iv_status_play, savePath);
	}

	/** 结束录音 **/
	private void endRecord() {
		// Stops slide tracking first so touchY keeps the value the cancel test below reads.
		is_ACTION_MOVE = false;
		iv_record.setImageResource(R.drawable.recording);
		iv_top_right.setImageResource(R.drawable.next_step);
		// rm is stopped 100 ms later on the handler; a stop still queued is removed so only one
		// runs.
		timeHandler.removeCallbacks(endRecordThread);
		timeHandler.postDelayed(endRecordThread, 100);
		tv_record_tip_3.setVisibility(View.GONE);
		isRecord = false;
		// Cancel: the finger ended above the time text, so the UI and counter return to idle and
		// nothing is sent back.
		if (touchY < time_tipy) { // 取消录音
			RecordView();
			tv_record_time_tip.setText("00:00");
			tv_record_time_remaintip.setVisibility(View.GONE);
			timeCount = 0;
			tv_record_tip_2.setVisibility(View.INVISIBLE);
			tv_record_tip_2.setText("手指上滑，取消录音");
			tv_record_tip_2.setTextColor(getResources().getColor(R.color.cb10));
			top_title.setText("录音");
		} else {
			// A release before any tick (timeCount 0) is treated as too short and resets the
			// screen.
			if (timeCount > 0) { // 正常录音
				Bundle bundle = new Bundle();
				bundle.putInt("time", timeCount);
				bundle.putString("savePath", savePath);
				// FROM_MIAN_RECORD forwards time and path to PushRegardsActivity; every other caller gets
				// them back as the activity result.
				if (from_type == PushRegardsActivity.FROM_MIAN_RECORD) {
					bundle.putInt("from", PushRegardsActivity.FROM_MIAN_RECORD);
					openActivity(PushRegardsActivity.class, bundle);
				} else { // 其他
					Intent intent = new Intent();
					intent.putExtra("time", timeCount);
					intent.putExtra("savePath", savePath);
					// The bundle repeats time and savePath, so the result carries the same two
					// extras either way.
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				myfinish();
			} else { // 时间过短
				RecordView();
				tv_record_time_remaintip.setVisibility(View.GONE);
				tv_record_time_tip.setText("00:00");
				timeCount = 0;
				tv_record_tip_2.setVisibility(View.INVISIBLE);
				tv_record_tip_2.setText("手指上滑，取消录音");
				tv_record_tip_2.setTextColor(getResources().getColor(R.color.cb10));
				top_title.setText("录音");
			}
		}
	}
	
	/**
	 * Runs on the handler: marks rm as recording, points it at file, starts it, then defers slide
	 * tracking to message 3 after 500 ms.
	 */
	Runnable startRecordThread = new Runnable() {
		@Override
		public void run() {
			rm.setIsRStatus(true);
			rm.setSavePath(file);
			rm.startRecord();
			is_ACTION_MOVE = false;
			timeHandler.removeMessages(3);
			timeHandler.sendEmptyMessageDelayed(3, 500);
		}
	};
	
	/**
	 * Stops rm and clears its recording flag; endRecord posts it 100 ms after release handling.
	 */
	Runnable endRecordThread = new Runnable() {
		@Override
		public void run() {
			rm.stopRecord();
			rm.setIsRStatus(false);
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-read on each focus change so the cancel line follows the time text's current screen
		// position.
		int[] location = new int[2];
		tv_record_time_tip.getLocationOnScreen(location);
		time_tipy = location[1];
	}
}
