/*
 * First registration step: it reads an 11-character phone account and a password, checks both, and
 * asks the server for a signup verification code. The next button's click handler copies the
 * inputs into the acct and passwd fields and then starts GetCaptcha. GetCaptcha's runTask and its
 * success handler read those same fields, so they must be assigned before execute. On success,
 * both values travel in a Bundle to RegisterTwoActivity. The login link leaves the flow for
 * WXEntryActivity, while back and the top-left arrow both go through myfinish.
 */
package com.lornerel.activity;

import android.graphics.Paint;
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
import com.lornerel.wxapi.WXEntryActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOneActivity extends BaseActivity {

	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	
	private EditText reg_phone_register;//用户名输入框
	private EditText reg_password_register;//密码框
	private Button btn_register_one;//下一步按钮
	TextView tv_login;//登陆
	
	private TipDialog tip;

	/**
	 * Filled by the next button's click handler and read later by GetCaptcha, both for the request
	 * and for the Bundle; they hold the raw, untrimmed input.
	 */
	String acct="";//电话
	String passwd="";//密码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_one);
		// initView must run before setLister, which attaches listeners to the button and login
		// link that initView looks up.
		initView();
		setLister();
		initTopView();
		// Joins the "Register" group, the same key the login link later passes to destroyGroup.
		addActToGroup("Register",this);
	}
	private void initTopView(){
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
				myfinish();
			}
		});
	}

	private void initDialog(){
		tip =new TipDialog(this,"确认要放弃注册吗?");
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
	
	private void initView(){
		reg_phone_register=(EditText) findViewById(R.id.reg_phone_register);
		reg_password_register=(EditText) findViewById(R.id.reg_password_register);
		btn_register_one=(Button) findViewById(R.id.btn_register_one);
		
		// One watcher object serves both fields for focus and text events.
		reg_phone_register.setOnFocusChangeListener(textWatcher);
		reg_phone_register.addTextChangedListener(textWatcher);
		reg_password_register.setOnFocusChangeListener(textWatcher);
		reg_password_register.addTextChangedListener(textWatcher);
		tv_login=(TextView) findViewById(R.id.tv_login);//去登录界面
		tv_login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//给textview加下划线
	}

	private void setLister(){
		btn_register_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				acct = reg_phone_register.getText().toString();
				passwd = reg_password_register.getText().toString();

				// Only the length is tested: exactly 11 characters reaches the password check, and
				// a 10-character entry falls to the else branch. The unbraced if governs the whole
				// switch, and the else pairs with it.
				if(acct.length()==11)
				switch (Common.checkPassword(passwd)) {
				case 1:
					Common.tip(RegisterOneActivity.this, "密码应该是数字与字符的组合");
					break;
				case 2:
					Common.tip(RegisterOneActivity.this, "密码太短，请至少输入6个字符");
					break;
				case 3:
					Common.tip(RegisterOneActivity.this, "密码太长,请至多输入16个字符");
					break;
				default:
					// Each valid click builds a fresh GetCaptcha and starts it with a waiting
					// text.
					new GetCaptcha().init(RegisterOneActivity.this, null, true, "请稍等...").execute();
					break;
				}
				else{
				     Common.tip(RegisterOneActivity.this, "请输入您的11位手机帐号");
				}

			}
		});
		//去登录界面
		tv_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(WXEntryActivity.class);
				startAnimationLeftToRight();
				finish();
				// finish runs first, then destroyGroup clears the "Register" group that onCreate
				// joined.
				destroyGroup("Register");
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		// Back is routed through myfinish instead of the default handling, the same as the
		// top-left arrow.
		myfinish();
		}

	protected class GetCaptcha extends AsyncHandle {
			@Override
			protected void errorFinally(Map<String, Object> map) {
				Common.tip(RegisterOneActivity.this, "获取验证码失败");
			}

			@Override
			protected void handleData(JSONObject json, Map<String, Object> map) throws JSONException {
				// The code is compared with ErrorCode.OK; any other value shows the server's msg
				// text instead of moving on.
				int retCode = json.getInt("code");
				if (retCode == ErrorCode.OK) {
					Common.tip(RegisterOneActivity.this, "获取验证码成功");
					Bundle b=new Bundle();
					// The keys "phone" and "passwd" are what the next step must read from its
					// extras.
					b.putString("phone", acct);
					b.putString("passwd", passwd);
					openActivity(RegisterTwoActivity.class,b);
					startAnimationLeftToRight();
				} else {
					Common.tip(RegisterOneActivity.this, json.getString("msg"));
				}
			}
			@Override
			protected String runTask(Map<String, Object> map) {
				// Requests a code for acct with the "signup" purpose; acct was set by the click
				// handler just before execute.
				return nnSyncApi.verifyPhone(acct, "signup");
			}
		}
	
	 private MyTextWatcher textWatcher = new MyTextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	String acct = reg_phone_register.getText().toString().trim();
		       	String upwd = reg_password_register.getText().toString().trim();
				if (!Common.empty(acct) && !Common.empty(upwd)) {
				} 
		    }

			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		    }
		};
}
