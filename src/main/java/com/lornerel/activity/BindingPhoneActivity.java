/*
 * Binds a phone number to the signed-in account using an SMS verification code. Requesting a code
 * calls the server and, on success, starts a 60-second countdown. In that countdown a background
 * Timer posts a message each second to a Handler, which updates the get-code button on the main
 * thread. Submitting a 6-digit code calls the bind endpoint; on success the local user record
 * takes the new phone and the screen closes. The SMS listener and the timer are both stopped in
 * onDestroy.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.service.SmsContent;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号
 */
public class BindingPhoneActivity extends BaseActivity {
	// -----------总变量------------
	String captcha = "";
	String phonecode = "";
	/**
	 * Seconds left in the countdown; 60 means no countdown is showing, and the get-code button can
	 * only be enabled at that value.
	 */
	int crrtime = 60;
	/**
	 * Assigned at the end of onCreate; time() posts to it, but only after a server reply, so it
	 * exists by then.
	 */
	Handler timehandler;
	/**
	 * Only one timer runs at a time: time() cancels the previous one before it creates a new one.
	 */
	Timer timer;

	// -------------------------------
	// ----------xml 变量-----------------
	private EditText reg_phone_forgetpassw, reg_captcha_forgetpassw;
	private Button btn_forgetpassw_one, btn_forgetpassw_get_captcha;
	// -------------------------------
	// -----------top------------
	private LinearLayout iv_top_left2;
	private ImageView iv_top_left, iv_top_right;
	private TextView top_title;
	private LinearLayout top_title2;
	TextView tv_binding_phone_tip;

	// --------------------------------
	/**
	 * 事件处理
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {

		public void onFocusChange(View view, boolean b) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The get-code button needs a non-empty phone and no countdown in progress; typing
			// during the countdown keeps it disabled.
			if (!Common.empty(reg_phone_forgetpassw.getText().toString()
					.trim()) && crrtime >= 60) {
				btn_forgetpassw_get_captcha.setEnabled(true);
			} else {
				btn_forgetpassw_get_captcha.setEnabled(false);
			}
			// The submit button depends only on the code field being non-blank; the six-digit
			// check happens on click.
			if (!Common.empty(reg_captcha_forgetpassw.getText().toString()
					.trim())) {
				btn_forgetpassw_one.setEnabled(true);
			} else {
				btn_forgetpassw_one.setEnabled(false);
			}

		}

	};

	/**
	 * 倒计时代码
	 */
	public void time() {
		// Restarting sets the count back to 60, so a second request starts a full countdown again.
		crrtime = 60;
		if (timer != null) {
			timer.cancel();
		}
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				Message message = new Message();
				message.what = 1;
				timehandler.sendMessage(message);
			}
		};
		// A daemon timer fires its first tick after one second and then every second, and each
		// tick reaches the Handler as a message with what 1.
		timer = new Timer(true);
		timer.schedule(task, 1000, 1000);
	}

	SmsContent smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword_one);
		initView();
		// 短信验证码自动填写, 关闭页面时注销
		smsContent = new SmsContent(this, reg_captcha_forgetpassw);
		setLister();
		initTopView();
		timehandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					// Each tick lowers the count by one, so the label shows "(59)重新获取" after the
					// first second; when it reaches 0 the button is restored.
					crrtime--;
					if (crrtime == 0) {
						btn_forgetpassw_get_captcha.setText("获取验证码");
						btn_forgetpassw_get_captcha.setEnabled(true);
						if (timer != null) {
							timer.cancel();
						}
						// 倒计时结束, 恢复为未计时状态
						crrtime = 60;
					} else {
						btn_forgetpassw_get_captcha.setText("(" + crrtime
								+ ")重新获取");
						btn_forgetpassw_get_captcha.setEnabled(false);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 初始化xml
	 */
	private void initView() {
		reg_phone_forgetpassw = (EditText) findViewById(R.id.reg_phone_forgetpassw);
		reg_captcha_forgetpassw = (EditText) findViewById(R.id.reg_captcha_forgetpassw);
		btn_forgetpassw_one = (Button) findViewById(R.id.btn_forgetpassw_one);
		btn_forgetpassw_get_captcha = (Button) findViewById(R.id.btn_forgetpassw_get_captcha);
		reg_phone_forgetpassw.addTextChangedListener(textWatcher);
		reg_captcha_forgetpassw.addTextChangedListener(textWatcher);
		tv_binding_phone_tip =(TextView) findViewById(R.id.tv_binding_phone_tip);
		tv_binding_phone_tip.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置监听事件
	 */

	private void setLister() {
		btn_forgetpassw_one.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				captcha = reg_captcha_forgetpassw.getText().toString().trim();
				// Only the length is checked here; a 6-character code is sent as it stands and the
				// server decides whether it matches.
				if (captcha.length() != 6) {
					Common.tip(BindingPhoneActivity.this, "请输入正确的6位数验证码");
				} else {
					new Captchacode().init(BindingPhoneActivity.this, null,
							true, "正在验证...").execute();
				}
			}
		});

		btn_forgetpassw_get_captcha.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phonecode = reg_phone_forgetpassw.getText().toString().trim();
				// The number is saved to phonecode before the request, and the bind call later
				// sends this saved value, not the current field text.
				if (phonecode.length() != 11) {
					Common.tip(BindingPhoneActivity.this, "请输入正确的手机号码");
				} else {
					new GetNewCaptcha().init(BindingPhoneActivity.this, null,
							true, "正在获取...").execute();
				}
			}
		});
	}

	/**
	 * 初始化顶部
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
		top_title.setText("绑定手机号");
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		myfinish();
	}

	// ------------------
	protected class Captchacode extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			// Sends the phone that received the code together with the code the user typed.
			return nnSyncApi.bind_phone(phonecode, captcha);
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(BindingPhoneActivity.this, "验证失败");

		}

		@Override
		protected void handleData(JSONObject jo, Map<String, Object> params)
				throws JSONException {
			try {
				int retCode = jo.getInt("code");
				if (retCode == ErrorCode.OK) {
					Common.tip(BindingPhoneActivity.this, "验证成功");
					// Stops the countdown so no more ticks reach the button while the screen
					// closes.
					if (timer != null) {
						timer.cancel();
					}
					// The local user record takes the new phone before update_gUser runs.
					userInfoManager.phone = phonecode;
					update_gUser();
					MobclickAgent.onEvent(BindingPhoneActivity.this, "bind_phone_success");
					myfinish();
				} else {
					Common.tip(BindingPhoneActivity.this, jo.getString("msg"));
				}
			} catch (Exception err) {
				// A reply without a code or message field ends here and shows the generic failure
				// tip.
				Common.tip(BindingPhoneActivity.this, "验证失败");
			}

		}

	}

	// ---------------获取手机码

	protected class GetNewCaptcha extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			return nnSyncApi.verifyPhone(phonecode, "bind");
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(BindingPhoneActivity.this, "获取验证码失败");

		}

		@Override
		protected void handleData(JSONObject jo, Map<String, Object> params)
				throws JSONException {
			int retCode = jo.getInt("code");
			if (retCode == ErrorCode.OK) {
				Common.tip(BindingPhoneActivity.this, "获取验证码成功");
				// The countdown only starts after the server confirms the code was sent, so a
				// failed request leaves the button usable.
				time();
			} else {
				Common.tip(BindingPhoneActivity.this, jo.getString("msg"));
			}

		}

	}

	@Override
	protected void onDestroy() {
		// Releases the SMS listener and stops the timer so no ticks are posted after the activity
		// is gone.
		smsContent.unregister();
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
