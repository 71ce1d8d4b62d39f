/*
 * Shows one family member's profile and lets the user call them, send regards, view the avatar
 * full size or edit it. onCreate reads the member bean and the list position from the intent
 * extras and shows them at once. refreshData then fetches fresh data from the server and redraws.
 * fdata is the shared state: every click listener reads it, while the refresh and the edit
 * screen's result replace or update it. On back, fdata and position go back to the caller with
 * RESULT_OK, so the caller can update its list entry.
 */
package com.lornerel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.view.CircleImageView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员详情activity
 */
public class FamilyMemberDetailActivity extends BaseActivity {

	//top
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	
	/**
	 * Request code for the edit screen, matched again in onActivityResult.
	 */
	public static final int EDIT_INFO = 1;
	
	
	CircleImageView reg_family_detail_head_img;
	TextView tv_family_detail_nickname;
	TextView tv_phone;
	TextView tv_family_detail_phone;
	TextView tv_family_detail_gender;
	TextView tv_family_detail_birth;
	TextView tv_no_family;
	TextView tv_send_regard;
	
	/**
	 * Time of the last avatar tap that opened the image viewer, used to ignore repeat taps.
	 */
	private long mExitTime;
	
	MyFamilyMemberBean fdata = new MyFamilyMemberBean();
	
	
	/**
	 * Index supplied by the caller and returned unchanged by doback.
	 */
	int position = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_member_detail);
		
		// initView must run before setLister, because the listeners are attached to the fields it
		// fills.
		initView();
		setLister();
		initTopView();
		
		Bundle bundle = getIntent().getExtras();
		// Expects the starting intent to carry extras holding a "data" MyFamilyMemberBean, since
		// initDta reads it straight away.
		fdata = (MyFamilyMemberBean) bundle.get("data");
		position = bundle.getInt("position", 0);
		
		// Shows the passed data first; the refresh later updates this same bean and calls initDta
		// again.
		initDta();
		new refreshData().init(null).execute();
		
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
		top_title.setText("个人信息");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		// Stays hidden until the refresh confirms that the user may edit this member.
		iv_top_right.setVisibility(View.GONE);
		iv_top_right.setImageResource(R.drawable.edit);
		
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doback();
			}
		});
		
		iv_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("data", fdata);
				openActivity(FamilyMemberEditActivity.class,pBundle,EDIT_INFO);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
	}

	private void initView() {
		reg_family_detail_head_img = (CircleImageView) findViewById(R.id.reg_family_detail_head_img);
		tv_family_detail_nickname = (TextView) findViewById(R.id.tv_family_detail_nickname);
		tv_family_detail_phone = (TextView) findViewById(R.id.tv_family_detail_phone);
		tv_family_detail_gender = (TextView) findViewById(R.id.tv_family_detail_gender);
		tv_family_detail_birth = (TextView) findViewById(R.id.tv_family_detail_birth);
		tv_no_family = (TextView) findViewById(R.id.tv_no_family);
		tv_send_regard = (TextView) findViewById(R.id.tv_send_regard);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
	}

	private void setLister() {
		
		reg_family_detail_head_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Debounce: a tap at time T opens the viewer and stores T, a tap at T+1500 ms is
				// ignored, and a tap at T+2100 ms opens it again.
				if (System.currentTimeMillis() - mExitTime > 2000) {
					Intent intent = new Intent(FamilyMemberDetailActivity.this, OriginalImage.class);
					intent.putExtra("display", Common.getAvatarThumbs(fdata.getAvatar()));
					intent.putExtra("OriginalImageUrl", Common.getAvatarOriginals(fdata.getAvatar()));
					startActivity(intent);
					mExitTime = System.currentTimeMillis();
				}
			}
		});
		
		tv_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in and does not place
				// the call.
				Intent intent=new Intent("android.intent.action.DIAL",Uri.parse("tel:" + fdata.getPhone()));
				startActivity(intent);
				startAnimationLeftToRight();
				MobclickAgent.onEvent(FamilyMemberDetailActivity.this, "make_call");
			}
		});
		
		tv_send_regard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FamilyMemberDetailActivity.this, PushRegardsActivity.class);
				intent.putExtra("avatar", fdata.getAvatar());
				intent.putExtra("uid", fdata.getId());
				intent.putExtra("from", PushRegardsActivity.FROM_PUSH_REGARDS_CONFIRM);
				startActivity(intent);
				startAnimationLeftToRight();
				MobclickAgent.onEvent(FamilyMemberDetailActivity.this, "profile_add_regard");
			}
		});
	}
	
	
	private void initDta() {
		MyApplication.finalbitmap.display(reg_family_detail_head_img, Common.getAvatarThumbs(fdata.getAvatar()));
		tv_family_detail_nickname.setText(fdata.getNickname());
		tv_family_detail_phone.setText(String.valueOf(fdata.getPhone()));
		
		// The server codes "M" and "F" map to male and female labels, and any other value leaves
		// the field blank.
		if ("M".equals(fdata.getGender())) {
			tv_family_detail_gender.setText("男");
		} else if("F".equals(fdata.getGender())){
			tv_family_detail_gender.setText("女");
		} else {
			tv_family_detail_gender.setText("");
		}
		
		tv_family_detail_birth.setText(fdata.getBirth());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit keeps the current fdata.
		if(RESULT_OK == resultCode){
			switch (requestCode) {
			case EDIT_INFO:
				// Expects the edit screen's result intent to carry extras holding "rdata".
				MyFamilyMemberBean rdata = (MyFamilyMemberBean) data.getExtras().get("rdata");
				// fdata is replaced only when Common.empty reports rdata as not empty.
				if (!Common.empty(rdata)) {
					fdata = rdata;
					initDta();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Always reports RESULT_OK, even with no changes, so the caller receives any fields the
	 * refresh updated.
	 */
	protected void doback(){
		Intent intent = new Intent();
		intent.putExtra("rdata", fdata);
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		myfinish();
	}
	
	@Override
	public void onBackPressed() {
		doback();
	}
	
	/**
	 * 获取个人信息
	 */
	protected class refreshData extends AsyncHandle{
		
		@Override
		protected String runTask(Map<String, Object> params) {
			// Looks up the member by the id of the bean received in onCreate.
			return nnSyncApi.getFamilyMemberInfo(fdata.getId());
		}
		
		@Override
		protected void handleData(JSONObject json,Map<String, Object> params) throws JSONException {
			// Any exception, such as a missing JSON key, is caught and dropped; fields already set
			// stay in fdata, but the screen is not redrawn.
			try {
				int retCode = json.getInt("code");
				if(retCode ==ErrorCode.OK)
				{
					JSONObject fJSONObject = json.getJSONObject("data");
					
					// Updates the existing bean in place, so doback returns the refreshed object.
					fdata.setId(fJSONObject.getInt("id"));
					fdata.setNickname(fJSONObject.getString("nickname"));
					fdata.setAvatar(fJSONObject.getString("avatar"));
					fdata.setInnername(fJSONObject.getString("innername"));
					fdata.setPhone(fJSONObject.getString("phone"));
					fdata.setBirth(fJSONObject.getString("birth"));
					fdata.setGender(fJSONObject.getString("gender"));
					fdata.setFamily(fJSONObject.getInt("family"));
					
					// The edit button shows only when the current user has family_perm 1 and
					// belongs to the same family as this member.
					if (userInfoManager.family_perm == 1 && userInfoManager.family == fdata.getFamily()) {
						iv_top_right.setVisibility(View.VISIBLE);
					} else {
						iv_top_right.setVisibility(View.GONE);
					}
					
					// The notice shows when the member's family differs from the current user's
					// family.
					if (userInfoManager.family != fdata.getFamily()) {
						tv_no_family.setVisibility(View.VISIBLE);
					} else {
						tv_no_family.setVisibility(View.GONE);
					}
					
					initDta();
				}else if (retCode == ErrorCode.OBJECT_NOT_FOUND) {
					Common.tip(FamilyMemberDetailActivity.this, ErrorCode.GetErrorMsg(retCode));
				}else
				{
					Common.tip(FamilyMemberDetailActivity.this, json.getString("msg"));
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected void errorFinally(Map<String, Object> params) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The "profile_view" page is started here and ended in onPause, so the two calls stay
		// paired.
		MobclickAgent.onPageStart("profile_view");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("profile_view");
		MobclickAgent.onPause(this);
	}
	
}
