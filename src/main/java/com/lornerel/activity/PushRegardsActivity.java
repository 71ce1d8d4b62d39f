/*
 * Composes and sends one of three kinds of content from a single screen: a family news post (text,
 * pictures and a recorded clip), a greeting to one recipient that can be sent now or at a chosen
 * time, and changes to an existing greeting, either a new send time or a reply. The "from" extra
 * sets sendType. initData uses it to choose which widgets show, and sendOn uses it to choose which
 * AsyncHandle subclass talks to nnSyncApi. Listeners, activity results and the tasks share the
 * recipient (uid, phone, name), the audio (audPath, aud_len), the schedule (cDate, cTime, and the
 * label text of tv_greeting_date_1) and the static Bimp.tempSelectBitmap picture list. Each exit
 * path clears that list. onCreate must look up the views before wiring and filling them, and
 * initMorePic must run after initData because it reads sendType.
 */
package com.lornerel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.adapter.NumericWheelAdapter;
import com.lornerel.adapter.OnWheelScrollListener;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.photo.AlbumActivity;
import com.lornerel.photo.Bimp;
import com.lornerel.photo.FileUtils;
import com.lornerel.photo.GalleryActivity;
import com.lornerel.photo.ImageItem;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.BitmapUtil;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyDate;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.Sys;
import com.lornerel.view.CircleImageView;
import com.lornerel.view.WheelView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//发动态, 发问候, 回复问候共享同一界面
public class PushRegardsActivity extends BaseActivity {
	/**
	 * Assigned at the end of onCreate. The tasks and listeners use it as their Context, so it
	 * refers to the most recently created screen.
	 */
	public static PushRegardsActivity instance;

	/**
	 * Request code for the contact picker. It is also the value of contactFrom that means
	 * "recipient is a family member picked by uid".
	 */
	public static final int CHOOSE_CONTACT = 0x01;

	// 主界面传进来的
	public static final int FROM_MIAN_PIC = 0x01; // 主界面->首页按钮->图片
	/**
	 * These values are compared with the "from" extra. FROM_MIAN_RECORD and FROM_push_news are
	 * also request codes in onActivityResult, and FROM_MIAN_PIC has the same value as
	 * CHOOSE_CONTACT.
	 */
	public static final int FROM_MIAN_TEXT = 0x02; // 主界面->首页按钮->文字
	public static final int FROM_MIAN_RECORD = 0x03; // 主界面->首页按钮->录音
	public static final int FROM_PUSH_REGARDS = 0x04; // 发问候
	public static final int FROM_EDIT_REGARDS = 0x05; // 重新发送
	public static final int FROM_PUSH_REGARDS_CONFIRM_REPY = 0x06; // 回复
	public static final int FROM_PUSH_REGARDS_CONFIRM_AUD = 0x07;
	public static final int FROM_PUSH_REGARDS_CONFIRM = 0x08; // 确认
	public static final int FROM_push_news = 0x0a;

	/**
	 * An empty string means no audio, and Common.empty on this value decides whether an "aud" file
	 * is uploaded and whether sending is allowed. It is set from the launch extras, the
	 * RecordActivity result or the edited greeting, and iv_cancel clears it.
	 */
	String audPath = "";
	String pic = ""; // 上传图片路径
	/**
	 * A length above zero means a recording exists, and only then is the audio row shown instead
	 * of the add-record link.
	 */
	int aud_len = 0;
	/**
	 * cTime holds "HH:mm" and cDate holds "yyyy-MM-dd". The tasks join them as cDate + " " + cTime
	 * + ":00", but only when the label does not read "立即发送".
	 */
	String cTime = "";
	String cDate = "";

	/**
	 * Read from et_content and trimmed in sendOn just before a task starts, so edits made up to
	 * that moment are included.
	 */
	String info = ""; // 内容

	/**
	 * 0 means no recipient chosen by uid. In plain greeting mode, sending needs either this above
	 * 0 or a non-empty phone.
	 */
	int uid = 0; // 收件人的UID
	/**
	 * Any value from the picker other than CHOOSE_CONTACT means the recipient is identified by
	 * phone and name, which makes sendOn run getMembership before addRegard.
	 */
	int contactFrom = CHOOSE_CONTACT;

	/**
	 * Taken from the "from" extra, with 0 when the extra is missing. No branch of initData or
	 * sendOn matches 0.
	 */
	int sendType = 0;

	/**
	 * Id of the greeting being rescheduled. Only eidtRegard sends it.
	 */
	int rid = 0;
	int reply_to = 0; // 回复的ID

	/**
	 * Filled only by a phone-based pick in onActivityResult. It also becomes the "smsto:" target
	 * when the server returns sms_content.
	 */
	String phone = "";
	String name = "";

	private ImageView iv_top_left;
	ImageView iv_status_play;
	private LinearLayout iv_top_left2;
	RelativeLayout ll_avatar_head; // 收件人头像的父控件
	/**
	 * riv_sent_to_avatar_p is the clickable layer that opens the contact picker. It is disabled in
	 * the modes where the recipient is fixed by the caller.
	 */
	CircleImageView riv_sent_to_avatar, riv_sent_to_avatar_p; // 收件人头像
	TextView vt_sent_to_avatar_name; // 收件人姓名
	TextView tv_aud_len, tv_afresh_record, tv_greeting_date_1;
	TextView tv_add_record, // 添加录音
			tv_push_news_tip;
	ImageView iv_cancel;
	LinearLayout ll_aud_exist; // 存在语音
	RelativeLayout rl_aud;// 正处在试听状态
	GridView noScrollgridview;
	GridAdapter picAdapter;

	private EditText et_content;

	/**
	 * Calls sendView on every text change so the send icon tracks whether there is anything to
	 * send.
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			sendView();
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};

	private TextView top_title;
	private LinearLayout top_title2;
	private TextView tv_top_right;
	private ImageView iv_top_right;

	/**
	 * A new window is built on each chooseDate call. popupSendTime below, by contrast, is built
	 * once and reused.
	 */
	private PopupWindow popupDate;

