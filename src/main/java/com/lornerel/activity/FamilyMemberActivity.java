/*
 * Shows the current user's family members in a grid and works in two modes: managing the family
 * (ACTION_TYPE 0) or picking a recipient (ACTION_TYPE 1). The grid is first filled from the local
 * database. A background request then refreshes the database from the server and reloads the grid.
 * The adapter can ask, through nHandler, to pick a phone contact, whose chosen number and name are
 * returned to the caller. In manage mode a popup menu lets the user dissolve the family
 * (family_perm 1) or leave it, and on success every activity in the "All" group is closed.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.FamilyMemberAdaper;
import com.lornerel.adapter.ListDialogAdapter;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.dialog.SimpleListDialog;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberActivity extends BaseActivity {
	/**
	 * 0 shows the "My family" title and the popup menu; 1 shows the recipient picker and hides the
	 * current user from the grid.
	 */
	private int ACTION_TYPE = 0;
	private TextView top_title;
	private Activity mActivity;
	private LinearLayout top_title2;
	private GridView Grid_family_member;
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	/**
	 * Request codes for child activities; they are matched in onActivityResult together with
	 * REQUEST_CONTACT.
	 */
	public static final int MEMBER_DETAIL = 1;
	public static final int MEMBER_ADD = 2;

	private FamilyMemberAdaper myFAdaper;
	private ImageView iv_top_right;
	PopupWindow RightPopupWindow;
	Button bt_delete_family;
	private static final int REQUEST_CONTACT = 10;
	/**
	 * Phone numbers of the most recently picked contact, filled in onActivityResult and read by
	 * the selection list dialog.
	 */
	private String[] item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_family_member2);

		BaseActivity.addActToGroup("All", this);
 
		// initData must run before initView because the adapter is built with ACTION_TYPE, and
		// initView must run before updata, which fills that adapter.
		initData();
		initView();
		setLister();
		initTopView();
		updata();

		// Local data appears at once through updata; this request replaces it with the server list
		// when it succeeds.
		new GetMyFamilyMenber().init(this, null, false, "").execute();
		mActivity = this;
	}



	private void initData() {
		try {
			// A missing extra falls back to 0, the manage mode.
			ACTION_TYPE = getIntent().getIntExtra("ACTION_TYPE", 0);
		} catch (Exception e) {
		}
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
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setImageResource(R.drawable.more);
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});

		if(ACTION_TYPE == 0){
			iv_top_right.setVisibility(View.VISIBLE);
			top_title.setText("我的亲友");
		}else{
			iv_top_right.setVisibility(View.GONE);
			top_title.setText("选择接收人");
		}
		iv_top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initPopuwindow();
			}
		});
	}

	private void initView() {
		Grid_family_member = (GridView) findViewById(R.id.Grid_family_member);
		myFAdaper = new FamilyMemberAdaper(this, ACTION_TYPE, nHandler);
		Grid_family_member.setAdapter(myFAdaper);
	}
	


	private void setLister() {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; cancelled or failed children leave the grid untouched.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case MEMBER_DETAIL:
				Bundle extras = data.getExtras();
				MyFamilyMemberBean fdata = (MyFamilyMemberBean) extras.get("rdata");
				// The child returns the edited bean with the grid position it came from, so that
				// entry is replaced in place.
				myFAdaper.getFDatasList().set(extras.getInt("position"), fdata);
				myFAdaper.notifyDataSetChanged();
				break;
			case REQUEST_CONTACT:
					if (data != null) {
						phone = "";
						name = "";
						Uri uri = data.getData();
						Cursor cursor = getContentResolver()
								.query(uri, null, null, null, null);
						// For each contact row, the numbers are gathered from the phone table by
						// contact id.
						while (cursor.moveToNext()) {
							String contactId = cursor.getString(cursor
									.getColumnIndex("_id"));
							name = cursor.getString(cursor
									.getColumnIndex("display_name"));
							// 取得电话号码(可能存在多个号码)
							String hasPhone = cursor.getString(cursor
									.getColumnIndex("has_phone_number"));
							// has_phone_number is parsed as an integer; a value of 0 only shows a
							// tip and returns nothing.
							if (Integer.parseInt(hasPhone) == 0) {
								Common.tip(this, "手机号格式错误");
							} else {
								// 查询对应的联系人id的phone,可能有多个手机,针对多个号码的逻辑处理
								try {
									Cursor phones = getContentResolver().query(
											Phone.CONTENT_URI, null,
											Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
									// The array is sized to the cursor count, so every slot is
									// filled by the loop below.
									this.item = new String[phones.getCount()];
									int phoneIndex = 0;
									while (phones.moveToNext()) {
										phone = phones
												.getString(phones
														.getColumnIndex(Phone.NUMBER));// 取得电话号码

										// Spaces and hyphens are removed, so "138 0013-8000"
										// becomes "13800138000".
										phone = phone.replaceAll(" ", "");
										phone = phone.replaceAll("-", "");
										this.item[phoneIndex] = phone;
										phoneIndex++;
									}
									phones.close();
								} catch (Exception e) {
								}
								try {
									if(Common.empty(item)){
										// When Common.empty reports no numbers, the number is cut
										// from the URI text instead: the part after "lookup", then
										// its next path segment, then the part after the first
										// "i", keeping the first 11 characters. If any step
										// throws, the exception is swallowed and the activity
										// stays open.
										phone = uri.toString().split("lookup")[1].split("/")[1].split("i")[1].substring(0,11);
										fromBook();
									}else{
										// Several numbers need a choice from the list dialog; a
										// single number is returned directly.
										if(item.length > 1){
											initListDialog();
										}else{
											fromBook();
										}
									}
								} catch (Exception e) {}
							}
						}
						cursor.close();
					}
				break;

			case MEMBER_ADD:
				// In manage mode the new member is read back from the database by the returned gid
				// and put first in the grid; in picker mode the child's result is passed straight
				// to the caller.
				if (ACTION_TYPE == 0) {
					int gid = data.getIntExtra("gid", 0);
					MyFamilyMemberBean memberData = databaseapi.loadOneMyFamily(userInfoManager.id, gid);
					if (!Common.empty(memberData)) {
						myFAdaper.getFDatasList().add(0, memberData);
						myFAdaper.notifyDataSetChanged();
					}
				}else if(ACTION_TYPE == 1){
					setResult(RESULT_OK, data);
					myfinish();
				}
				break;
			}
			break;
		}
	}

	public void requetContact() {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/contact");
		startActivityForResult(intent, REQUEST_CONTACT);
	}

	/**
	 * Message 2 arrives through the handler given to the adapter, records an analytics event and
	 * opens the contact picker; every other code is ignored.
	 */
	Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				MobclickAgent.onEvent(mActivity, "add_friend_from_contacts");
				requetContact();
				break;
			default:
				break;
			}
		}
	};

	private void updata() {
		try {
			// Any exception here is swallowed, and the grid keeps whatever it held before.
			List<MyFamilyMemberBean> list = databaseapi.loadMyFamily(userInfoManager.id);
			if (ACTION_TYPE == 1) {
				for (int i = 0; i < list.size(); i++) {
					// Only the first entry whose id matches the current user is removed, so a
					// recipient picker never offers the user themself.
					if (list.get(i).getId() == userInfoManager.id) {
						list.remove(i);
						break;
					}
				}
			}
			myFAdaper.getFDatasList().clear();
			myFAdaper.getFDatasList().addAll(list);
			myFAdaper.notifyDataSetChanged();

		} catch (Exception e) {
		}
	}

	private void initPopuwindow() {
		// The popup is built once and reused, but the button state below is recomputed on every
		// open.
		if (RightPopupWindow == null) {
			View mMenuView = LayoutInflater.from(FamilyMemberActivity.this).inflate(
					R.layout.member_choose_popupwindow, null);

			bt_delete_family = (Button) mMenuView.findViewById(R.id.bt_delete_family);
			bt_delete_family.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					initDialog();
					RightPopupWindow.dismiss();
				}

			});

			// Width is half the screen plus 60 px; on a 1080 px screen that is 600 px.
			RightPopupWindow = new PopupWindow(mMenuView, mScreenWidth / 2 + 60, ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
			// A background drawable is set together with outside-touchable so that taps outside
			// the popup dismiss it.
			RightPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			RightPopupWindow.setOutsideTouchable(true);
			RightPopupWindow.setAnimationStyle(R.style.Popup_Animation_DownScale);
		} else {
			RightPopupWindow.getContentView();
		}

		if(userInfoManager.family_perm == 1){
			bt_delete_family.setText("解散家庭");
			// An owner can dissolve the family only when the list holds at most one member;
			// otherwise the button is disabled and greyed out.
			if(myFAdaper.getFDatasList().size()<=1){
				bt_delete_family.setEnabled(true);
				bt_delete_family.setTextColor(getResources().getColor(R.color.col_c));
			}else{
				bt_delete_family.setEnabled(false);
				bt_delete_family.setTextColor(getResources().getColor(R.color.col_b));
			}
		}else{
			bt_delete_family.setText("退出家庭");
			bt_delete_family.setEnabled(true);
		}
		
		RightPopupWindow.showAsDropDown(iv_top_right, 0, 0);
	}


	YesNoDialog2 tip;
	/**
	 * The dialog text depends on the same family_perm check that runFamily's task uses, so the
	 * confirmation always matches the request that is sent.
	 */
	private void initDialog() {
		if(userInfoManager.family_perm == 1){
			tip = new YesNoDialog2(mActivity,"确认解散家庭?");
			tip.setMsg2("解散后, 家庭内部所有图片和语音数据将丢失, 请慎重.");
		}else{
			tip = new YesNoDialog2(mActivity,"确认退出家庭？");
			tip.setMsg2("注意: 退出家庭后, 您将无法再与家庭成员互动. 如需再次进入家庭, 请与家庭管理员联系.");
		}
		tip.setcancelButtonText("取  消");
		tip.setConfimButtonText("确  定");

		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {

			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});

		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {

			@Override
			public void onClick() {
				new FamilyMenmber().init(mActivity, null, true, "请求中...").execute();
				tip.dismiss();
			}

		});

		tip.show();
	}

	/**
	 * Dissolves the family for an owner or removes the current user otherwise, with a progress
	 * message while the request runs.
	 */
	protected class FamilyMenmber extends AsyncHandle {
	
		@Override
		protected String runTask(Map<String, Object> params) {
			if(userInfoManager.family_perm == 1){
				return nnSyncApi.deleteFamily();
			}else{
				return nnSyncApi.deleteFamilyMenber(userInfoManager.id, 0);
			}
		}
		

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params) throws JSONException {
			int retCode = json.getInt("code");
			if (retCode == ErrorCode.OK.intValue()) {
				  try {
					  MobclickAgent.onEvent(mActivity, "quit_family");
					  Common.tip(mActivity, "操作成功");
					  // Closing the "All" group ends every activity registered in onCreate, and
					  // the family flag is cleared before the user is stored, so
					  // CreateFamilyActivity starts from a user without a family.
					  destroyGroup("All");
					  userInfoManager.family = 0;
					  update_gUser();
					  openActivity(CreateFamilyActivity.class);
					  myfinish();
				  }catch (Exception e) {
				}
			} else {
				// A non-OK code shows the server's message; errorFinally covers failures where no
				// result is handled.
				Common.tip(mActivity, json.getString("msg"));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(mActivity, "操作失败");
		}
	}

	
	SimpleListDialog listDialog;
	private void initListDialog() {
		listDialog = new SimpleListDialog(mActivity);
		listDialog.setAdapter(new ListDialogAdapter(mActivity ,item));
		listDialog.serOnSimpleListItemClikListener(new SimpleListDialog.onSimpleListItemClickListener() {

			@Override
			public void onItemClick(int postion) {
				listDialog.dismiss();
				// The tapped position indexes the item array shown by the adapter, so the chosen
				// number is returned together with the contact's name.
				phone = item[postion];
				fromBook();
			}
		});
		listDialog.show();
	}
	/**
	 * Contact number and name shared between onActivityResult, the list dialog and fromBook; both
	 * are reset before each contact is read.
	 */
	String phone = "";
	String name = "";
	private void fromBook() {
		Intent intent = new Intent();
		// "from" = 2 marks the result as coming from the address book, alongside the phone and
		// name extras.
		intent.putExtra("from", 2);
		intent.putExtra("phone", phone);
		intent.putExtra("name", name);
		setResult(RESULT_OK, intent);
		myfinish();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired with onPause under the same page name, so each visible period is
		// counted once.
		MobclickAgent.onPageStart("friends_face");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("friends_face");
		MobclickAgent.onPause(this);
	}
	
	protected class GetMyFamilyMenber extends AsyncHandle {

		@Override
		protected void errorFinally(Map<String, Object> params) {
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params)
				throws JSONException {
			try {
			int retCode = json.getInt("code");
			if (retCode == ErrorCode.OK.intValue()) {
				// On success the server array is written to the database and the grid is rebuilt
				// from it; if parsing or storing throws, the grid is still reloaded from the
				// database.
				myFAdaper.getFDatasList().clear();
				databaseapi.updateMyFamily(userInfoManager.id,json.getJSONArray("data"));
				updata();
			}
			}catch (Exception e) {
				updata();
			}
		}

		@Override
		protected String runTask(Map<String, Object> params) {
			return nnSyncApi.getFamilyMember();
		}
	}


}
