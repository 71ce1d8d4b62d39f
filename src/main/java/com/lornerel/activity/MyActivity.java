/*
 * Shows the profile tab: a header bar, the user's avatar and nickname, and rows that each open
 * another screen. onCreate sets the layout, then configures the header, then looks up the content
 * views, then attaches the row listeners; the listeners need the views found just before them. The
 * header's right icon opens a drop-down menu that is built on first tap and reused afterwards.
 * onResume reloads the avatar and name, so edits made on other screens show on return, and sets
 * the static foreground flag that onPause clears.
 */
package com.lornerel.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.util.Common;
import com.lornerel.view.CircleImageView;
import com.umeng.analytics.MobclickAgent;

public class MyActivity extends BaseActivity {
	// ===========================================================
	// Fields
	// ===========================================================
	
	private ImageView iv_top_left;
	/**
	 * Header container shown in place of the single left icon; its contents come from the layout.
	 */
	private LinearLayout iv_top_left2;
	private TextView top_title;
	/**
	 * 有时候是两个背着的图片
	 */
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	
	
	/**
	 * Null until the right header icon is first tapped; after that the same instance is reused.
	 */
	PopupWindow RightPopupWindow;
	/**
	 * Rows inside the popup's inflated view, assigned only when the popup is built.
	 */
	LinearLayout ll_family,ll_push_regards,ll_push_family_news,ll_add_date_tip;
	LinearLayout ll_my_info;
	CircleImageView riv_my_avatar;
	TextView tv_my_name;
	LinearLayout ll_familym,ll_regards,ll_setting,ll_my_news;
	
	/**
	 * Static, so it is shared by all instances; it is true only between onResume and onPause.
	 */
	public static boolean isForeground = false;
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.activity_my);
		
		initTopView();
		
		initView();
		setLister();
	}
	
	private void initTopView(){
		iv_top_left = (ImageView)findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout)findViewById(R.id.iv_top_left2);
		// Hides the plain left icon and shows the container version in its place.
		iv_top_left.setVisibility(View.GONE);
		iv_top_left2.setVisibility(View.VISIBLE);
		
		top_title = (TextView)findViewById(R.id.top_title);
		top_title2 = (LinearLayout)findViewById(R.id.top_title2);
		// Both title views are hidden, so this header shows no title text.
		top_title.setVisibility(View.GONE);
		top_title2.setVisibility(View.GONE);
		
		iv_top_right = (ImageView)findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.VISIBLE);
		iv_top_right.setImageResource(R.drawable.add_member);
		iv_top_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initPopuwindow();
			}
		});
	}
	
	private void initView(){
		ll_my_info = (LinearLayout) findViewById(R.id.ll_my_info);
		riv_my_avatar = (CircleImageView) findViewById(R.id.riv_my_avatar);
		tv_my_name = (TextView) findViewById(R.id.tv_my_name);
		
		// The avatar field is passed through Common.getAvatarThumbs and the result is given to the
		// shared image loader; onResume repeats this.
		MyApplication.finalbitmap.display(riv_my_avatar, Common.getAvatarThumbs( userInfoManager.avatar ) );
		
		// Concatenating with an empty string always yields a String; a null nickname would appear
		// as the text null.
		tv_my_name.setText(userInfoManager.nickname+"");
		
		ll_familym = (LinearLayout) findViewById(R.id.ll_familym);
		ll_regards = (LinearLayout) findViewById(R.id.ll_regards);
		ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
		ll_my_news = (LinearLayout) findViewById(R.id.ll_my_news);
	}
	
	private void setLister(){
		ll_my_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(MyInfoEditActivity.class);
				// The transition is applied to the parent activity, so these handlers expect this
				// screen to be embedded in one; getParent() returns null otherwise.
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		ll_familym.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(FamilyMemberActivity.class);
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		ll_regards.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(RegardsSendActivity.class);
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		ll_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(SettingActivity.class);
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		ll_my_news.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(MyFamilyNewsActivity.class);
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	private void initPopuwindow(){
		
		// Building the menu only once keeps its listeners and views across taps.
		if(RightPopupWindow == null){
			View mMenuView = LayoutInflater.from(MyActivity.this).inflate(R.layout.main_choose_popupwindow, null);  

			ll_family = (LinearLayout) mMenuView.findViewById(R.id.ll_family);  
			ll_push_regards = (LinearLayout) mMenuView.findViewById(R.id.ll_push_regards);  
			ll_push_family_news = (LinearLayout) mMenuView.findViewById(R.id.ll_push_family_news);  
			ll_add_date_tip = (LinearLayout) mMenuView.findViewById(R.id.ll_add_date_tip);  
			
			ll_family.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// Passes the action type 3 to the add-member screen.
					bundle.putInt("ACTION_TYPE", 3);
					openActivity(AddFamilyMemberActivity.class, bundle );
					getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
					// Each menu handler dismisses the popup after starting its screen, so the menu
					// is gone when the user returns.
					RightPopupWindow.dismiss();
				}
			});
			ll_push_regards.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle pBundle = new Bundle();
					pBundle.putInt("from", PushRegardsActivity.FROM_PUSH_REGARDS);
					openActivity(PushRegardsActivity.class,pBundle);
		        	getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		        	
		        	RightPopupWindow.dismiss();
		        	
		        	MobclickAgent.onEvent(MyActivity.this, "plus_add_regard");
				}
			});
			ll_push_family_news.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle pBundle = new Bundle();
					pBundle.putInt("from", PushRegardsActivity.FROM_push_news);
					openActivity(PushRegardsActivity.class,pBundle);
		        	getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		        	
		        	RightPopupWindow.dismiss();
				}
			});
			ll_add_date_tip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openActivity(AddDateTipActivity.class ,4);
					getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
					RightPopupWindow.dismiss();
				}
			});
			
			// The menu is half the screen width plus 60 pixels; for a 1080-pixel screen that is
			// 600. The final true makes it focusable.
			RightPopupWindow = new PopupWindow(mMenuView, mScreenWidth / 2 + 60,
					LayoutParams.WRAP_CONTENT, true);
			// 设置背景
			RightPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			// Together with the background set above, this lets a touch outside the popup dismiss
			// it.
			RightPopupWindow.setOutsideTouchable(true); 
			
			RightPopupWindow.setAnimationStyle(R.style.Popup_Animation_DownScale);
		}else{
			RightPopupWindow.getContentView();
		}
		// Runs for both a new and a reused popup, anchoring it just below the right header icon
		// with no offset.
		RightPopupWindow.showAsDropDown(iv_top_right, 0, 0 );
	}
	
	@Override
	public void onBackPressed() {
		// Back does not run the default finish; it calls the base class exit().
		exit();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Other code can read this flag to tell whether this screen is visible.
		isForeground = true;
		
		// Reloads the avatar and name on every resume, because MyInfoEditActivity may have changed
		// them.
		MyApplication.finalbitmap.display(riv_my_avatar, Common.getAvatarThumbs( userInfoManager.avatar ) );
		tv_my_name.setText(userInfoManager.nickname+"");
		
		MobclickAgent.onPageStart("my_face"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		isForeground = false;
		
		MobclickAgent.onPageEnd("my_face"); // 保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(this);
	}

}
