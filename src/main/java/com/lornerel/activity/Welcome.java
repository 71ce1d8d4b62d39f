/*
 * Runs the launch screen: it holds the logo for three seconds, then shows a five-page guide the
 * first time this package version starts, and otherwise routes straight into the app. The guide
 * marks the version as seen in the "userinfo" preferences when its last-page button is pressed,
 * then takes the same route. checkFillInfo picks the next activity from the stored user record,
 * and doback wraps it so the welcome screen always finishes. anim slides a dot indicator between
 * pages, tracking the previously selected page in forep.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.lornerel.R;
import com.lornerel.db.MyDBUser;
import com.lornerel.util.Common;
import com.lornerel.util.SpocketHelper;
import com.lornerel.util.Sys;
import com.lornerel.util.UserInfoManager;
import com.lornerel.view.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class Welcome extends InstrumentedActivity {
	private LinearLayout iv_logo;
	private ViewPager viewpage;
	private ArrayList<View> viewlist;
	private SharedPreferences sp;

	RelativeLayout rl_load;
	CircleImageView riv_load1, riv_load2, riv_load3, riv_load4, riv_loading;
	/**
	 * Set to true on every onCreate and never reset within this class.
	 */
	public static boolean started=false;
	int forep = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		started=true;

		sp = this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		iv_logo = (LinearLayout) findViewById(R.id.load_iv);
		// Opacity goes from 1 to 1, so the animation only holds the logo on screen for 3000 ms;
		// its end callback drives what comes next.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
		alphaAnimation.setDuration(3000);
		iv_logo.setAnimation(alphaAnimation);
		rl_load =  (RelativeLayout) findViewById(R.id.rl_load);
		rl_load.setVisibility(View.GONE);

		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			// The preference key is the package version and defaults to true, so each new version
			// shows the guide once until its last-page button writes false.
			@Override
			public void onAnimationEnd(Animation arg0) {
				// 当前版本首次启动时先显示引导页，进入按钮写下该版本的标记
				if (sp.getBoolean(SpocketHelper.getPackageVersion(Welcome.this), true)) {
					showloading();
				} else {
					doback();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	/**
	 * If routing throws, the login-before screen opens instead; in every case this activity
	 * finishes, so back does not return to it.
	 */
	private void doback()
	{
		try {
			checkFillInfo(this);
		} catch (Exception e) {
			Intent intent = new Intent(this, LoginBeforeActivity.class);
			startActivity(intent);
		}finally{
			finish();
		}
	}
	private void showloading() {
		riv_load1 = (CircleImageView) findViewById(R.id.riv_load1);
		riv_load2 = (CircleImageView) findViewById(R.id.riv_load2);
		riv_load3 = (CircleImageView) findViewById(R.id.riv_load3);
		riv_load4 = (CircleImageView) findViewById(R.id.riv_load4);
		riv_loading = (CircleImageView) findViewById(R.id.riv_loading);

		iv_logo.setVisibility(View.GONE);
		viewpage = (ViewPager) findViewById(R.id.viewpager);
		viewlist = new ArrayList<View>();
		LayoutInflater li = LayoutInflater.from(this);
		View vi0 = li.inflate(R.layout.loading0, null);
		View vi1 = li.inflate(R.layout.loading1, null);
		View vi2 = li.inflate(R.layout.loading2, null);
		View vi3 = li.inflate(R.layout.loading3, null);
		View vi4 = li.inflate(R.layout.loading4, null);

		viewlist.add(vi0);
		viewlist.add(vi1);
		viewlist.add(vi2);
		viewlist.add(vi3);
		viewlist.add(vi4);

		PagerAdapter pageada = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return viewlist.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewlist.get(position));
			}

			public CharSequence getPageTitle(int position) {
				return null;
			}

			@Override
			public Object instantiateItem(View container, final int position) {
				((ViewPager) container).addView(viewlist.get(position));
				// The entry button lives on the last page, so its listener is attached only when
				// that page is instantiated; it is looked up through the activity after addView
				// has put the page into the pager.
				if (position == viewlist.size() - 1) {
					Button in = (Button) Welcome.this.findViewById(R.id.btn_welcome_in);
					in.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The seen flag is committed before routing, so the guide is skipped
							// on the next launch of this version.
							SharedPreferences.Editor edit = sp.edit();
							edit.putBoolean(SpocketHelper.getPackageVersion(Welcome.this), false);
							edit.commit();
							doback();
						}
					});
				}
				return viewlist.get(position);
			}

		};
		viewpage.setAdapter(pageada);
		viewpage.setOnPageChangeListener(new mListener());
	}

	class mListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			anim(arg0);
		}
	}

	/**
	 * Moves the indicator dot one 26 dp step per page change, starting from forep's slot; forep is
	 * then set to the new page.
	 */
	private void anim(int position) {

		// Arriving at page 4, the last, from an earlier page hides rl_load; the next change away
		// from page 4 shows it again without moving the dot.
		if (position > forep && position == 4) {
			rl_load.setVisibility(View.GONE);
		} else {
			if (forep == 4) {
				rl_load.setVisibility(View.VISIBLE);
			} else {
				// Example: going from page 1 to 2 with one = 26 dp in pixels, the dot moves from
				// one to 2 × one; going back from 2 to 1 it moves from 2 × one to one.
				int one = Sys.Dp2Px(this, 26);
				int fromOffset;
				int toOffset;
				if (position > forep) {
					fromOffset = forep * one;
					toOffset = fromOffset + one;
				} else {
					fromOffset = forep * one;
					toOffset = fromOffset - one;
				}
				Animation mAnimation = new TranslateAnimation(fromOffset, toOffset, 0, 0);
				if (mAnimation != null) {
					// setFillAfter keeps the dot at its end offset, since a TranslateAnimation
					// does not move the view's real position.
					mAnimation.setFillAfter(true);
					// 动画时间
					mAnimation.setDuration(300);
					// 开始动画
					riv_loading.startAnimation(mAnimation);
				}
			}
		}
		forep = position;

	}

	public void addShortCut()
	{
		return;
	
	}
	
	
	public void checkFillInfo(Activity curActivity)
	{
		MyDBUser dbUserTmp = UserInfoManager.getUserInfoInstance();
		// A null user record throws inside this try and the exception is printed; the null check
		// below then routes to login.
		try {
			dbUserTmp.loadFromPref();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dbUserTmp == null || dbUserTmp.isDataInvalid()) {
			// 如果未启动过或初始化失败走登陆流程
			Intent intentToLogin = new Intent(curActivity, LoginBeforeActivity.class);
			startActivity(intentToLogin);
		} else {

			// Routing: an incomplete profile goes to RegisterThereActivity; a complete one with an
			// empty token2 goes to login; otherwise family 0 opens CreateFamilyActivity and any
			// other value opens HomeActivity.
			if(dbUserTmp.info_completed==1)
			{
				if(Common.empty(dbUserTmp.token2))
				{
					Intent intentToLogin = new Intent(curActivity, LoginBeforeActivity.class);
					startActivity(intentToLogin);
				}else
				{
					//如果创建过家庭走主页
					if(dbUserTmp.family==0)
					{
						Intent iFamily = new Intent(curActivity, CreateFamilyActivity.class);
						startActivity(iFamily);
					}else {
						Intent iHome = new Intent(curActivity, HomeActivity.class);
						startActivity(iHome);
					}
				}
			}else
			{
						Intent intentToLogin = new Intent(curActivity, RegisterThereActivity.class);
						startActivity(intentToLogin);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(this);

		MobclickAgent.onPageStart("w_logo");
		MobclickAgent.onResume(Welcome.this); // 统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("w_logo");
		MobclickAgent.onPause(Welcome.this);
		 JPushInterface.onPause(this);
	}

	/**
	 * Returns a JSON string with "mac" and "device_id", or null if anything throws. device_id
	 * falls back to the MAC address when the telephony ID is empty, and then to ANDROID_ID when
	 * that is empty too.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			org.json.JSONObject json = new org.json.JSONObject();
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			String mac = wifi.getConnectionInfo().getMacAddress();
			// The MAC is stored under "mac" as read, even when it is also reused as device_id.
			json.put("mac", mac);

			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
