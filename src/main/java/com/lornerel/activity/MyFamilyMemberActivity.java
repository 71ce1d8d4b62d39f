/*
 * Runs a family-member screen that, when started with the extra ACTION_TYPE set to 1, instead lets
 * the user pick a phone contact and hands it back to the caller. onCreate reads the mode, wires
 * the views, fills the list from the local database through updata, and then starts
 * GetMyFamilyMenber, which stores the server's member list and reloads the screen from it. A
 * number comes from the typed field, from the contact picker or from a choice dialog, and lands in
 * the shared phone and name fields. In management mode GetSmsContent then adds it on the server,
 * puts the new member at the top and shows a dialog whose dismissal opens the SMS app; in picking
 * mode fromBook returns it. The top-right menu dissolves or leaves the family through
 * FamilyMenmber, chosen by family_perm.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.ListDialogAdapter;
import com.lornerel.adapter.MyFamilyMemberAdaper;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.dialog.SimpleListDialog;
import com.lornerel.dialog.SimpleListDialog.onSimpleListItemClickListener;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnCancelListener;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnClicklListener;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 亲友管理页面
 * 
 */
public class MyFamilyMemberActivity extends BaseActivity {
	/**
	 * Request code for the member detail screen; its result carries the edited bean under "rdata"
	 * and its list index under "position".
	 */
	public static final int MEMBER_DETAIL = 1;
	private static final int REQUEST_CONTACT = 10;// 选择联系人
	/**
	 * 0 为亲友管理 1 为选择联系人
	 */
	private int ACTION_TYPE = 0;
	private ListView my_family_member_list;
	private MyFamilyMemberAdaper myFAdaper;

	LinearLayout ll_add_member_phone;
	EditText reg_member_phone;
	Button btn_member_add;
	RelativeLayout rl_add_family_member;
	TextView tv_add_family_member_tip;

	/**
	 * phone and name are shared by the picking steps, GetSmsContent.runTask, initDialog3 and
	 * fromBook, so each step reads whatever the last pick wrote.
	 */
	String phone = "";
	String name = "";
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private ImageView iv_top_right;
	private TextView top_title;
	private LinearLayout top_title2;
	PopupWindow RightPopupWindow;
	YesNoDialog2 tip;// 确认取消对话框
	YesNoDialog2 tip3;// 确定对话框
	/**
	 * Numbers of the picked contact with spaces and dashes removed; shown in the choice dialog
	 * when there is more than one.
	 */
	private String[] item;
	SimpleListDialog listDialog;
	Button bt_delete_family;

