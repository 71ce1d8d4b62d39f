/*
 * Settings screen that sends taps to sub-screens (about, notification sound, feedback, password,
 * phone binding), checks for a newer app version on demand, and logs the user out after
 * confirmation. initView looks up the views before setLister attaches listeners to them. The
 * version check is an anonymous Version subclass whose showVersionState callback maps state codes
 * onto the version label and icon. Logout clears the stored user id and preferences and closes the
 * grouped screens before opening the login entry screen. Page start and end are reported to
 * analytics in onResume and onPause.
 */
package com.lornerel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.SpocketHelper;
import com.lornerel.util.Version;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class SettingActivity extends BaseActivity {

	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	private Button btn_quit;
	private TextView tv_feedback, tv_about, tv_news_tip, tv_change_password,
			tv_updata_state, tv_binding_phone;
	/**
	 * Assigned after setLister in onCreate; the listeners read it only on click, by which time it
	 * is set.
	 */
	private Context mContext;
	private RelativeLayout rl_update;
	private ImageView iv_updata_state;
	FeedbackAgent fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		setLister();
		initTopView();
		mContext = this;
		fb = new FeedbackAgent(this);
		fb.sync();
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
		top_title.setText("设置");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);

		iv_top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back arrow only finishes this screen, with no confirmation.
				myfinish();
			}
		});

	}

	private void initView() {
		tv_about = (TextView) findViewById(R.id.tv_about);
		tv_change_password = (TextView) findViewById(R.id.tv_change_password);
		rl_update = (RelativeLayout) findViewById(R.id.rl_update);
		btn_quit = (Button) findViewById(R.id.btn_quit);
		tv_updata_state = (TextView) findViewById(R.id.tv_updata_state);
		iv_updata_state = (ImageView) findViewById(R.id.iv_updata_state);
		// Until a check runs, the label shows "v" plus the installed package version and the state
		// icon stays hidden.
		iv_updata_state.setVisibility(View.GONE);
		tv_updata_state.setVisibility(View.VISIBLE);
		tv_updata_state.setText("v" + SpocketHelper.getPackageVersion(this));
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		tv_news_tip = (TextView) findViewById(R.id.tv_news_tip);
		tv_binding_phone = (TextView) findViewById(R.id.tv_binding_phone);
	}

	private void setLister() {
		tv_about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(AboutActivity.class);
				startAnimationLeftToRight();
			}
		});

		tv_news_tip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(NewsSoundSettingActivity.class);
				startAnimationLeftToRight();
			}
		});

		tv_feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(FeedbackActivity.class);
				startAnimationLeftToRight();
			}
		});

		tv_change_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(ChangePasswordActivity.class);
				startAnimationLeftToRight();
			}
		});

		// 检查最新版本
		rl_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the icon at the start of each check so an icon from an earlier result is
				// not shown while checking.
				iv_updata_state.setVisibility(View.GONE);
				Version gv = new Version(mContext, true, true) {

					@Override
					public void showVersionState(int what) {
						// Code 4 shows "new version" text with the icon, 3 shows downloading text
						// without the icon, and 2 restores the installed-version label and hides
						// the icon; any other code leaves the views unchanged.
						switch (what) {
						case 4: // 有新版本
							tv_updata_state.setText("有新版本");
							iv_updata_state
									.setImageResource(R.drawable.updata_state_n);
							tv_updata_state.setVisibility(View.VISIBLE);
							iv_updata_state.setVisibility(View.VISIBLE);
							break;
						case 3: // 下载中
							tv_updata_state.setText("正在下载最新版本");
							tv_updata_state.setVisibility(View.VISIBLE);
							iv_updata_state.setVisibility(View.GONE);
							break;
						case 2: // 已经是最新版本
							tv_updata_state.setText("v"
									+ SpocketHelper
											.getPackageVersion(SettingActivity.this));
							iv_updata_state
									.setImageResource(R.drawable.updata_state_y);
							tv_updata_state.setVisibility(View.VISIBLE);
							iv_updata_state.setVisibility(View.GONE);
							break;
						}
					}

					@Override
					public void showLatestVersion(String ver, String desc,
							String downloadurl, String date) {

					}

				};
				// Runs the check with a "checking" progress dialog; the outcome reaches the views
				// only through showVersionState.
				gv.init(mContext, null, true, "正在检查...").execute();
			}
		});

		btn_quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap builds and shows a new confirmation dialog, replacing the one held in
				// tip.
				initDialog();
			}
		});

		tv_binding_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(BindingPhoneActivity.class);
				startAnimationLeftToRight();
			}
		});

	}

	YesNoDialog2 tip;

	private void initDialog() {
		tip = new YesNoDialog2(SettingActivity.this, "确认要退出登录吗?");
		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			public void onCancel() {
				tip.dismiss();
				return;
			}
		});
		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
			public void onClick() {
				// The id is zeroed before the preferences are cleared; a failure in clearPref is
				// only printed, and logout still goes on.
				userInfoManager.id = 0;// 把用户ID清空
				try {
					userInfoManager.clearPref();// 清除preference数据
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closes every screen registered under "All" before the login entry screen is
				// opened.
				destroyGroup("All");
				openActivity(LoginBeforeActivity.class);
				myfinish();
				return;
			}
		});
		tip.show();
	}

	// 页面统计开始
	@Override
	public void onResume() {
		super.onResume();
		// onPageEnd in onPause uses the same "setup" name, so each visit is reported as one start
		// and end pair.
		MobclickAgent.onPageStart("setup");
		MobclickAgent.onResume(this);
	}

	// 页面统计结束
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("setup");
		MobclickAgent.onPause(this);
	}

}
