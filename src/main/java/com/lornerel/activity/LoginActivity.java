/*
 * Signs a user in with a phone number and password. A text watcher enables the login button only
 * while both fields hold non-blank text. The click listener checks the number and password, then
 * copies them into the fields acct and passwd, which the Login task reads in runTask; these two
 * fields are the state the listener and the task share. On success, Login stores the returned user
 * data through userInfoManager and picks the next screen from info_completed and family, and code
 * 20003 opens a dialog that leads to password reset. The createFamily task, started from
 * initDialog, stores the new family id and opens the home screen.
 */
package com.lornerel.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnClicklListener;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;
import com.lornerel.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private ImageView iv_top_right;

	/**
	 * 手机号
	 */
	private EditText reg_phone_login;
	/**
	 * 密码
	 */
	private EditText reg_password_login;
	/**
	 * 忘记密码
	 */
	private TextView tv_forgotpassword;

	/**
	 * 意见反馈
	 */
	private TextView tv_our;

	private Button btn_login;
	private Button btn_weix_login;

	YesNoDialog2 tip;
	
	YesNoDialog2 Login20003tip;

	FeedbackAgent fb;

	/**
	 * UserLoginOnClickListener fills these with the trimmed field text just before Login executes,
	 * and Login.runTask reads them, so they must be set before the task starts.
	 */
	String acct = "";
	String passwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		fb = new FeedbackAgent(this);
		fb.sync();
		// initView must run before setLister, because setLister attaches listeners to btn_login
		// and the other views that initView looks up.
		initView();
		setLister();
		initTopView();
	}

	private void initView() {
		reg_phone_login = (EditText) findViewById(R.id.reg_phone_login);
		reg_password_login = (EditText) findViewById(R.id.reg_password_login);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_weix_login = (Button) findViewById(R.id.btn_weix_login);
		tv_forgotpassword = (TextView) findViewById(R.id.tv_forgotpassword);
		tv_forgotpassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_our = (TextView) findViewById(R.id.tv_our);
		tv_our.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Both fields share one watcher, so editing either of them re-checks whether login is
		// allowed.
		reg_phone_login.addTextChangedListener(textWatcher);
		reg_password_login.addTextChangedListener(textWatcher);
		RadioButton rd_server_1 = (RadioButton) findViewById(R.id.rd_server_1);
		RadioButton rd_server_2 = (RadioButton) findViewById(R.id.rd_server_2);
		RadioButton rd_server_3 = (RadioButton) findViewById(R.id.rd_server_3);
		// Each radio button overwrites the static Common.ServerUrl when tapped. Nothing here
		// resets it, so the choice holds for later requests until another button is tapped.
		rd_server_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Common.ServerUrl = "http://api.family-photos.example/";

			}
		});
		rd_server_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Common.ServerUrl = "http://192.168.0.110:88/";
			}
		});
		rd_server_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Common.ServerUrl = "http://192.168.0.102:8000/";
			}
		});
	}

	private void setLister() {
		btn_login.setOnClickListener(new UserLoginOnClickListener());
		btn_weix_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(WXEntryActivity.class);
				startAnimationLeftToRight();
			}
		});
		tv_forgotpassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openActivity(ForgetPasswdOneActivity.class);
				startAnimationLeftToRight();
			}
		});

		tv_our.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openActivity(FeedbackActivity.class);
				startAnimationLeftToRight();
			}
		});
	}

	/** 头部 */
	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);

		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.GONE);
		top_title2.setVisibility(View.VISIBLE);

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
	 * Builds and shows a new dialog on every call. Confirming starts createFamily with a progress
	 * message and then dismisses the dialog; cancelling only dismisses it.
	 */
	private void initDialog() {
		this.tip = new YesNoDialog2(this, "你没有加入任何家庭是否创建新家庭?");
		this.tip.setcancelButtonText("取消并退出");
		this.tip.setConfimButtonText("创建新家庭");

		this.tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			public void onCancel() {
				tip.dismiss();
			}
		});
		this.tip.setOnConfimClickListener(new onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				new createFamily().init(LoginActivity.this, null, true, "创建家庭中...").execute();
				tip.dismiss();
			}
		});
		this.tip.show();
	}

	/**
	 * 登录
	 */
	class UserLoginOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			acct = reg_phone_login.getText().toString().trim();
			passwd = reg_password_login.getText().toString().trim();
			// Only the length is checked here, so any 11 characters pass. For example, the
			// 10-character input 1380013800 shows the tip and the task never starts.
			if (acct.length() != 11) {
				Common.tip(LoginActivity.this, "请输入您的11位手机帐号");
			} else {
				// From the tips shown, return values 1, 2 and 3 mean a missing character mix, too
				// short and too long. Each of them returns without logging in; any other value
				// falls through to the Login task.
				switch (Common.checkPassword(passwd)) {
				case 1:
					Common.tip(LoginActivity.this, "密码应该是数字与字符的组合");
					return;
				case 2:
					Common.tip(LoginActivity.this, "密码太短，请至少输入6个字符");
					return;
				case 3:
					Common.tip(LoginActivity.this, "密码太长,请至多输入16个字符");
					return;
				default:
					break;
				}

				new Login().init(LoginActivity.this, null, true, "登录中...").execute();
			}
		}

	}
	
	/**
	 * setHideCancel is called before show. Confirming opens ForgetPasswdOneActivity with the slide
	 * animation and then dismisses the dialog.
	 */
	private void Login20003(String msg) {
		this.Login20003tip = new YesNoDialog2(this, msg);
		this.Login20003tip.setcancelButtonText("取消");
		this.Login20003tip.setHideCancel();
		this.Login20003tip.setConfimButtonText("确定");

		this.Login20003tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			public void onCancel() {
				Login20003tip.dismiss();
			}
		});
		this.Login20003tip.setOnConfimClickListener(new onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				openActivity(ForgetPasswdOneActivity.class);
				startAnimationLeftToRight();
				Login20003tip.dismiss();
			}
		});
		this.Login20003tip.show();
	}

	protected class Login extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			return nnSyncApi.login(acct, passwd);
		}

		@Override
		protected void handleData(JSONObject result, Map<String, Object> params)
				throws JSONException {
			// Any exception inside the success block shows the generic failure tip instead of
			// moving to another screen. For other codes, the server's msg is shown; if msg is
			// absent, getString throws JSONException to the caller.
			int retCode = result.getInt("code");
			if (retCode == ErrorCode.OK.intValue()) {
				try {
					MobclickAgent.onEvent(LoginActivity.this, "login_press_ok");
					JSONObject userJson = result.getJSONObject("data");
					userInfoManager.Json2DBUser(userJson);
					update_gUser();
					// If info_completed is 0, RegisterThereActivity opens without myfinish, so
					// this screen stays underneath. If info_completed is 1 and family is 5, the
					// home screen opens and this screen closes. If family is 0,
					// CreateFamilyActivity opens instead.
					if (userInfoManager.info_completed == 0) {
						openActivity(RegisterThereActivity.class);
					} else if (userInfoManager.family != 0) {
						openActivity(HomeActivity.class);
						Common.tip(LoginActivity.this, "登录成功");
						myfinish();
					} else {
						openActivity(CreateFamilyActivity.class);
						myfinish();
					}
				} catch (Exception e) {
					Common.tip(LoginActivity.this, "登录失败");
				}
			} else if (20003 == retCode) {
				String msgString = "您是被邀请注册用户, 为保障您的账号安全, 请点击下方【忘记密码】重新设置您的登录密码.";
				Login20003(msgString);
			} else {
				Common.tip(LoginActivity.this, result.getString("msg"));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(LoginActivity.this, "登录失败");
		}

	}

	/**
	 * 监听输入框
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// These locals hide the fields acct and passwd, so typing never changes the values
			// that Login sends. Those values are taken only when the button is clicked.
			String acct = reg_phone_login.getText().toString().trim();
			String upwd = reg_password_login.getText().toString().trim();
			if (!Common.empty(acct) && !Common.empty(upwd)) {
				btn_login.setEnabled(true);
			} else {
				btn_login.setEnabled(false);
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}
	};

	protected class createFamily extends AsyncHandle {
		@Override
		protected String runTask(Map<String, Object> params) {
			return nnSyncApi.createFamily();
		}

		@Override
		protected void handleData(JSONObject result, Map<String, Object> params)
				throws JSONException {
			// The new id is read from data.id, and family_perm is set to 1 before update_gUser
			// runs, so update_gUser sees both new values.
			int retCode = result.getInt("code");
			if (retCode == ErrorCode.OK.intValue()) {
				try {
					JSONObject fJson = result.getJSONObject("data");
					userInfoManager.family = fJson.getInt("id");
					userInfoManager.family_perm = 1;
					update_gUser();
					openActivity(HomeActivity.class);
					myfinish();
					Common.tip(LoginActivity.this, "创建家庭成功");
				} catch (Exception e) {
					Common.tip(LoginActivity.this, "创建家庭失败");
				}
			} else {
				Common.tip(LoginActivity.this, result.getString("msg"));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(LoginActivity.this, "创建家庭失败");
		}
	}

	@Override
	public void onBackPressed() {
		myfinish();
	}
}