	/**
	 * Enables the add button only while Common.empty does not report the trimmed input as empty;
	 * the 11-character rule is checked only on click.
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String acct = reg_member_phone.getText().toString().trim();
			if (!Common.empty(acct)) {
				btn_member_add.setEnabled(true);
			} else {
				btn_member_add.setEnabled(false);
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}

	};

	/**
	 * Filled from the server reply in GetSmsContent and used as the SMS body once the success
	 * dialog closes.
	 */
	String sms_content = "";

	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_family_member);
		// The "All" group is destroyed in FamilyMenmber after a successful dissolve or leave.
		addActToGroup("All", this);
		// initData must run first because initView passes ACTION_TYPE to the adapter, and initView
		// must run before initTopView, which writes to tv_add_family_member_tip in picking mode.
		initData();
		initView();
		setLister();
		initTopView();
		updata();

		// 获取服务器的亲友数据
		new GetMyFamilyMenber().init(this, null, false, "").execute();
		mActivity = this;
	}

	private void initData() {
		try {
			// A missing extra yields 0, so the screen defaults to management mode.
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
		iv_top_right.setImageResource(R.drawable.fm);
		iv_top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myfinish();
			}
		});
		if (ACTION_TYPE == 0) {
			iv_top_right.setVisibility(View.VISIBLE);
			top_title.setText("亲友");
		} else {
			iv_top_right.setVisibility(View.GONE);
			top_title.setText("选择联系人");
			tv_add_family_member_tip.setText("手机通讯录");
		}
		iv_top_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initPopuwindow();
			}
		});
	}

	private void initView() {
		ll_add_member_phone = (LinearLayout) findViewById(R.id.ll_add_member_phone);
		reg_member_phone = (EditText) findViewById(R.id.reg_member_phone);
		reg_member_phone.addTextChangedListener(textWatcher);
		btn_member_add = (Button) findViewById(R.id.btn_member_add);

		rl_add_family_member = (RelativeLayout) findViewById(R.id.rl_add_family_member);
		tv_add_family_member_tip = (TextView) findViewById(R.id.tv_add_family_member_tip);
		my_family_member_list = (ListView) findViewById(R.id.my_family_member_list);
		myFAdaper = new MyFamilyMemberAdaper(this, ACTION_TYPE);
		my_family_member_list.setAdapter(myFAdaper);
		if (ACTION_TYPE == 0) {
			// Only a family_perm of 1 shows the add controls, and that branch also clears the
			// "firstGuidance5" flag so the first visit is recorded once.
			if (userInfoManager.family_perm == 1) {
				rl_add_family_member.setVisibility(View.VISIBLE);
				ll_add_member_phone.setVisibility(View.VISIBLE);
				// 记录已首次进入亲友管理页面
				SharedPreferences sp = getSharedPreferences("guidance",
						Context.MODE_PRIVATE);
				boolean first = sp.getBoolean("firstGuidance5", true);
				if (first) {
					Editor edit = sp.edit();
					edit.putBoolean("firstGuidance5", false);
					edit.commit();
				}
			} else {
				ll_add_member_phone.setVisibility(View.GONE);
				rl_add_family_member.setVisibility(View.GONE);
			}

		} else {
			ll_add_member_phone.setVisibility(View.GONE);
			rl_add_family_member.setVisibility(View.VISIBLE);
		}
	}

	private void setLister() {
		rl_add_family_member.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(mActivity, "add_friend_from_contacts");
				requetContact();
			}
		});

		btn_member_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				name = "";
				phone = reg_member_phone.getText().toString().trim();
				// Only the length is checked: a 10-character entry is rejected and any
				// 11-character entry is sent, digits or not.
				if (phone.length() != 11) {
					Common.tip(MyFamilyMemberActivity.this, "请输入您的11位手机帐号");
				} else {
					new GetSmsContent().init(MyFamilyMemberActivity.this, null,
							true, "请稍等...").execute();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; MEMBER_DETAIL uses data without a null check, while
		// REQUEST_CONTACT checks it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case MEMBER_DETAIL:
				Bundle bundle = data.getExtras();
				MyFamilyMemberBean fdata = (MyFamilyMemberBean) bundle
						.get("rdata");
				// Replaces the entry at the returned index in place rather than reloading the
				// list.
				myFAdaper.getFDatasList().set(bundle.getInt("position"), fdata);
				myFAdaper.notifyDataSetChanged();
				break;
			case REQUEST_CONTACT:
				if (data != null) {
					phone = "";
					name = "";
					Uri contactURI = data.getData();
					Cursor cursor = this.getContentResolver().query(
							contactURI, null, null, null, null);
					// Walks each row of the picked contact; every row resets name and may start an
					// add or a return.
					while (cursor.moveToNext()) {
						String contactId = cursor.getString(cursor
								.getColumnIndex(Contacts._ID));
						name = cursor.getString(cursor
								.getColumnIndex(Contacts.DISPLAY_NAME));
						String pString = cursor.getString(cursor
								.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
						// 此人没有手机号
						if (Integer.parseInt(pString) == 0) {
							Common.tip(this, "手机号格式错误");
						} else {
							try {
								// Reads every phone row for the contact id; item is sized to the
								// row count and phone ends up holding the last number read.
								Cursor cursor2 = this.getContentResolver()
										.query(Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = " + contactId,
												null, null);

								item = new String[cursor2.getCount()];
								int i = 0;
								while (cursor2.moveToNext()) {
									phone = cursor2
											.getString(cursor2
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Strips separators, for example "123 4567-8901" becomes
									// "12345678901".
									phone = phone.replaceAll(" ", "");
									phone = phone.replaceAll("-", "");
									item[i] = phone;
									i++;
								}
								cursor2.close();
							} catch (Exception e) {
							}

							try {
								/**
								 * 查不到号码时, 从联系人URI中截取手机号
								 */
								if (Common.empty(item)) {

									phone = contactURI.toString()
											.split("lookup")[1].split("/")[1]
											.split("i")[1].substring(0, 11);
									if (ACTION_TYPE == 0) {
										new GetSmsContent().init(
												MyFamilyMemberActivity.this,
												null, true, "请稍等...").execute();
									} else {
										fromBook();
									}
								} else {
									// 如果此人包含多个手机号
									if (item.length > 1) {
										initListDialog();
									} else {
										// A single number is used directly, added in management
										// mode or returned in picking mode.
										if (ACTION_TYPE == 0) {
											new GetSmsContent()
													.init(MyFamilyMemberActivity.this,
															null, true,
															"请稍等...").execute();
										} else {
											fromBook();
										}
									}
								}
							} catch (Exception e) {
							}
						}
					}
					// Closed only after the loop; cursor2 is closed inside its own try.
					cursor.close();
				}
				break;
			default:
				break;
			}
		}
	}

	// 更新亲友列表
	private void updata() {
		try {
			// Loads the members stored locally for the current user id.
			List<MyFamilyMemberBean> list = databaseapi
					.loadMyFamily(userInfoManager.id);
			if (ACTION_TYPE == 1) {
				// 选择联系人的时候不需要把自己选进去
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getId() == userInfoManager.id) {
						list.remove(i);
						break;
					}
				}
			}

			// Appends without clearing, so a caller that reloads must clear the adapter list
			// first, as GetMyFamilyMenber does.
			myFAdaper.getFDatasList().addAll(list);
			myFAdaper.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the system contact picker; its result returns to onActivityResult under
	 * REQUEST_CONTACT.
	 */
	public void requetContact() {
		Intent contactIntent = new Intent();
		contactIntent.setAction(Intent.ACTION_PICK);
		contactIntent.setType("vnd.android.cursor.dir/contact");
		startActivityForResult(contactIntent, REQUEST_CONTACT);
	}

	public void sendSMS(String phone, String smsData) {
		// The smsto URI with an sms_body extra opens a messaging app with the recipient and text
		// filled in; the user still sends it.
		Uri uri = Uri.parse("smsto:" + phone);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", smsData);
		startActivity(it);
	}

	/**
	 * 右上角菜单按钮
	 */
	private void initPopuwindow() {
		// The popup and bt_delete_family are built once and reused on later taps; only the button
		// state below is refreshed each time.
		if (RightPopupWindow == null) {
			LayoutInflater inflater = LayoutInflater
					.from(this);
			View mMenuView = inflater.inflate(
					R.layout.member_choose_popupwindow, null);

			bt_delete_family = (Button) mMenuView
					.findViewById(R.id.bt_delete_family);
			bt_delete_family.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					initDialog();
					RightPopupWindow.dismiss();
				}
			});

			// Half the screen width plus 60 pixels wide; the background drawable plus outside
			// touch let taps outside close the focusable popup.
			RightPopupWindow = new PopupWindow(mMenuView, mScreenWidth / 2 + 60,
					LayoutParams.WRAP_CONTENT, true);
			RightPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			RightPopupWindow.setOutsideTouchable(true);
			RightPopupWindow
					.setAnimationStyle(R.style.Popup_Animation_DownScale);
		} else {
			RightPopupWindow.getContentView();
		}

		// An admin sees "dissolve", enabled only while the list holds at most one entry, e.g. 1
		// entry enables it and 2 grey it out; others see an always-enabled "leave".
		if (userInfoManager.family_perm == 1) {
			bt_delete_family.setText("解散家庭");
			if (myFAdaper.getFDatasList().size() <= 1) {
				bt_delete_family.setEnabled(true);
				bt_delete_family.setTextColor(getResources()
						.getColor(R.color.col_c));
			} else {
				bt_delete_family.setEnabled(false);
				bt_delete_family.setTextColor(getResources()
						.getColor(R.color.col_b));
			}
		} else {
			bt_delete_family.setText("退出家庭");
			bt_delete_family.setEnabled(true);
		}
		RightPopupWindow.showAsDropDown(iv_top_right, 0, 0);

	}

	/**
	 * 解散家庭,退出家庭
	 */
	private void initDialog() {
		// The warning text depends on family_perm; confirming starts FamilyMenmber, which picks
		// the matching server call by the same flag.
		if (userInfoManager.family_perm == 1) {
			// 管理员提醒
			tip = new YesNoDialog2(mActivity, "确认解散家庭?");
			tip.setMsg2("解散后, 家庭内部所有图片和语音数据将丢失, 请慎重.");
		} else {
			// 非管理员提醒
			tip = new YesNoDialog2(mActivity, "确认退出家庭？");
			tip.setMsg2("注意: 退出家庭后, 您将无法再与家庭成员互动. 如需再次进入家庭, 请与家庭管理员联系.");
		}

		tip.setcancelButtonText("取  消");
		tip.setConfimButtonText("确  定");
		tip.setOnCancelListener(new onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		tip.setOnConfimClickListener(new onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				new FamilyMenmber().init(mActivity, null, true, "请求中...")
						.execute();
				tip.dismiss();
			}
		});
		tip.show();
	}

	/**
	 * 新增手机号成功提醒
	 */
	private void initDialog3() {
		// Shows name when it is non-empty, otherwise phone; a typed number clears name, so it
		// shows the number.
		tip3 = new YesNoDialog2(mActivity, "您已成功添加  "
				+ ("".equals(name) ? phone : name)
				+ "  为家庭成员. 记得发送短信告诉Ta, 以便Ta能正常访问家庭与您互动");
		tip3.setHideCancel();
		tip3.setConfimButtonText("确  定");
		tip3.setOnConfimClickListener(new onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				tip3.dismiss();
			}
		});
		// The SMS screen and success tip come from dismissal, so they follow any way the dialog
		// closes, not only the confirm button.
		tip3.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				sendSMS(phone, sms_content);
				Common.tip(MyFamilyMemberActivity.this, "操作成功");
			}
		});
		tip3.show();
	}

	private void initListDialog() {
		listDialog = new SimpleListDialog(mActivity);
		// Dialog positions match indexes in item, so the clicked position picks the number
		// directly.
		listDialog.setAdapter(new ListDialogAdapter(mActivity, item));
		listDialog
				.serOnSimpleListItemClikListener(new onSimpleListItemClickListener() {
					@Override
					public void onItemClick(int postion) {
						listDialog.dismiss();
						/**
						 * 把手机号码更改为选中的手机号
						 */
						phone = item[postion];
						if (ACTION_TYPE == 0) {
							new GetSmsContent().init(MyFamilyMemberActivity.this,
									null, true, "请稍等...").execute();
						} else {
							fromBook();
						}
					}
				});
		listDialog.show();
	}

	// 返回选中的联系人
	private void fromBook() {
		// Returns the choice with "from" set to 2 plus phone and name, then closes the screen.
		Intent intent = new Intent();
		intent.putExtra("from", 2);
		intent.putExtra("phone", phone);
		intent.putExtra("name", name);
		setResult(Activity.RESULT_OK, intent);
		myfinish();
	}

	// 解散或退出家庭
	protected class FamilyMenmber extends AsyncHandle {
		@Override
		protected void errorFinally(Map<String, Object> args) {
			Common.tip(mActivity, "操作失败");
		}

		@Override
		protected void handleData(JSONObject result, Map<String, Object> args)
				throws JSONException {
			// On success the session is reset: the "All" group is destroyed, family is set to 0
			// and saved through update_gUser, and the user is sent to CreateFamilyActivity.
			int retCode = result.getInt("code");
			if (retCode == ErrorCode.OK) {
				try {
					Common.tip(mActivity, "操作成功");
					destroyGroup("All");
					userInfoManager.family = 0;
					update_gUser();
					openActivity(CreateFamilyActivity.class);
					myfinish();
				} catch (Exception e) {
				}
			} else {
				// Any other code shows the server's "msg" text.
				Common.tip(mActivity, result.getString("msg"));
			}
		}

		@Override
		protected String runTask(Map<String, Object> args) {
			// An admin deletes the whole family; anyone else removes their own id, with 0 as the
			// second argument.
			if (userInfoManager.family_perm == 1) {
				// 管理员删除整个家庭
				return nnSyncApi.deleteFamily();
			} else {
				return nnSyncApi
						.deleteFamilyMenber(userInfoManager.id, 0);
			}
		}
	}

	// 获取家庭成员
	protected class GetMyFamilyMenber extends AsyncHandle {
		/**
		 * Failures are ignored here, so the locally loaded list stays on screen.
		 */
		@Override
		protected void errorFinally(Map<String, Object> args) {
		}

		@Override
		protected void handleData(JSONObject result, Map<String, Object> args)
				throws JSONException {
			try {
				int retCode = result.getInt("code");
				if (retCode == ErrorCode.OK) {
					// Clears before reloading because updata appends; without this every member
					// would appear twice.
					myFAdaper.getFDatasList().clear();
					// The server's "data" array replaces the local copy, which updata then reads
					// back, so the list always reflects the database.
					databaseapi.updateMyFamily(userInfoManager.id,
							result.getJSONArray("data"));
					updata();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected String runTask(Map<String, Object> args) {
			return nnSyncApi.getFamilyMember();
		}
	}

	// 新增家庭成员
	protected class GetSmsContent extends AsyncHandle {
		@Override
		protected void errorFinally(Map<String, Object> args) {
			Common.tip(MyFamilyMemberActivity.this, "操作失败");
		}

		@Override
		protected void handleData(JSONObject result, Map<String, Object> args)
				throws JSONException {
			try {
				int retCode = result.getInt("code");
				if (retCode == ErrorCode.OK) {
					// Saved before initDialog3 so the SMS opened on dismissal carries the server's
					// text.
					sms_content = result.getString("sms_content");
					JSONObject jsonObject = result.getJSONObject("data");
					// The new member is stored, read back by its id and put first in the list; an
					// empty read skips the insert but the success dialog still shows.
					databaseapi.updateMyFamily(userInfoManager.id, jsonObject);
					int gid = jsonObject.getInt("id");
					MyFamilyMemberBean data = databaseapi.loadOneMyFamily(
							userInfoManager.id, gid);
					if (!Common.empty(data)) {
						myFAdaper.getFDatasList().add(0, data);
						myFAdaper.notifyDataSetChanged();
					}
					initDialog3();
				} else {
					Common.tip(mActivity, result.getString("msg"));
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected String runTask(Map<String, Object> args) {
			// Reads phone and name as they stand when the task runs, after the click or pick that
			// set them.
			return nnSyncApi.addFamilyMember(phone, name);
		}
	}

}
