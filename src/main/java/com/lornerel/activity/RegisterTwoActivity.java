/*
 * Second step of phone registration: it takes the phone number and password from the previous
 * screen, lets the user type or auto-fill a six-digit SMS code, and sends all three to the signup
 * API. A countdown on the resend button runs on a daemon Timer whose task posts messages to a
 * main-thread Handler. A fresh 60-second countdown starts on creation and after each successful
 * resend. On a successful signup the returned user and family ids are stored, the next step opens,
 * and the registration screens close as one group.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.dialog.TipDialog;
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

public class RegisterTwoActivity extends BaseActivity {

	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	/**
	 * Filled from the input on each submit click and read by signup1's runTask, so it must be set
	 * before execute() is called.
	 */
	String captcha = "";
	/**
	 * acct and passwd stay empty strings when the launching intent carries no extras.
	 */
	String acct = "";
	String passwd = "";
	private EditText reg_captcha_register;
	private Button btn_register_two, btn_get_new_captcha;

	SmsContent smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_two);
		initView();
		// 短信验证码自动填写, 关闭页面时注销
		smsContent = new SmsContent(this, reg_captcha_register);
		setLister();
		initTopView();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			acct = bundle.getString("phone");
			passwd = bundle.getString("passwd");
		}

		// Built here on the main thread, so handleMessage runs there and may touch the button; it
		// must exist before time() below, because the timer task sends to it.
		timehandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Example: starting from 60, the first tick shows "(59)重新获取", and the sixtieth
					// tick reaches 0, re-enables the button and cancels the timer.
					crrtime--;
					if (crrtime == 0) {
						btn_get_new_captcha.setText("重新获取");
						btn_get_new_captcha.setEnabled(true);
						timer.cancel();

					} else {
						btn_get_new_captcha.setText("(" + crrtime + ")重新获取");
						btn_get_new_captcha.setEnabled(false);
					}
					break;

				}
				super.handleMessage(msg);
			}

		};

		time();

		// Registering under "Register" lets destroyGroup("Register") after signup close this
		// screen together with the other registration screens.
		addActToGroup("Register", this);
	}

	private void initView() {
		reg_captcha_register = (EditText) findViewById(R.id.reg_captcha_register);
		btn_register_two = (Button) findViewById(R.id.btn_register_two);
		btn_get_new_captcha = (Button) findViewById(R.id.btn_get_new_captcha);
		reg_captcha_register.addTextChangedListener(textWatcher);
	}

	private MyTextWatcher textWatcher = new MyTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Common.empty(reg_captcha_register.getText().toString().trim());
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}
	};

	private void setLister() {

		btn_register_two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				captcha = reg_captcha_register.getText().toString().trim();
				// Only the trimmed length is checked: any length other than 6, including empty
				// input, shows a tip and sends nothing.
				if (captcha.length() != 6) {
					Common.tip(RegisterTwoActivity.this, "请输入正确的6位数验证码");
					return;
				} else {

					// Starts signup1 with a "please wait" progress dialog; its request uses the
					// acct, passwd and captcha fields.
					new signup1().init(RegisterTwoActivity.this, null, true,
							"请稍后...").execute();

				}

			}
		});
		btn_get_new_captcha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new code is requested on every tap, but the countdown restarts only when the
				// server answers OK.
				new GetNewCaptcha().init(RegisterTwoActivity.this, null, true,
						"获取验证码中...").execute();
			}
		});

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
		top_title.setText("注册");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);

		iv_top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as onBackPressed: opens LoginBeforeActivity and finishes this screen.
				openActivity(LoginBeforeActivity.class);
				myfinish();

			}
		});

	}

	TipDialog tip;
	Timer timer;
	Handler timehandler;
	/**
	 * Seconds left in the countdown; every time() call resets it to 60.
	 */
	int crrtime = 60;

	private void initDialog() {
		tip = new TipDialog(RegisterTwoActivity.this, "确认要放弃注册吗?");
		tip.setOnCancelListener(new TipDialog.onSimpleOnCancelListener() {
			public void onCancel() {
				tip.dismiss();
				return;
			}
		});
		tip.setOnConfimClickListener(new TipDialog.onSimpleOnClicklListener() {
			public void onClick() {
				openActivity(LoginBeforeActivity.class);
				myfinish();
				tip.dismiss();
				return;
			}
		});
	}

	/**
	 * Restarts the countdown: it resets crrtime, cancels any running timer so two timers never
	 * decrement together, and schedules a tick every second.
	 */
	public void time() {
		crrtime = 60;
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				timehandler.sendMessage(message);
			}
		};

		if (timer != null) {
			timer.cancel();
		}
		// The daemon flag keeps the timer thread from holding the process alive.
		timer = new Timer(true);

		timer.schedule(task, 1000, 1000); // first tick after 1s, then every 1s
	}

	@Override
	public void onBackPressed() {
		openActivity(LoginBeforeActivity.class);
		myfinish();
	}

	// 获取验证码
	protected class GetNewCaptcha extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> runData) {
			// Sends the stored phone number with the purpose "signup"; an empty acct is sent
			// unchanged.
			return nnSyncApi.verifyPhone(acct, "signup");
		}

		@Override
		protected void handleData(JSONObject json,
				Map<String, Object> minedata) throws JSONException {
			int retCode = json.getInt("code");
			// Only a code equal to ErrorCode.OK restarts the countdown; any other code shows the
			// server's msg text.
			if (retCode == ErrorCode.OK.intValue()) {
				Common.tip(RegisterTwoActivity.this, "获取验证码成功");
				time();
			} else {
				Common.tip(RegisterTwoActivity.this, json.getString("msg"));
				return;
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> runData) {
			Common.tip(RegisterTwoActivity.this, "获取验证码失败");
		}
	}

	// 验证验证码
	protected class signup1 extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> runData) {
			return nnSyncApi.signup1(acct, passwd, captcha);
		}

		@Override
		protected void handleData(JSONObject json,
				Map<String, Object> minedata) throws JSONException {
			int retCode = json.getInt("code");
			if (retCode == ErrorCode.OK.intValue()) {
				Common.tip(RegisterTwoActivity.this, "验证验证码成功");
				try {
					MobclickAgent.onEvent(RegisterTwoActivity.this,
							"signup_press_ok");
					// getInt throws JSONException when uid or fid is missing or not an int, and
					// the catch below then closes the registration group and this screen instead
					// of moving on.
					userInfoManager.id = json.getInt("uid");
					userInfoManager.family = json.getInt("fid");
					update_gUser();

					openActivity(RegisterThereActivity.class);
					myfinish();
					startAnimationLeftToRight();
					// Called after openActivity, so the next step has already been started when
					// the registration screens close.
					destroyGroup("Register");
				} catch (Exception e) {
					destroyGroup("Register");
					myfinish();
					Common.tip(RegisterTwoActivity.this, "更新用户资料失败");
				}
			} else {
				Common.tip(RegisterTwoActivity.this, json.getString("msg"));
				return;
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> runData) {
			Common.tip(RegisterTwoActivity.this, "验证验证码失败");
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the SMS auto-filler registered in onCreate and stops the countdown so no tick
		// is posted after the screen is gone.
		smsContent.unregister();
		timer.cancel();
		super.onDestroy();
	}
}
