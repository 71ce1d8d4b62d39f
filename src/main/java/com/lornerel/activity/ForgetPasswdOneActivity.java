/*
 * Runs the first step of password recovery: the user requests an SMS code for an 11-digit phone
 * number, then submits the 6-digit code for checking. The get-code button stores the number in
 * phonecode and starts GetNewCaptcha; on success time() starts a one-second Timer whose ticks
 * reach timehandler, which counts crrtime down and locks the button until it reaches zero. The
 * next button reads captcha and starts Captchacode, which on success passes phone and code to
 * ForgetPasswdTwoActivity and closes this screen. onDestroy stops both the timer and the SMS
 * listener.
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
import com.lornerel.service.SmsContent;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

// 第一步 验证手机号 发送并输入验证码
public class ForgetPasswdOneActivity extends BaseActivity {

	private EditText reg_phone_forgetpassw; // 手机号
	private EditText reg_captcha_forgetpassw; // 验证码
	private Button btn_forgetpassw_one; // 下一步按钮
	private Button btn_forgetpassw_get_captcha; // 获取验证码

	private ImageView iv_top_left; // 返回上级
	private LinearLayout iv_top_left2;
	private TextView top_title; // 标签
	private LinearLayout top_title2;
	private ImageView iv_top_right; // 确定

	/**
	 * Read from the field only when the next button is pressed, then sent by Captchacode and
	 * passed on to step two.
	 */
	String captcha = "";
	/**
	 * Set only by the get-code button, so the number that gets verified is the one the code was
	 * sent to, even if the phone field was edited since.
	 */
	String phonecode = "";

	// 计时
	int crrtime = 60;
	/**
	 * Replaced on every time() call and cancelled when the countdown ends, on successful
	 * verification and on destroy; it stays null until the first successful code request, hence
	 * the null checks.
	 */
	Timer timer;
	Handler timehandler;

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

		// 计时
		timehandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread because the Handler was created in onCreate, so the
				// timer thread never touches the button or crrtime directly.
				switch (msg.what) {
				case 1:
					// Each tick subtracts one: after time() sets 60, the first tick shows
					// "(59)重新获取" and the sixtieth brings crrtime to 0, which re-enables the button
					// and cancels the timer so no further ticks arrive.
					crrtime--;

					if (crrtime == 0) {
						btn_forgetpassw_get_captcha.setText("获取验证码");
						btn_forgetpassw_get_captcha.setEnabled(true);
						if (timer != null)
							timer.cancel();
					} else {
						btn_forgetpassw_get_captcha.setText("(" + crrtime
								+ ")重新获取");
						btn_forgetpassw_get_captcha.setEnabled(false);
					}

					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};

	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		reg_phone_forgetpassw = (EditText) findViewById(R.id.reg_phone_forgetpassw);
		reg_captcha_forgetpassw = (EditText) findViewById(R.id.reg_captcha_forgetpassw);
		btn_forgetpassw_one = (Button) findViewById(R.id.btn_forgetpassw_one);
		btn_forgetpassw_get_captcha = (Button) findViewById(R.id.btn_forgetpassw_get_captcha);

		// textWatcher is a field initializer, so it already exists when onCreate calls initView;
		// both fields share it, and any edit re-evaluates whether the next button may be enabled.
		reg_phone_forgetpassw.addTextChangedListener(textWatcher);
		reg_captcha_forgetpassw.addTextChangedListener(textWatcher);

	}

	/**
	 * 输入变化监听，有验证码时才能点下一步
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			if (!Common.empty(reg_phone_forgetpassw.getText().toString().trim())) {
			}
			if (!Common.empty(reg_captcha_forgetpassw.getText().toString().trim())) {
				btn_forgetpassw_one.setEnabled(true);
			} else {
				btn_forgetpassw_one.setEnabled(false);
			}
		}

	};

	/**
	 * 设置监听器
	 */
	private void setLister() {
		btn_forgetpassw_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// phonecode is only filled by the get-code button, so this check also refuses
				// verification before a code was requested.
				if (phonecode.length() != 11) {
					Common.tip(ForgetPasswdOneActivity.this, "请输入有效的手机号码");
					return;
				}
				captcha = reg_captcha_forgetpassw.getText().toString().trim();
				// Example: "12345" has length 5 and stops here with a tip; only exactly six
				// characters after trimming go to the server.
				if (captcha.length() != 6) {
					Common.tip(ForgetPasswdOneActivity.this, "请输入正确的6位数验证码");
					return;
				}
				new Captchacode().init(ForgetPasswdOneActivity.this, null,
						true, "正在验证...").execute();
			}
		});
		btn_forgetpassw_get_captcha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				phonecode = reg_phone_forgetpassw.getText().toString().trim();
				if (phonecode.length() != 11) {
					Common.tip(ForgetPasswdOneActivity.this, "请输入有效的手机号码");
					return;
				}
				new GetNewCaptcha().init(ForgetPasswdOneActivity.this, null,
						true, "正在获取...").execute();
			}
		});
	}

	/**
	 * 初始化bar上的控件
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
		top_title.setText("验证手机号");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);

		iv_top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});

	}

	/**
	 * 计时
	 */
	public void time() {
		// Resetting to 60 restarts the countdown on every successful request; the button keeps its
		// current state until the first tick one second later.
		crrtime = 60;
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				timehandler.sendMessage(message);
			}
		};
		// Cancelling the previous timer keeps two timers from both decrementing crrtime, which
		// would halve the countdown.
		if (timer != null)
			timer.cancel();
		// A daemon Timer, so its thread does not keep the process alive; the task only posts
		// message 1 and leaves all UI work to timehandler.
		timer = new Timer(true);
		timer.schedule(task, 1000, 1000); // 延时1000ms后执行，1000ms执行一次
	}

	/**
	 * 获取验证码
	 * 
	 */
	protected class GetNewCaptcha extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			return nnSyncApi.verifyPhone(phonecode, "reset");
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(ForgetPasswdOneActivity.this, "获取验证码失败");
			return;
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params)
				throws JSONException {
			// Only an OK code starts the countdown; any other code shows the server's msg text and
			// leaves the button usable.
			int code = json.getInt("code");
			if (code == ErrorCode.OK.intValue()) {
				Common.tip(ForgetPasswdOneActivity.this, "获取验证码成功");
				time();
			} else {
				Common.tip(ForgetPasswdOneActivity.this, json.getString("msg"));
			}
		}

	}

	/**
	 * 验证
	 */
	protected class Captchacode extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			return nnSyncApi.checkVCode(phonecode, captcha, "reset");
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(ForgetPasswdOneActivity.this, "验证失败");
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params)
				throws JSONException {
			try {
				int code = json.getInt("code");
				if (code == ErrorCode.OK.intValue()) {
					Common.tip(ForgetPasswdOneActivity.this, "验证成功");
					// 清除计时
					if (timer != null)
						timer.cancel();
					// "phone" and "vcode" are the keys ForgetPasswdTwoActivity reads from its
					// extras and sends along with the new password.
					Bundle b = new Bundle();
					b.putString("phone", phonecode);
					b.putString("vcode", captcha);
					openActivity(ForgetPasswdTwoActivity.class, b);
					startAnimationLeftToRight();
					myfinish();
				} else {
					Common.tip(ForgetPasswdOneActivity.this, json.getString("msg"));
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void onDestroy() {
		// smsContent is created in onCreate, so it is non-null here; cancelling the timer stops
		// further ticks from posting to timehandler after the activity is destroyed.
		smsContent.unregister();
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}
}