	PopupWindow popupSendTime;

	LinearLayout ll_timeing; // 定时发送 (只显示发问候情况)

	YesNoDialog2 tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_regards);
		// 关闭软键盘自动弹出
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Registers this screen under "push", so destroyGroup("push") after a successful send
		// closes it together with the rest of that group.
		addActToGroup("push", PushRegardsActivity.this);
		// Looks up the views first, because setLister, initTopView and initData all use the fields
		// it fills.
		initView();
		setLister();
		initTopView();
		initData();

		// Runs after initData because it reads sendType to decide whether preselected pictures are
		// kept.
		initMorePic();

		instance = this;
	}

	/**
	 * The text button tv_top_right is the working send control. iv_top_right stays hidden, but
	 * sendView still swaps its enabled and disabled images.
	 */
	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);

		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("发问候");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_right.setImageResource(R.drawable.send_e);

		tv_top_right = (TextView) findViewById(R.id.tv_top_right);
		tv_top_right.setVisibility(View.VISIBLE);
		tv_top_right.setText("发送");

		iv_top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pauses playback and finishes, then clears the static picture list so the next
				// screen starts empty.
				PlayerManager.getAudioPlayer(PushRegardsActivity.instance)
						.playerPause();
				myfinish();
				Bimp.tempSelectBitmap.clear();

			}
		});

		tv_top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same test as sendView: something must be present (text, audio or at least one
				// picture), and in plain greeting mode a recipient as well. A click that fails the
				// test does nothing and shows no message.
				if (!Common.empty(et_content.getText().toString().trim())
						|| !Common.empty(audPath)
						|| Bimp.tempSelectBitmap.size() > 0) {
					if (FROM_PUSH_REGARDS == sendType) {
						if (uid > 0 || phone.length() > 0) {
							sendOn();
						}
					} else {
						sendOn();
					}
				}

			}
		});
	}

	private void initView() {
		ll_avatar_head = (RelativeLayout) findViewById(R.id.ll_avatar_head);
		riv_sent_to_avatar = (CircleImageView) findViewById(R.id.riv_sent_to_avatar);// 收件人头像
		riv_sent_to_avatar_p = (CircleImageView) findViewById(R.id.riv_sent_to_avatar_p);
		vt_sent_to_avatar_name = (TextView) findViewById(R.id.vt_sent_to_avatar_name);
		vt_sent_to_avatar_name.setVisibility(View.GONE);

		ll_timeing = (LinearLayout) findViewById(R.id.ll_timeing);
		tv_greeting_date_1 = (TextView) findViewById(R.id.tv_greeting_date_1);

		tv_push_news_tip = (TextView) findViewById(R.id.tv_push_news_tip);

		ll_aud_exist = (LinearLayout) findViewById(R.id.ll_aud_exist);
		rl_aud = (RelativeLayout) findViewById(R.id.rl_aud);
		iv_status_play = (ImageView) findViewById(R.id.iv_status_play);
		tv_aud_len = (TextView) findViewById(R.id.tv_aud_len);
		tv_afresh_record = (TextView) findViewById(R.id.tv_afresh_record);
		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		tv_add_record = (TextView) findViewById(R.id.tv_add_record);

		et_content = (EditText) findViewById(R.id.et_content);

		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		et_content.addTextChangedListener(textWatcher);
	}

	/**
	 * Reads "from" and configures the screen for one of six modes. Besides toggling visibility,
	 * each greeting mode seeds uid, reply_to or rid from the extras.
	 */
	private void initData() {
		Bundle b = getIntent().getExtras();
		sendType = b.getInt("from", 0);

		// The four news modes hide the recipient and timing rows and show the picture grid. All of
		// them post through PushFamilyNews.
		if (sendType == FROM_MIAN_PIC || sendType == FROM_MIAN_RECORD
				|| sendType == FROM_MIAN_TEXT || sendType == FROM_push_news) {
			ll_avatar_head.setVisibility(View.GONE); // 收件人
			ll_timeing.setVisibility(View.INVISIBLE);
			tv_push_news_tip.setVisibility(View.VISIBLE);
			noScrollgridview.setVisibility(View.VISIBLE);

			top_title.setText("发动态");

			if (sendType == FROM_MIAN_TEXT) {
				// Overrides the hidden keyboard set in onCreate, so the text entry point opens
				// straight into typing.
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				et_content.setFocusable(true);
				et_content.setFocusableInTouchMode(true);
				et_content.requestFocus();
			} else if (sendType == FROM_MIAN_RECORD) {
				// The record entry point arrives with a finished recording. "time" gives its
				// length and "savePath" gives the file.
				aud_len = b.getInt("time", 0);
				audPath = b.getString("savePath");

				if (aud_len > 0) { // 已经录音
					ll_aud_exist.setVisibility(View.VISIBLE);
					tv_add_record.setVisibility(View.GONE);
					tv_aud_len.setText(Common.showAudLen(aud_len));

					// Binds rl_aud and iv_status_play to play the local file when the user taps
					// them.
					PlayerManager.getAudioPlayer(PushRegardsActivity.this)
							.FromAudition(rl_aud, iv_status_play, audPath);
				} else {
					tv_add_record.setVisibility(View.VISIBLE);
					ll_aud_exist.setVisibility(View.GONE);
				}

				// Refreshes the send icon, since the preloaded audio alone is enough to allow
				// sending.
				sendView();
			}
		} else if (sendType == FROM_PUSH_REGARDS) {
			// The recipient starts empty and is chosen through the picker. The schedule label
			// starts at "立即发送", meaning send now.
			ll_avatar_head.setVisibility(View.VISIBLE);
			ll_timeing.setVisibility(View.VISIBLE);
			tv_push_news_tip.setVisibility(View.GONE);
			noScrollgridview.setVisibility(View.GONE);

			top_title.setText("发问候");

			tv_greeting_date_1.setText("立即发送");
		} else if (sendType == FROM_EDIT_REGARDS) {
			// Only the send time can change here. The content is shown greyed and disabled, and
			// eidtRegard sends just rid and the new time.
			ll_avatar_head.setVisibility(View.VISIBLE);
			ll_timeing.setVisibility(View.VISIBLE);
			tv_push_news_tip.setVisibility(View.GONE);
			noScrollgridview.setVisibility(View.GONE);

			final GreetingNewsBean fdata = (GreetingNewsBean) b.get("fdata");

			rid = fdata.getId();
			aud_len = fdata.getAud_len();

			info = fdata.getInfo();
			audPath = fdata.getAud();

			noScrollgridview.setVisibility(View.GONE);
			et_content.setText(info + " ");
			et_content.setEnabled(false);
			top_title.setText("重设发送时间");
			et_content.setHintTextColor(getResources().getColor(R.color.col_b));
			et_content.setTextColor(getResources().getColor(R.color.col_b));

			MyApplication.finalbitmap.display(riv_sent_to_avatar,
					Common.getAvatarThumbs(fdata.getReceiver_avatar()));
			riv_sent_to_avatar.setEnabled(false);
			riv_sent_to_avatar_p.setEnabled(false);

			// The code expects sgmdate2 to return the date and the time separated by one space.
			// cDate takes the date part, and the first five characters of the time part give
			// "HH:mm", which seeds the label and chooseDate.
			String date = Common.sgmdate2(fdata.getSent_time());
			cDate = date.split(" ")[0];
			cTime = date.split(" ")[1].substring(0, 5);

			uid = fdata.getReceiver();

			tv_greeting_date_1.setText(cDate + " " + cTime);
			tv_add_record.setVisibility(View.GONE);
			// The existing audio lives on the server, so the play control uses FromNetAudition
			// with the bean's address and re-recording is hidden.
			if (aud_len > 0) {
				ll_aud_exist.setVisibility(View.VISIBLE);
				tv_afresh_record.setVisibility(View.INVISIBLE);
				tv_aud_len.setText(Common.showAudLen(fdata.getAud_len()));

				rl_aud.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						PlayerManager.getAudioPlayer(PushRegardsActivity.this)
								.FromNetAudition(rl_aud, iv_status_play,
										fdata.getAud());
					}
				});
			} else {

				ll_aud_exist.setVisibility(View.GONE);

			}

		} else if (sendType == FROM_PUSH_REGARDS_CONFIRM_REPY) { // 回复
			// Reply mode: the recipient and its avatar are fixed by the extras, and reply_to links
			// the new greeting to the one being answered.
			ll_avatar_head.setVisibility(View.VISIBLE);
			ll_timeing.setVisibility(View.VISIBLE);
			tv_push_news_tip.setVisibility(View.GONE);
			noScrollgridview.setVisibility(View.GONE);

			top_title.setText("发问候");
			tv_greeting_date_1.setText("立即发送");

			MyApplication.finalbitmap.display(riv_sent_to_avatar,
					Common.getAvatarThumbs(b.getString("avatar")));
			riv_sent_to_avatar.setEnabled(false);
			riv_sent_to_avatar_p.setEnabled(false);

			uid = b.getInt("uid", 0);
			reply_to = b.getInt("reply_to", 0);

		} else if (sendType == FROM_PUSH_REGARDS_CONFIRM) { // 确认
			// Like reply mode but without reply_to, so reply_to stays 0 and sendOn sends through
			// addRegard.
			ll_avatar_head.setVisibility(View.VISIBLE);
			ll_timeing.setVisibility(View.VISIBLE);
			tv_push_news_tip.setVisibility(View.GONE);
			noScrollgridview.setVisibility(View.GONE);

			top_title.setText("发问候");

			tv_greeting_date_1.setText("立即发送");
			MyApplication.finalbitmap.display(riv_sent_to_avatar,
					Common.getAvatarThumbs(b.getString("avatar")));
			riv_sent_to_avatar.setEnabled(false);
			riv_sent_to_avatar_p.setEnabled(false);

			uid = b.getInt("uid", 0);
		}
	}

	private void setLister() {
		// Opens FamilyMemberActivity with ACTION_TYPE 1 for a result under CHOOSE_CONTACT. The
		// name label below does the same, so the user can re-pick after a phone-based choice hides
		// the avatar.
		riv_sent_to_avatar_p.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle b = new Bundle();
				b.putInt("ACTION_TYPE", 1);
				openActivity(FamilyMemberActivity.class, b, CHOOSE_CONTACT);
				startAnimationLeftToRight();

			}
		});

		vt_sent_to_avatar_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle b = new Bundle();
				b.putInt("ACTION_TYPE", 1);
				openActivity(FamilyMemberActivity.class, b, CHOOSE_CONTACT);
				startAnimationLeftToRight();

			}
		});

		// Opens the send-time menu anchored under this label.
		tv_greeting_date_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				initSendTimePopup();
			}
		});

		tv_add_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code FROM_MIAN_RECORD routes the recording back through the matching
				// case in onActivityResult.
				openActivity(RecordActivity.class, FROM_MIAN_RECORD);
				startAnimationLeftToRight();
			}
		});
		tv_afresh_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(RecordActivity.class, FROM_MIAN_RECORD);
				startAnimationLeftToRight();
			}
		});
		// Drops the attached audio and shows the add link again. The recording file itself is not
		// touched here.
		iv_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				audPath = "";
				aud_len = 0;
				tv_add_record.setVisibility(View.VISIBLE);
				ll_aud_exist.setVisibility(View.GONE);
				sendView();
			}
		});

	}

	/**
	 * Posts a news entry. runTask compresses the pictures into temp files and uploads them
	 * together with the audio path, and handleData stores the result locally and closes the screen
	 * group.
	 */
	protected class PushFamilyNews extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// 图片上传----------------------------
			List<NameValuePair> files = new ArrayList<NameValuePair>();

			for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
				try {
					// 创建对象, 用于存放压缩后的图片
					pic = MyApplication.FILE_PATH_TEMP + "nn"
							+ new Date().getTime() / 1000 + i
							+ "pictemp.jpg";

					File file = new File(pic);

					// 若该文件已存在则删除
					if (file.exists()) {
						file.delete();
					}

					// Writes the JPEG at quality 100. The file is then checked to confirm the
					// write succeeded.
					BitmapUtil.saveBmp(Bimp.tempSelectBitmap.get(i).getBitmap(), pic, 100);

					File file1 = new File(pic);
					if (file1.exists()) {
						// The first picture goes under key "pic" and later ones under "pic" +
						// index. Because the key uses i rather than a success count, a failure at
						// i = 1 leaves the keys "pic" and "pic2".
						if (i == 0) {
							files.add(new BasicNameValuePair("pic", pic));
						} else {
							files.add(new BasicNameValuePair("pic" + i, pic));
						}
					} else {
						Common.tip(PushRegardsActivity.this, "图片保存失败");
					}
				} catch (Exception e) {
					Common.tip(PushRegardsActivity.this, "图片保存失败");
				}
			}

			// Audio is attached under "aud" only when a path is set.
			if (!Common.empty(audPath)) {
				files.add(new BasicNameValuePair("aud", audPath));
			}

			// Sends the trimmed text captured in sendOn, the file list and the audio length, and
			// returns the raw response for handleData.
			return nnSyncApi.posts(info, files, aud_len);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");

			if (retCode == ErrorCode.OK) {

				// On success, records an analytics event, saves the returned post into the local
				// table with owner "my", and broadcasts FAMILY_NEWS_ADD_ACTION carrying the new id
				// so listening screens can add it.
				MobclickAgent.onEvent(instance, "add_post_success");// 发状态

				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = paramJSONObject.getJSONObject("data");
				int id = jsonObject.getInt("id");

				jsonArray.put(jsonObject);
				databaseapi.updateFamilyNews(userInfoManager.id, jsonArray,
						12, "my");
				Common.tip(instance, "发送动态成功");
				Intent msgIntent = new Intent(
						"com.lornerel.android.FAMILY_NEWS_ADD_ACTION");
				msgIntent.putExtra("id", id);
				instance.sendBroadcast(msgIntent);

				// Cleanup after a post: closes the "push" group, stops playback, clears the shared
				// pictures, then finishes.
				destroyGroup("push");
				PlayerManager.getAudioPlayer(instance).playerPause();
				Bimp.tempSelectBitmap.clear();
				myfinish();
			} else {
				Common.tip(instance, ErrorCode.GetErrorMsg(retCode));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(instance, "发送动态失败");

		}

	}

	/**
	 * Captures the text, then chooses the task. A plain greeting to a phone-based recipient first
	 * checks membership, and that check may then send addRegard or ask the user first.
	 */
	private void sendOn() {
		info = et_content.getText().toString().trim();

		if (sendType == FROM_MIAN_PIC || sendType == FROM_MIAN_RECORD
				|| sendType == FROM_MIAN_TEXT || sendType == FROM_push_news) {
			new PushFamilyNews().init(instance, null, true, "发送中...").execute();
		} else if (sendType == FROM_PUSH_REGARDS) {
			if (contactFrom == CHOOSE_CONTACT) {
				new addRegard().init(instance, null, true, "发送中...").execute();
			} else {
				new getMembership().init(instance, null, true, "发送中...")
						.execute();
			}
		} else if (sendType == FROM_EDIT_REGARDS) {
			new eidtRegard().init(instance, null, true, "提交中...").execute();
		} else if (sendType == FROM_PUSH_REGARDS_CONFIRM_REPY) {
			new replyRegard().init(instance, null, true, "发送中...").execute();
		} else if (sendType == FROM_PUSH_REGARDS_CONFIRM) {
			// Confirm mode never opens the picker, so contactFrom keeps its CHOOSE_CONTACT default
			// and addRegard takes its uid path.
			new addRegard().init(instance, null, true, "发送中...").execute();
		}
	}

	/**
	 * Sends a new greeting. The four call variants differ only in the schedule string and in
	 * whether phone and name are sent.
	 */
	protected class addRegard extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String json = "";

			// The label text is the flag for send-now. "立即发送" sends an empty schedule. Any other
			// label sends cDate + " " + cTime + ":00", which gives "yyyy-MM-dd HH:mm:ss" when the
			// values come from the wheel picker.
			if (contactFrom == CHOOSE_CONTACT) {
				if ("立即发送".equals(tv_greeting_date_1.getText().toString()
						.trim())) {
					json = nnSyncApi.addRegard(uid, "S", info, null, audPath,
							aud_len, "", "", "", reply_to);
				} else {
					json = nnSyncApi.addRegard(uid, "S", info, null, audPath,
							aud_len, cDate + " " + cTime + ":00", "", "",
							reply_to);
				}
			} else {
				if ("立即发送".equals(tv_greeting_date_1.getText().toString()
						.trim())) {
					json = nnSyncApi.addRegard(uid, "S", info, null, audPath,
							aud_len, "", phone, name, reply_to);
				} else {
					json = nnSyncApi.addRegard(uid, "S", info, null, audPath,
							aud_len, cDate + " " + cTime + ":00", phone, name,
							reply_to);

				}
			}
			return json;
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {

			// Any JSON or runtime error in here is swallowed with no message, and the screen stays
			// open.
			try {

				int retCode = paramJSONObject.getInt("code");

				if (retCode == ErrorCode.OK) {
					Common.tip(instance, "发布问候成功");
					MobclickAgent.onEvent(instance, "add_regard_success");

					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = paramJSONObject.getJSONObject("data");

					jsonArray.put(jsonObject);
					// Saves the returned greeting locally as sent ("S") before opening
					// RegardsSendActivity.
					databaseapi.updateGreetingReceive(userInfoManager.id,
							jsonArray, 12, "S",
							0);

					openActivity(RegardsSendActivity.class);

					PlayerManager.getAudioPlayer(instance).playerPause();
					// 发送短信
					try {
						// getString throws when "sms_content" is absent. The inner catch turns
						// that into "no SMS", so only a non-empty value opens the SMS composer
						// with the text prefilled.
						String smsData = paramJSONObject.getString("sms_content");

						if (!Common.empty(smsData)) {
							// In the uid path phone is still "", so the composer opens with no
							// number.
							Uri uri = Uri.parse("smsto:" + phone);
							Intent it = new Intent(Intent.ACTION_SENDTO, uri);
							it.putExtra("sms_body", smsData);
							startActivity(it);
						}

					} catch (Exception e) {
					}

					destroyGroup("push");
					myfinish();
				} else {
					Common.tip(instance, paramJSONObject.getString("msg"));
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(instance, "发布问候失败");

		}

	}

	// 重发问候
	protected class eidtRegard extends AsyncHandle {

		/**
		 * Only the greeting id and the new schedule are sent. An empty string stands for send now,
		 * following the same label rule as addRegard.
		 */
		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String json = "";

			if ("立即发送".equals(tv_greeting_date_1.getText().toString().trim())) {
				json = nnSyncApi.eidtRegard(rid, "");
			} else {
				json = nnSyncApi.eidtRegard(rid, cDate + " " + cTime + ":00");
			}
			return json;
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {

			try {

				int retCode = paramJSONObject.getInt("code");

				// On success, updates the local copy, converts the returned sent_time with
				// Common.getChangeTime, and hands it back together with rid as RESULT_OK for the
				// caller to update its entry.
				if (retCode == ErrorCode.OK) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = paramJSONObject.getJSONObject("data");

					jsonArray.put(jsonObject);
					databaseapi.updateGreetingReceive(userInfoManager.id,
							jsonArray, 12, "S",
							0);

					PlayerManager.getAudioPlayer(instance).playerPause();
					String sent_time = jsonObject.getString("sent_time");
					// If the converted value is not a plain integer, parseInt throws. The outer
					// catch swallows it before setResult, so the screen does not close.
					int sent_time2 = Integer.parseInt(Common
							.getChangeTime(sent_time));
					Intent data = new Intent();
					data.putExtra("sent_time", sent_time2);
					data.putExtra("rid", rid);

					setResult(RESULT_OK, data);

					myfinish();

				} else {
					Common.tip(instance, paramJSONObject.getString("msg"));
				}
			} catch (Exception e) {
			}

		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(instance, "提交失败");

		}
	}

	protected class replyRegard extends AsyncHandle {

		/**
		 * Same server call as addRegard's uid path, with reply_to set from the launch extras.
		 */
		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String json = "";

			if ("立即发送".equals(tv_greeting_date_1.getText().toString().trim())) {
				json = nnSyncApi.addRegard(uid, "S", info, null, audPath,
						aud_len, "", "", "", reply_to);
			} else {
				json = nnSyncApi.addRegard(uid, "S", info, null, audPath,
						aud_len, cDate + " " + cTime + ":00", "", "", reply_to);
			}
			return json;
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {
			try {

				int retCode = paramJSONObject.getInt("code");

				if (retCode == ErrorCode.OK) {
					Common.tip(instance, "回复问候成功");
					MobclickAgent.onEvent(instance, "add_regard_success");

					// Stores the reply locally under type "R" linked to reply_to, then returns
					// reply_to as "id" so the caller can mark that greeting answered.
					databaseapi.updateReply(userInfoManager.id,
							paramJSONObject.getJSONObject("data"), "R",
							0, reply_to, true);

					Intent intent = new Intent();
					intent.putExtra("id", reply_to);

					setResult(RESULT_OK, intent);

					PlayerManager.getAudioPlayer(instance).playerPause();
					// 发送短信
					try {
						String smsData = paramJSONObject.getString("sms_content");
						if (!Common.empty(smsData)) {
							Uri uri = Uri.parse("smsto:" + phone);
							Intent it = new Intent(Intent.ACTION_SENDTO, uri);
							it.putExtra("sms_body", smsData);
							startActivity(it);
						}
					} catch (Exception e) {
					}
					destroyGroup("push");
					myfinish();

				} else {
					Common.tip(instance, paramJSONObject.getString("msg"));
				}
			} catch (Exception e) {
			}

		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(instance, "回复问候失败");
		}
	}

	/**
	 * Asks the server how the picked phone number relates to the current user. The answer decides
	 * whether the greeting goes out at once or needs confirmation first.
	 */
	protected class getMembership extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {

			return nnSyncApi.getMembership(userInfoManager.id, phone);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {

			try {

				int retCode = paramJSONObject.getInt("code");

				if (retCode == ErrorCode.OK) {
					int ship = paramJSONObject.getInt("ship");

					// ship 1 sends immediately. Any other value goes through initDialog, where -1
					// gets the "not registered" text and every remaining value gets the "not in
					// your list" text.
					if (ship == 1) {
						new addRegard().init(instance, null, true, "发送中...")
								.execute();
					} else {
						initDialog(ship);
					}
				} else {
					Common.tip(instance, paramJSONObject.getString("msg"));
				}
			} catch (Exception e) {
			}

		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(instance, "获取失败");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the previous recipient, audio or pictures
		// stay as they were.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			// A contact pick. The picker returns either a uid with an avatar or a phone with a
			// name, and the "from" extra tells which.
			case CHOOSE_CONTACT:
				try {
					// A missing "from" defaults to CHOOSE_CONTACT, the uid pick.
					contactFrom = data.getIntExtra("from", CHOOSE_CONTACT);

					if (contactFrom == CHOOSE_CONTACT) {
						uid = data.getIntExtra("uid", 0);

						MyApplication.finalbitmap.display(riv_sent_to_avatar,
								Common.getAvatarThumbs(data
										.getStringExtra("avatar")));

						vt_sent_to_avatar_name.setVisibility(View.GONE);
						riv_sent_to_avatar.setVisibility(View.VISIBLE);

						riv_sent_to_avatar_p.setVisibility(View.VISIBLE);

					} else {
						// Shows the name when it is non-empty, otherwise the phone number. The
						// avatar is hidden and its tap layer made invisible, so the name label
						// becomes the re-pick control.
						phone = data.getStringExtra("phone");
						name = data.getStringExtra("name");

						vt_sent_to_avatar_name.setVisibility(View.VISIBLE);
						riv_sent_to_avatar.setVisibility(View.GONE);
						riv_sent_to_avatar_p.setVisibility(View.INVISIBLE);

						// 显示值
						vt_sent_to_avatar_name
								.setText(name + "");

						if (name.length() > 0) {
							vt_sent_to_avatar_name
									.setText(name + "");
						} else {
							vt_sent_to_avatar_name.setText(phone + "");
						}

					}
				} catch (Exception e) {
				}

				break;
			// A recording result. It is handled the same way as a recording passed in at launch.
			case FROM_MIAN_RECORD:
				aud_len = data.getIntExtra("time", 0);
				audPath = data.getStringExtra("savePath");

				if (aud_len > 0) { // 已经录音
					ll_aud_exist.setVisibility(View.VISIBLE);
					tv_add_record.setVisibility(View.GONE);
					tv_aud_len.setText(Common.showAudLen(aud_len));

					PlayerManager.getAudioPlayer(PushRegardsActivity.this)
							.FromAudition(rl_aud, iv_status_play, audPath);
				} else {
					tv_add_record.setVisibility(View.VISIBLE);
					ll_aud_exist.setVisibility(View.GONE);
				}

				sendView();
				break;
			case FROM_push_news:
				// A photo returned in the "data" extra is saved to file and appended to the shared
				// list, but only while fewer than 9 pictures are held. A tenth is silently
				// dropped.
				if (Bimp.tempSelectBitmap.size() < 9) {
					String fileName = String
							.valueOf(System.currentTimeMillis());
					Bitmap bm = (Bitmap) data.getExtras().get("data");
					FileUtils.saveBitmap(bm, fileName);

					ImageItem takePhoto = new ImageItem();
					takePhoto.setBitmap(bm);
					Bimp.tempSelectBitmap.add(takePhoto);
					picAdapter.update();
				}
				break;
			}
		}
	}

	/**
	 * Sets the enabled image "send" or the disabled image "send_e", using the same test as the
	 * send click handler.
	 */
	private void sendView() {
		if (!Common.empty(et_content.getText().toString().trim())
				|| !Common.empty(audPath)
				|| Bimp.tempSelectBitmap.size() > 0) {

			if (FROM_PUSH_REGARDS == sendType) { // 发问候
				if (uid > 0 || phone.length() > 0) {
					iv_top_right.setImageResource(R.drawable.send);
				} else {
					iv_top_right.setImageResource(R.drawable.send_e);
				}
			} else {
				iv_top_right.setImageResource(R.drawable.send);
			}
		} else {
			iv_top_right.setImageResource(R.drawable.send_e);
		}
	}

	View chooseDate;

	/**
	 * Hides the keyboard, then shows the send-time menu. The menu is built on first use and reused
	 * afterwards.
	 */
	private void initSendTimePopup() {
		hideSoftInputFromWindow();

		if (popupSendTime == null) {
			View mMenuView = LayoutInflater.from(instance).inflate(
					R.layout.date1_popupwindow, null);
			TextView tv_date1_1 = (TextView) mMenuView
					.findViewById(R.id.tv_date1_1);
			TextView tv_date1_2 = (TextView) mMenuView
					.findViewById(R.id.tv_date1_2);
			TextView tv_date1_3 = (TextView) mMenuView
					.findViewById(R.id.tv_date1_3);
			TextView tv_date1_4 = (TextView) mMenuView
					.findViewById(R.id.tv_date1_4);

			// The tomorrow and day-after items are hidden, so the menu offers send-now and a
			// custom time.
			tv_date1_2.setVisibility(View.GONE);
			tv_date1_3.setVisibility(View.GONE);

			tv_date1_1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Send-now restores the label flag and resets cDate and cTime to the current
					// moment, so the wheel picker opens on today.
					tv_greeting_date_1.setText("立即发送");
					cTime = MyDate.getDateHM();
					cDate = new SimpleDateFormat("yyyy-MM-dd")
							.format(new Date(System.currentTimeMillis()));
					popupSendTime.dismiss();
				}
			});

			tv_date1_2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Calendar old = Sys.StringToDate(cDate, "yyyy-MM-dd");
					int year = old.get(Calendar.YEAR);
					int month = old.get(Calendar.MONTH);
					int day = old.get(Calendar.DAY_OF_MONTH) + 1;

					cDate = String.format("%02d-%02d-%02d", year, month, day);
					tv_greeting_date_1.setText("明天");
					popupSendTime.dismiss();
				}
			});

			tv_date1_3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar old = Sys.StringToDate(cDate, "yyyy-MM-dd");
					int year = old.get(Calendar.YEAR);
					int month = old.get(Calendar.MONTH);
					int day = old.get(Calendar.DAY_OF_MONTH) + 2;

					cDate = String.format("%02d-%02d-%02d", year, month, day);
					tv_greeting_date_1.setText("后天"); // 比明天 多一天
					popupSendTime.dismiss();
				}
			});

			// Closes this menu before opening the wheel picker, which has its own popup.
			tv_date1_4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupSendTime.dismiss();
					chooseDate();
				}
			});

			// Half the screen wide. Focusable with outside touch, so tapping elsewhere closes it.
			popupSendTime = new PopupWindow(mMenuView, mScreenWidth / 2,
					LayoutParams.WRAP_CONTENT, true);
			popupSendTime.setBackgroundDrawable(new BitmapDrawable());
			popupSendTime.setOutsideTouchable(true);
			popupSendTime.setAnimationStyle(R.style.Popup_Animation_DownScale);
		} else {
			popupSendTime.getContentView();
		}
		popupSendTime.showAsDropDown(tv_greeting_date_1, 0, 0);
	}

	/**
	 * Overwritten with the current year each time chooseDate runs. Year wheel index + year_start
	 * gives the chosen year.
	 */
	private int year_start = 2014;

	private void chooseDate() {
		chooseDate = LayoutInflater.from(instance).inflate(
				R.layout.year_month_day2, null);

		final WheelView year;
		final WheelView month;
		final WheelView day;

		TextView title = (TextView) chooseDate.findViewById(R.id.wheel_title);
		year = (WheelView) chooseDate.findViewById(R.id.wheel_year);
		month = (WheelView) chooseDate.findViewById(R.id.wheel_month);
		day = (WheelView) chooseDate.findViewById(R.id.wheel_day);

		title.setText("选择时间");

		String tm = tv_greeting_date_1.getText().toString();

		// The wheels start from the current moment when the label says send now or is empty.
		// Otherwise the label is parsed as "yyyy-MM-dd HH:mm", the format the OK button writes.
		if ("立即发送".equals(tm) || tm.length() <= 0) {
			cTime = MyDate.getDateHM();
			cDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System
					.currentTimeMillis()));
		} else {
			cDate = tm.split(" ")[0];
			cTime = tm.split(" ")[1].substring(0, 5);
		}

		Calendar old = Sys.StringToDate(cDate, "yyyy-MM-dd");

		final int tmp_year = old.get(Calendar.YEAR);
		// Calendar months are zero-based. Adding 1 here and subtracting 1 for the wheel index
		// means index 0 shows month 01.
		final int tmp_month = old.get(Calendar.MONTH) + 1;
		final int tmp_day = old.get(Calendar.DAY_OF_MONTH);

		Calendar c = Calendar.getInstance();

		year_start = c.get(Calendar.YEAR);

		// Six years from the current year. A label year equal to the current year gives index 0,
		// and one year later gives index 1.
		year.setAdapter(new NumericWheelAdapter(year_start, (year_start + 5),
				"%02d", "年"));
		year.setCyclic(true);
		year.setCurrentItem(tmp_year - year_start);

		month.setAdapter(new NumericWheelAdapter(1, 12, "%02d", "月"));
		month.setCyclic(true);
		month.setCurrentItem(tmp_month - 1);

		// The day wheel is sized to the seeded month, for example 30 entries for a 30-day month.
		day.setAdapter(new NumericWheelAdapter(1, old
				.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d", "日"));
		day.setCyclic(true);
		day.setCurrentItem(tmp_day - 1);

		final WheelView hour;
		final WheelView minute;

		hour = (WheelView) chooseDate.findViewById(R.id.wheel_hour);
		minute = (WheelView) chooseDate.findViewById(R.id.wheel_minute);

		// Hours and minutes map directly to wheel indices because both wheels start at 0. "08:30"
		// selects hour index 8 and minute index 30.
		int tmp_hour = Integer.parseInt(cTime.split(":")[0]);
		int tmp_minute = Integer.parseInt(cTime.split(":")[1]);

		hour.setAdapter(new NumericWheelAdapter(0, 23, "%02d", "时"));
		hour.setCyclic(true);
		hour.setCurrentItem(tmp_hour);

		minute.setAdapter(new NumericWheelAdapter(0, 59, "%02d", "分"));
		minute.setCyclic(true);
		minute.setCurrentItem(tmp_minute);

		year.addScrollingListener(new OnWheelScrollListener() {

			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				Calendar tmp = Calendar.getInstance();
				// Setting the day to 1 first keeps the later month change from rolling over. On
				// the 31st, setting a 30-day month would otherwise move the date into the next
				// month and give the wrong length.
				tmp.set(Calendar.DAY_OF_MONTH, 1);
				int _year_index = year.getCurrentItem();
				int _month_index = month.getCurrentItem();
				tmp.set(Calendar.YEAR, year_start + _year_index);
				tmp.set(Calendar.MONTH, _month_index);
				int _max_day_of_month = tmp
						.getActualMaximum(Calendar.DAY_OF_MONTH);
				day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month,
						"%02d", "日"));
				// If the selected day no longer exists, the wheel falls back to day 01. Index 30
				// (day 31) in a 30-day month, whose max index is 29, becomes index 0.
				if (day.getCurrentItem() > _max_day_of_month - 1) {
					day.setCurrentItem(0);
				}
			}
		});

		month.addScrollingListener(new OnWheelScrollListener() {

			public void onScrollingStarted(WheelView wheel) {
			}

			// Same rebuild as the year listener, because a month change can also change the number
			// of days.
			public void onScrollingFinished(WheelView wheel) {
				Calendar tmp = Calendar.getInstance();
				tmp.set(Calendar.DAY_OF_MONTH, 1);
				int _year_index = year.getCurrentItem();
				int _month_index = month.getCurrentItem();
				tmp.set(Calendar.YEAR, _year_index + year_start);
				tmp.set(Calendar.MONTH, _month_index);
				int _max_day_of_month = tmp
						.getActualMaximum(Calendar.DAY_OF_MONTH);
				day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month,
						"%02d", "日"));
				if (day.getCurrentItem() > _max_day_of_month - 1) {
					day.setCurrentItem(0);
				}
			}
		});

		Button btn_ok = (Button) chooseDate.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts wheel indices back to values. With year_start Y, year index 1, month
				// index 2 and day index 4 give Y+1, 3 and 5, so cDate becomes "(Y+1)-03-05" with a
				// four-digit year.
				int nYear = year.getCurrentItem() + year_start;
				int nMonth = month.getCurrentItem() + 1;
				int nDay = day.getCurrentItem() + 1;
				cDate = String.format("%02d-%02d-%02d", nYear, nMonth, nDay);
				tv_greeting_date_1.setText(cDate);

				int nHour = hour.getCurrentItem();
				int nMinute = minute.getCurrentItem();
				cTime = String.format("%02d:%02d", nHour, nMinute);

				// Writes "yyyy-MM-dd HH:mm". The tasks take this as the scheduled branch, and the
				// next chooseDate call reads the label back in the same format.
				tv_greeting_date_1.setText(cDate + " " + cTime);

				popupDate.dismiss();
			}
		});

		Button btn_cancel = (Button) chooseDate.findViewById(R.id.btn_cancel);
		btn_cancel.setVisibility(View.VISIBLE);

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDate.dismiss();
			}
		});

		// Built fresh each time, sized to its content, focusable and centred on the screen.
		popupDate = new PopupWindow(chooseDate, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupDate.setBackgroundDrawable(new BitmapDrawable());
		popupDate.setAnimationStyle(R.style.ModePopupAnimation);
		popupDate.setOutsideTouchable(true);
		popupDate.setFocusable(true);
		popupDate.showAtLocation(tv_greeting_date_1, Gravity.CENTER, 0, 0);
	}

	/**
	 * 关闭键盘
	 */
	private void hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
	}

	/**
	 * Confirming sends the greeting through addRegard with the picked phone and name. Cancelling
	 * only closes the dialog, and the text stays for another try.
	 */
	private void initDialog(int ship) {

		if (ship == -1) {
			// -1: 未被添加到亲属列表，并且未注册
			tip = new YesNoDialog2(
					instance,
					"当前问候接收人尚未注册, 继续发送将自动为该接收人注册咚咚账号,并需要你以短信通知Ta, 以便及时收听问候.  是否继续?");
		} else {

			tip = new YesNoDialog2(instance,
					"当前问候接收人不在你的亲友列表, 是否继续发送?");
		}

		tip.setConfimButtonText("继续");

		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {

			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});

		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {

			@Override
			public void onClick() {

				new addRegard().init(instance, null, true, "发送中...").execute();
				tip.dismiss();
			}
		});

		tip.show();

	}

	private void initMorePic() {
		// Only the picture entry point keeps pictures already in the shared list. Every other mode
		// starts with an empty grid.
		if (sendType != FROM_MIAN_PIC) {
			Bimp.tempSelectBitmap.clear();
		}

		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		picAdapter = new GridAdapter(this);
		picAdapter.update();
		noScrollgridview.setAdapter(picAdapter);
		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The cell just past the last picture is the add tile and opens the album. Any
				// other cell opens the gallery at that index. At 9 pictures no add tile exists, so
				// every tap opens the gallery.
				if (arg2 == Bimp.tempSelectBitmap.size()) {
					Log.i("ddddddd", "----------");
					openActivity(AlbumActivity.class);
					startAnimationLeftToRight();
				} else {
					Intent intent = new Intent(instance, GalleryActivity.class);
					intent.putExtra("position", "1");
					intent.putExtra("ID", arg2);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Adapter over the static Bimp.tempSelectBitmap. It shows one cell per picture plus a trailing
	 * add tile until the list holds 9 pictures.
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
			loading();
		}

		/**
		 * Pictures + 1 for the add tile, capped at 9. Three pictures give 4 cells, and 9 pictures
		 * give 9 cells with no add tile.
		 */
		public int getCount() {
			if (Bimp.tempSelectBitmap.size() == 9) {
				return 9;
			}
			return (Bimp.tempSelectBitmap.size() + 1);
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					picAdapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.p_item_published_grida, parent, false);
				holder = new ViewHolder();
				holder.ll_pic = (LinearLayout) convertView
						.findViewById(R.id.ll_pic);
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);

				// Square cells a third of the screen width minus 20dp. If Common.dip2px returns
				// 60, a 1080-pixel-wide screen gives cells 300 pixels on each side.
				int pich = mScreenWidth / 3 - Common.dip2px(
						PushRegardsActivity.this, 20);
				LayoutParams params = holder.image.getLayoutParams();
				params.height = pich;
				params.width = pich;
				holder.image.setLayoutParams(params);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The position equal to the picture count is the add tile and shows the add icon.
			// Lower positions show the picture at that index.
			if (position == Bimp.tempSelectBitmap.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_addpic_unfocused));
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(Bimp.tempSelectBitmap
						.get(position).getBitmap());
			}

			return convertView;
		}

		public class ViewHolder {
			public LinearLayout ll_pic;
			public ImageView image;
		}

		/**
		 * Copies the current picture count into Bimp.max, then redraws the grid.
		 */
		public void loading() {
			Bimp.max = Bimp.tempSelectBitmap.size();

			picAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same cleanup as the top-left back button: pause playback, clear the shared pictures, then
	 * finish.
	 */
	@Override
	public void onBackPressed() {
		PlayerManager.getAudioPlayer(instance).playerPause();
		Bimp.tempSelectBitmap.clear();
		myfinish();
	}

	@Override
	protected void onRestart() {
		// Screens started without a result, such as the album and the gallery, come back through
		// here, so the grid and send icon are rebuilt from the shared list.
		super.onRestart();
		picAdapter.update();
		sendView();
	}

}
