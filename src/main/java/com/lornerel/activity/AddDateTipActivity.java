/*
 * Shows a form for adding, editing or viewing one dated reminder with a title, date, time,
 * advance-notice choice and remark. The int extra "from" picks the mode (0 add, 1 edit, 2
 * details), and the "fdata" extra carries the existing RegardsTipBean. onCreate runs initView,
 * setLister, initData and initTopView in that order, because each later step uses views found or
 * filled by the earlier ones. Wheel popups write the chosen date and time into cDate, cTime and
 * their text views, and the notice popup writes noticeType. PostSubmit sends these fields through
 * nnSyncApi, passes the returned record to databaseapi and finishes with the new id as the result.
 */
package com.lornerel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.NumericWheelAdapter;
import com.lornerel.adapter.OnWheelScrollListener;
import com.lornerel.bean.RegardsTipBean;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.util.Sys;
import com.lornerel.view.WheelView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDateTipActivity extends BaseActivity {
	private EditText et_date_tip_title, et_remark;
	private TextView tv_date_tip, tv_setting, tv_time;
	LinearLayout ll_add_date_tip, ll_remark;
	private ImageView iv_top_left, iv_top_right;
	private TextView top_title, tv_top_right;

	private LinearLayout iv_top_left2, top_title2;
	private Button btn_tip_submit;
	PopupWindow popupNotice;

	/**
	 * Set at the end of onCreate and used as the inflater context by the date, time and notice
	 * popups, which only open after a tap, so it is set by then.
	 */
	public static AddDateTipActivity instance = null;
	/**
	 * tid stays 0 unless initData loads a bean id, and it is sent with every submit. from is the
	 * screen mode and moves from 2 to 1 when the user taps edit in detail mode.
	 */
	int tid = 0, from = 0;
	String title = "", desc = "";
	RegardsTipBean regardsTipBean;
	/**
	 * Days of advance notice sent to the server: 0 means the same day and 30 is labelled one
	 * month. The notice popup only ever sets 0, 1, 3, 7 or 30.
	 */
	int noticeType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_regards_tip);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// If the intent has no extras, getExtras() returns null and the cast line throws after
		// from is already read; the catch leaves regardsTipBean null, so initData fills nothing.
		try {
			from = this.getIntent().getIntExtra("from", 0);
			regardsTipBean = (RegardsTipBean) (this.getIntent().getExtras().get("fdata"));
		} catch (Exception e) {

		}
		initView();
		setLister();
		initData();
		initTopView();

		instance = this;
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

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		tv_top_right = (TextView) findViewById(R.id.tv_top_right);
		tv_top_right.setVisibility(View.VISIBLE);

		iv_top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});

		// In add mode the right icon starts disabled with the done label. Detail mode disables
		// every input through viewEnabled(false) and offers edit instead.
		if (from == 0) {// 添加
			top_title.setText("添加提醒");
			iv_top_right.setImageResource(R.drawable.add_confirm_e);
			iv_top_right.setEnabled(false);
			tv_top_right.setText("完成");
			viewEnabled(true);
		} else if (from == 1) {// 编辑
			top_title.setText("编辑提醒");
			iv_top_right.setImageResource(R.drawable.add_confirm);
			iv_top_right.setEnabled(true);
			tv_top_right.setText("编辑");
			viewEnabled(true);
		} else if (from == 2) {// 详情
			top_title.setText("提醒详情");
			iv_top_right.setImageResource(R.drawable.edit);
			iv_top_right.setEnabled(true);
			tv_top_right.setText("编辑");
			viewEnabled(false);
		}

		// tv_top_right is the only visible action: in modes 0 and 1 it validates and submits, and
		// in mode 2 it switches the form into edit mode.
		tv_top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Title, date and time are checked before submitting.
				if (from == 0 || from == 1) {// 添加、编辑（提醒）需要提交数据
					hideSoftInputFromWindow();
					title = et_date_tip_title.getText().toString();
					if (Common.empty(title)) {
						Common.tip(AddDateTipActivity.this, "请填写事件名称");
						return;
					} else if (Common.empty(tv_date_tip.getText().toString())) {
						Common.tip(AddDateTipActivity.this, "请填写事件日期");
						return;
					} else if (Common.empty(tv_time.getText().toString())) {
						Common.tip(AddDateTipActivity.this, "请填写事件时间");
						return;
					}

					// The remark is trimmed here, while title above keeps its surrounding spaces.
					desc = et_remark.getText().toString().trim();
					// The request runs asynchronously; its outcome is handled in
					// PostSubmit.handleData or errorFinally.
					new PostSubmit().init(AddDateTipActivity.this, null, true, "提交中...").execute();
				} else if (from == 2) {// 编辑提醒
					// Once from is 1, the next tap on tv_top_right submits, and the text watcher
					// starts updating the confirm icon, since it only acts in modes 0 and 1.
					from = 1;
					top_title.setText("编辑提醒");
					iv_top_right.setImageResource(R.drawable.add_confirm);
					tv_top_right.setText("完成");

					// Edit mode always shows the remark row, even when the remark is empty, unlike
					// detail mode, which hides an empty one.
					et_remark.setText(regardsTipBean.getDesc());
					ll_remark.setVisibility(View.VISIBLE);

					viewEnabled(true);

					Animation animation = AnimationUtils.loadAnimation(ll_add_date_tip.getContext(),
							R.anim.item_anim);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});

					// The animation only plays on the form as a visual cue; its listener does
					// nothing.
					ll_add_date_tip.startAnimation(animation);
				}
			}
		});

		// The watcher is attached after initData has filled the fields, so that initial text does
		// not trigger it; the icon for edit and detail mode comes from the branches above.
		et_date_tip_title.addTextChangedListener(textWatcher);
		tv_date_tip.addTextChangedListener(textWatcher);
		tv_time.addTextChangedListener(textWatcher);
	}

	/**
	 * Disabled text views do not fire their click listeners, so in detail mode taps on the date,
	 * time and notice fields open no popup.
	 */
	private void viewEnabled(Boolean enabled) {
		et_date_tip_title.setEnabled(enabled);
		tv_date_tip.setEnabled(enabled);
		tv_time.setEnabled(enabled);
		et_remark.setEnabled(enabled);
		tv_setting.setEnabled(enabled);
	}

	private MyTextWatcher textWatcher = new MyTextWatcher() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			title = et_date_tip_title.getText().toString().trim();
			if (!Common.empty(title) && (!Common.empty(tv_date_tip.getText().toString().trim())) && (!Common.empty(tv_time.getText().toString().trim()))) {
				if (from == 0 || from == 1) {// 添加、编辑（提醒）
					iv_top_right.setImageResource(R.drawable.add_confirm);
				}
			} else {
				if (from == 0 || from == 1) {
					iv_top_right.setImageResource(R.drawable.add_confirm_e);
					tv_top_right.setText("完成");
				}
			}
		}
	};

	private void initView() {
		et_date_tip_title = (EditText) findViewById(R.id.et_date_tip_title);
		tv_date_tip = (TextView) findViewById(R.id.tv_date_tip);
		tv_setting = (TextView) findViewById(R.id.tv_setting);
		tv_time = (TextView) findViewById(R.id.tv_time);
		et_remark = (EditText) findViewById(R.id.et_remark);
		// The default label matches the default noticeType of 0.
		tv_setting.setText("当天提醒");
		btn_tip_submit = (Button) findViewById(R.id.btn_tip_submit);
		// This button is hidden, so in this layout submission goes through tv_top_right.
		btn_tip_submit.setVisibility(View.GONE);
		ll_add_date_tip = (LinearLayout) findViewById(R.id.ll_add_date_tip);
		ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
	}

	private void initData() {
		try {
			// Only edit and detail modes with a bean prefill the form; any exception while filling
			// is swallowed, leaving the remaining fields as they were.
			if ((from == 1 || from == 2) && (!Common.empty(regardsTipBean))) {
				tid = regardsTipBean.getId();

				et_date_tip_title.setText(regardsTipBean.getTitle());
				// The code needs the formatted text to hold the date, a space, then a time
				// starting with HH:mm, e.g. "2015-03-08 09:30:00" gives cDate "2015-03-08" and
				// cTime "09:30".
				String date = Common.sgmdate2(regardsTipBean.getSpec_date());
				cDate = date.split(" ")[0];
				tv_date_tip.setText(cDate);
				cTime = date.split(" ")[1].substring(0, 5);
				tv_time.setText(cTime);
				String setting = "";
				noticeType = regardsTipBean.getNotice_type();
				// Label mapping: 0 gives the same-day label, 30 the one-month label, and any other
				// n is spliced into the days-ahead label, e.g. 3 gives "提前3天提醒".
				if (noticeType == 0) {
					setting = "当天提醒";
				} else if (noticeType == 30) {
					setting = "提前一个月提醒";
				} else {
					setting = "提前" + regardsTipBean.getNotice_type() + "天提醒";
				}
				tv_setting.setText(setting);
				// Detail mode shows the remark row only when the remark has text.
				if (from == 1) {
					ll_remark.setVisibility(View.VISIBLE);
					et_remark.setText(regardsTipBean.getDesc());
				} else {
					et_remark.setText(regardsTipBean.getDesc() + " ");
					if (regardsTipBean.getDesc().length() > 0) {
						ll_remark.setVisibility(View.VISIBLE);
						et_remark.setText(regardsTipBean.getDesc());
					} else {
						ll_remark.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Each field tap hides the keyboard first, so the popup is not covered by it.
	 */
	private void setLister() {
		tv_date_tip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSoftInputFromWindow();
				chooseDate();
			}
		});

		btn_tip_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSoftInputFromWindow();
				title = et_date_tip_title.getText().toString();
				desc = et_remark.getText().toString();
				new PostSubmit().init(AddDateTipActivity.this, null, true, "提交中...").execute();
			}
		});

		tv_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSoftInputFromWindow();

				initNoticePopup();
			}
		});

		tv_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideSoftInputFromWindow();
				chooseTime();
			}
		});
	}

	private PopupWindow popupDate;
	View chooseDate;
	private int year_start = 2014;
	String cDate = "";

	private void chooseDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The default is today's date; a date already shown in tv_date_tip replaces it, so the
		// wheels open on the current choice.
		cDate = sdf.format(new Date(System.currentTimeMillis()));

		chooseDate = LayoutInflater.from(instance).inflate(R.layout.year_month_day, null);
		TextView title = (TextView) chooseDate.findViewById(R.id.wheel_title);
		final WheelView year = (WheelView) chooseDate.findViewById(R.id.wheel_year);
		final WheelView month = (WheelView) chooseDate.findViewById(R.id.wheel_month);
		final WheelView day = (WheelView) chooseDate.findViewById(R.id.wheel_day);
		title.setText("选择提醒日期");

		if (!Common.empty(tv_date_tip.getText().toString().trim())) {
			cDate = tv_date_tip.getText().toString().trim();
		}
		Calendar old = Sys.StringToDate(cDate, "yyyy-MM-dd");
		int tmp_year = old.get(Calendar.YEAR);
		// Calendar months are 0-based, hence the +1 here and the -1 when it becomes a wheel index.
		int tmp_month = old.get(Calendar.MONTH) + 1;
		int tmp_day = old.get(Calendar.DAY_OF_MONTH);

		Calendar c = Calendar.getInstance();
		// The year wheel spans the current year plus four, e.g. 2015 to 2019, and starts at a saved
		// date's year when that is earlier. A saved date in 2017 selects index 2.
		year_start = Math.min(c.get(Calendar.YEAR), tmp_year);
		year.setAdapter(new NumericWheelAdapter(year_start, c.get(Calendar.YEAR) + 4, "%02d", "年"));
		year.setCyclic(true);
		year.setCurrentItem(tmp_year - year_start);

		month.setAdapter(new NumericWheelAdapter(1, 12, "%02d", "月"));
		month.setCyclic(true);
		month.setCurrentItem(tmp_month - 1);

		// The day count starts from the shown date's month length. The year and month scroll
		// listeners below recompute it for the selected month.
		day.setAdapter(new NumericWheelAdapter(1, old.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d", "日"));
		day.setCyclic(true);
		day.setCurrentItem(tmp_day - 1);

		year.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Calendar tmp = Calendar.getInstance();
				// The day is pinned to the 1st before the year and month are set, so a current
				// date such as the 31st cannot roll a short month like February over into March
				// and give the wrong month length.
				tmp.set(Calendar.DAY_OF_MONTH, 1);

				int _year_index = year.getCurrentItem();
				int _month_index = month.getCurrentItem();

				tmp.set(Calendar.YEAR, year_start + _year_index);
				tmp.set(Calendar.MONTH, _month_index);
				// E.g. year 2016 with month index 1 gives 29, so the day wheel then offers 01 to
				// 29.
				int _max_day_of_month = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

				// 重新设置日的最大天数
				day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month, "%02d", "日"));
				// When the old day no longer exists, it falls back to the 1st, e.g. day 31 (index
				// 30) after switching to a 30-day month is reset to index 0.
				if (day.getCurrentItem() > (_max_day_of_month - 1)) {
					day.setCurrentItem(0);
				}
			}
		});

		// Same recomputation as the year listener, so changing either wheel keeps the day range
		// valid.
		month.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Calendar tmp = Calendar.getInstance();
				tmp.set(Calendar.DAY_OF_MONTH, 1);

				int _year_index = year.getCurrentItem();
				int _month_index = month.getCurrentItem();

				tmp.set(Calendar.YEAR, year_start + _year_index);
				tmp.set(Calendar.MONTH, _month_index);
				int _max_day_of_month = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

				// 重新设置日的最大天数
				day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month, "%02d", "日"));
				if (day.getCurrentItem() > (_max_day_of_month - 1)) {
					day.setCurrentItem(0);
				}
			}
		});

		Button btn_ok = (Button) chooseDate.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wheel indices become values: the year adds year_start and the month and day add
				// 1, e.g. indices 1, 2, 7 with year_start 2014 give "2015-03-08".
				int nYear = year.getCurrentItem() + year_start;
				int nMonth = month.getCurrentItem() + 1;
				int nDay = day.getCurrentItem() + 1;
				// 时间格式化
				cDate = String.format("%02d-%02d-%02d", nYear, nMonth, nDay);
				tv_date_tip.setText(cDate);
				popupDate.dismiss();
			}
		});
		Button btn_cancel = (Button) chooseDate.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDate.dismiss();
			}
		});

		popupDate = new PopupWindow(chooseDate, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a background drawable for outside touches to dismiss it; setFocusable
		// lets it take key events such as back.
		popupDate.setBackgroundDrawable(new BitmapDrawable());
		popupDate.setAnimationStyle(R.style.ModePopupAnimation);
		popupDate.setOutsideTouchable(true);
		popupDate.setFocusable(true);
		popupDate.showAtLocation(tv_date_tip, Gravity.CENTER, 0, 0);
	}

	private PopupWindow popupTime;
	View chooseTime;
	String cTime = "";

	private void chooseTime() {
		// Defaults to 09:00 when no time is shown yet, otherwise the wheels open on the shown
		// time.
		cTime = "09:00";

		chooseTime = LayoutInflater.from(instance).inflate(R.layout.time_layout, null);
		TextView title = (TextView) chooseTime.findViewById(R.id.time_wheel_title);
		final WheelView hour = (WheelView) chooseTime.findViewById(R.id.wheel_hour);
		final WheelView minute = (WheelView) chooseTime.findViewById(R.id.wheel_minute);
		title.setText("选择时间");

		if (!Common.empty(tv_time.getText().toString().trim())) {
			cTime = tv_time.getText().toString().trim();
		}
		// cTime is expected as "HH:mm"; since both wheels start at 0, each parsed number is also
		// its wheel index.
		int tmp_hour = Integer.parseInt(cTime.split(":")[0]);
		int tmp_minute = Integer.parseInt(cTime.split(":")[1]);

		hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d", "时"));
		hour.setCyclic(true);
		hour.setCurrentItem(tmp_hour);

		minute.setAdapter(new NumericWheelAdapter(0, 59, "%02d", "分"));
		minute.setCyclic(true);
		minute.setCurrentItem(tmp_minute);

		Button btn_ok = (Button) chooseTime.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int nHour = hour.getCurrentItem();
				int nMinute = minute.getCurrentItem();
				// 时间格式化
				cTime = String.format("%02d:%02d", nHour, nMinute);
				tv_time.setText(cTime);
				popupTime.dismiss();
			}
		});
		Button btn_cancel = (Button) chooseTime.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupTime.dismiss();
			}
		});

		popupTime = new PopupWindow(chooseTime, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupTime.setBackgroundDrawable(new BitmapDrawable());
		popupTime.setAnimationStyle(R.style.ModePopupAnimation);
		popupTime.setOutsideTouchable(true);
		popupTime.setFocusable(true);
		popupTime.showAtLocation(tv_time, Gravity.CENTER, 0, 0);
	}

	private void initNoticePopup() {

		// The notice popup is built once and reused. Its listeners write noticeType and copy
		// the tapped label into tv_setting.
		if (popupNotice == null) {
			View mMenuView = LayoutInflater.from(instance).inflate(R.layout.popupwindow_tip, null);
			final TextView tv_date1_1 = (TextView) mMenuView.findViewById(R.id.tv_date1_1);
			final TextView tv_date1_2 = (TextView) mMenuView.findViewById(R.id.tv_date1_2);
			final TextView tv_date1_3 = (TextView) mMenuView.findViewById(R.id.tv_date1_3);
			final TextView tv_date1_4 = (TextView) mMenuView.findViewById(R.id.tv_date1_4);
			final TextView tv_date1_5 = (TextView) mMenuView.findViewById(R.id.tv_date1_5);

			// Each row sets its own noticeType value (0, 1, 3, 7, 30) and copies its label text,
			// so the label and the value stay paired as long as the layout rows keep this order.
			tv_date1_1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noticeType = 0;
					tv_setting.setText(tv_date1_1.getText());
					popupNotice.dismiss();
				}
			});

			tv_date1_2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noticeType = 1;
					tv_setting.setText(tv_date1_2.getText());
					popupNotice.dismiss();
				}
			});

			tv_date1_3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noticeType = 3;
					tv_setting.setText(tv_date1_3.getText());
					popupNotice.dismiss();
				}
			});

			tv_date1_4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noticeType = 7;
					tv_setting.setText(tv_date1_4.getText());
					popupNotice.dismiss();
				}
			});

			tv_date1_5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					noticeType = 30;
					tv_setting.setText(tv_date1_5.getText());
					popupNotice.dismiss();
				}
			});

			// The popup is half of mScreenWidth wide; the true argument makes it focusable so it
			// takes touches and back presses.
			popupNotice = new PopupWindow(mMenuView, mScreenWidth / 2, LayoutParams.WRAP_CONTENT, true);
			popupNotice.setBackgroundDrawable(new BitmapDrawable());
			popupNotice.setOutsideTouchable(true);
			popupNotice.setAnimationStyle(R.style.Popup_Animation_DownScale);

		} else {
			popupNotice.getContentView();
		}
		// The popup is anchored under tv_setting on every call, whether newly built or reused.
		popupNotice.showAsDropDown(tv_setting, 0, 0);
	}

	private void hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// All the views share one window, so the title field's token also closes the keyboard
		// opened from the remark field.
		imm.hideSoftInputFromWindow(et_date_tip_title.getWindowToken(), 0);
	}

	/**
	 * runTask sends the form fields through nnSyncApi, handleData acts on a JSON reply with "code"
	 * and "data", and errorFinally shows a generic failure tip.
	 */
	protected class PostSubmit extends AsyncHandle {
		@Override
		protected void errorFinally(Map<String, Object> param) {
			Common.tip(AddDateTipActivity.this, "提交失败");
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> param) throws JSONException {
			int ret = json.getInt("code");
			// On success the returned record is wrapped in a one-element array for the local
			// update, and its id is handed back to the caller through setResult before the screen
			// closes.
			if (ret == ErrorCode.OK.intValue()) {
				// 更新本地数据库
				JSONArray rawData = new JSONArray();
				JSONObject data = json.getJSONObject("data");
				int id = data.getInt("id");
				rawData.put(data);
				databaseapi.updateRegardsTip(userInfoManager.id, rawData, 12);
				Common.tip(AddDateTipActivity.this, "提交成功");

				Intent intent = new Intent();
				intent.putExtra("id", id);
				setResult(RESULT_OK, intent);

				MobclickAgent.onEvent(AddDateTipActivity.this, "datetip_add_success");
				myfinish();
			} else {
				// Any other code shows the ErrorCode message and keeps the screen open, so the
				// user can retry.
				Common.tip(AddDateTipActivity.this, ErrorCode.GetErrorMsg(ret));
			}
		}

		@Override
		protected String runTask(Map<String, Object> param) {
			// Sends date and time joined by a space, e.g. "2015-03-08 09:30". noticeType goes
			// as its decimal text.
			String dataString = cDate + " " + cTime;
			// tid is 0 in add mode and the loaded bean's id in edit mode.
			return nnSyncApi.PushRegardsTip(tid, title, dataString, noticeType + "", desc);
		}
	}

	@Override
	public void onBackPressed() {
		myfinish();
	}
}
