/*
 * Runs the second step of password recovery: it takes the phone number and verified code that step
 * one placed in the intent extras, checks the new password with Common.checkPassword and against
 * the repeat field, then sends phone, password and code through PasswordSet. A successful reset
 * closes the screen with a prompt to log in again; failures show the server's msg or a generic
 * tip. The back arrow and the system back key both just finish the screen.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.dialog.TipDialog;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 第二步设置密码
public class ForgetPasswdTwoActivity extends BaseActivity {

	private EditText reg_password_forgotpassw_new; // 新设置的密码
	private EditText reg_password_forgotpassw_repeat; // 重复密码
	private Button btn_forgotpassw_two; // 确定
	private ImageView iv_top_left; // 返回按钮
	private LinearLayout iv_top_left2;
	private ImageView iv_top_right;
	private TextView top_title;
	private LinearLayout top_title2;

	private TipDialog tip; // 提示框

	/**
	 * Read from the fields only when the confirm button is pressed; PasswordSet sends passwd2,
	 * which at that point equals passwd1.
	 */
	String passwd1 = "";
	String passwd2 = "";
	/**
	 * Filled from the "phone" and "vcode" extras set by ForgetPasswdOneActivity; they stay empty
	 * strings when the activity starts without extras.
	 */
	String phone = "";
	String vcode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword_two);
		initView();
		initDialog();
		setLister();
		initTopView();

		// Extras are read after the views are set up but before any click can start PasswordSet,
		// since clicks are only delivered once onCreate has returned.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			phone = b.getString("phone");
			vcode = b.getString("vcode");
		}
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
		top_title.setText("重设密码");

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
	 * 初始化页面内的对话框
	 */
	private void initDialog() {
		// Confirming finishes the activity and dismisses the dialog; cancelling only dismisses it
		// and stays on the page.
		tip = new TipDialog(this, "确认要放弃设置密码吗?");
		tip.setOnCancelListener(new TipDialog.onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		tip.setOnConfimClickListener(new TipDialog.onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				myfinish();
				tip.dismiss();
			}
		});
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		reg_password_forgotpassw_new = (EditText) findViewById(R.id.reg_password_forgotpassw_new);
		reg_password_forgotpassw_repeat = (EditText) findViewById(R.id.reg_password_forgotpassw_repeat);
		btn_forgotpassw_two = (Button) findViewById(R.id.btn_forgotpassw_two);

		reg_password_forgotpassw_new.addTextChangedListener(textWatcher);
		reg_password_forgotpassw_repeat.addTextChangedListener(textWatcher);

	}

	/**
	 * 输入变化监听
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String upwd1 = reg_password_forgotpassw_new.getText().toString()
					.trim();
			String upwd2 = reg_password_forgotpassw_repeat.getText().toString().trim();
			if (!Common.empty(upwd1)) {
				Common.empty(upwd2);
			}
		}

	};

	/**
	 * 设置监听器
	 */
	private void setLister() {

		btn_forgotpassw_two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unlike step one, the passwords are not trimmed, so leading or trailing spaces
				// count toward length and matching: "abc123" and "abc123 " are reported as
				// different.
				passwd1 = reg_password_forgotpassw_new.getText().toString();
				passwd2 = reg_password_forgotpassw_repeat.getText().toString();

				// Codes 1, 2 and 3 each show their own tip and stop; any other value is treated as
				// acceptable and moves on to comparing the two entries.
				int errNo = Common.checkPassword(passwd1);
				switch (errNo) {
				case 1:
					Common.tip(ForgetPasswdTwoActivity.this, "密码应该是数字与字符的组合");
					break;
				case 2:
					Common.tip(ForgetPasswdTwoActivity.this, "密码太短，请至少输入6个字符");
					break;
				case 3:
					Common.tip(ForgetPasswdTwoActivity.this, "密码太长,请至多输入16个字符");
					break;
				default:
					// The match check runs only after the first entry passes checkPassword, so the
					// second entry is never checked against the rules on its own.
					if (!passwd1.equals(passwd2)) {
						Common.tip(ForgetPasswdTwoActivity.this, "2次输入的密码不一样");
						return;
					}
					new PasswordSet().init(ForgetPasswdTwoActivity.this, null,
							true, "设置密码中...").execute();
					break;
				}

			}
		});
	}

	/**
	 * 设置密码
	 * 
	 */
	protected class PasswordSet extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			// vcode is the code already accepted in step one and is sent again with the new
			// password.
			return nnSyncApi.resetPassword(phone, passwd2, vcode);
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(ForgetPasswdTwoActivity.this, "设置密码失败");
			return;
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params)
				throws JSONException {
			int code = json.getInt("code");
			// Only OK finishes the screen; any other code keeps the entered passwords so the user
			// can retry after reading msg.
			if (code == ErrorCode.OK.intValue()) {
				Common.tip(ForgetPasswdTwoActivity.this, "设置密码成功,请重新登录");
				myfinish();
			} else {
				Common.tip(ForgetPasswdTwoActivity.this, json.getString("msg"));
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back finishes the screen directly through myfinish instead of the default handling.
		myfinish();
	}

}
