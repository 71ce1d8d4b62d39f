/*
 * Adds a family member, either by a typed phone number or by one picked from the device contacts.
 * A typed number goes straight to the add step once it is 11 characters long. A picked contact is
 * first looked up through the contacts provider, and a list dialog asks which number to use when
 * it has several. With ACTION_TYPE 0 or 3 the add step calls the server, stores the result and
 * shows a confirmation dialog whose dismissal opens an SMS draft to the new member. With any other
 * ACTION_TYPE the phone and name are only handed back to the caller as an activity result. The
 * fields phone and name are shared by every path and must be set before the add step starts.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.ListDialogAdapter;
import com.lornerel.dialog.SimpleListDialog;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFamilyMemberActivity extends BaseActivity {

	// -----------top------------
	private LinearLayout iv_top_left2;
	private ImageView iv_top_left, iv_top_right;
	private TextView top_title;
	private LinearLayout top_title2;
	// -------------------------------
	// ----------xml变量-----------------
	RelativeLayout rl_add_family_member;
	LinearLayout ll_add_member_phone;
	EditText reg_member_phone;
	Button btn_member_add;
	// -------------------------------
	// ----------总变量-----------------
	String phone = "";
	String name = "";
	/**
	 * Request code passed to startActivityForResult in requetContact and matched again in
	 * onActivityResult.
	 */
	private final static int REQUEST_CONTACT = 10;
	/**
	 * Numbers of the picked contact, one entry per phone row with spaces and dashes removed; the
	 * list dialog shows them and indexes into them.
	 */
	private String[] item;
	/**
	 * Chooses the add step: 0 or 3 call the server (3 also opens FamilyMemberActivity afterwards),
	 * any other value returns the number to the caller; it stays 0 when the starting intent has no
	 * extra.
	 */
	private int ACTION_TYPE = 0;
	SimpleListDialog listDialog;

	// -----------------------
	/**
	 * 事件处理
	 */
	private MyTextWatcher textWatcher = new MyTextWatcher() {

		public void onFocusChange(View view, boolean b) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The add button stays disabled while the trimmed input is empty, so the click handler
			// only ever sees non-blank text.
			String acct = reg_member_phone.getText().toString().trim();
			if (!Common.empty(acct)) {
				btn_member_add.setEnabled(true);
			} else {
				btn_member_add.setEnabled(false);
			}
		}

	};

	/**
	 * Filled from the server reply in GetSmsContent.handleData and used as the SMS body when the
	 * confirmation dialog closes.
	 */
	String sms_content = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_family_member);
		// initData must run first so ACTION_TYPE is set, and initView must run before setLister
		// because the listeners are attached to the views it looks up.
		initData();
		initView();
		setLister();
		initTopView();

	}

	/**
	 * 初始化顶部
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
		top_title.setText("添加亲友");
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	/**
	 * 初始化xml
	 */
	private void initView() {
		rl_add_family_member = (RelativeLayout) findViewById(R.id.rl_add_family_member);
		ll_add_member_phone = (LinearLayout) findViewById(R.id.ll_add_member_phone);
		reg_member_phone = (EditText) findViewById(R.id.reg_member_phone);
		reg_member_phone.addTextChangedListener(textWatcher);
		btn_member_add = (Button) findViewById(R.id.btn_member_add);
	}

	/**
	 * 设置监听
	 */
	private void setLister() {
		rl_add_family_member.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(AddFamilyMemberActivity.this,
						"add_friend_from_contacts");
				requetContact();
			}
		});
		btn_member_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(AddFamilyMemberActivity.this,
						"add_friend_by_phone");
				// Clears any name left over from an earlier contact pick, so a typed number is
				// saved without a name.
				name = "";
				phone = reg_member_phone.getText().toString().trim();
				// Only the length after trimming is checked, so "12345678901" passes while a
				// 10-digit input or one with an inner space is rejected.
				if (phone.length() != 11) {
					Common.tip(AddFamilyMemberActivity.this, "请输入您的11位手机帐号");
				} else {
					if (ACTION_TYPE == 0 || ACTION_TYPE == 3) {
						new GetSmsContent().init(AddFamilyMemberActivity.this,
								null, true, "请稍等...").execute();
					} else {
						fromBook();
					}

				}

			}
		});
	}

	private void initData() {
		try {
			ACTION_TYPE = getIntent().getIntExtra("ACTION_TYPE", 0);
		} catch (Exception e) {
			// 不做处理
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONTACT:
			// A null intent, as when the picker is cancelled, leaves phone and name unchanged and
			// starts nothing.
			if (data != null) {
				phone = "";
				name = "";
				Uri contactURI = data.getData();
				Cursor cursor = getContentResolver().query(contactURI, null,
						null, null, null);
				while (cursor.moveToNext()) {
					String contactId = cursor.getString(cursor
							.getColumnIndex(Contacts._ID));
					name = cursor.getString(cursor
							.getColumnIndex(Contacts.DISPLAY_NAME));
					String hasPhone = cursor.getString(cursor
							.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
					// A contact whose HAS_PHONE_NUMBER is 0 gets a format tip and is skipped, so
					// no add step starts for it.
					if (Integer.parseInt(hasPhone) == 0) {
						Common.tip(AddFamilyMemberActivity.this, "手机号格式错误");
						continue;
					}
					// -------------------------------------------------方法一
					try {
						// Reads every phone row for this contact id; phone keeps the last number
						// read and item keeps them all in order.
						Cursor result = getContentResolver()
								.query(Phone.CONTENT_URI,
										null,
										Phone.CONTACT_ID + " = "
												+ contactId,
										null, null);
						item = new String[result.getCount()];
						int resultindex = 0;
						while (result.moveToNext()) {
							phone = result.getString(result
									.getColumnIndex(Phone.NUMBER));

							// Dashes and spaces are removed, so "123-4567 8901" is stored as
							// "12345678901".
							phone = phone.replaceAll(" ", "");// 去掉空格
							phone = phone.replaceAll("-", "");// 去掉-

							item[resultindex] = phone;
							resultindex++;
						}
						result.close();
					} catch (Exception e) {
					}
					// --------------------------------------------------------
					// ---------------------方法二
					try {
						// When no phone rows were collected, the number is instead cut from the
						// contact URI: the part after "lookup", its next path segment, the part
						// after the first "i", and then its first 11 characters.
						if (Common.empty(item)) {

							String contactUri = contactURI.toString();
							phone = contactUri.split("lookup")[1]
									.split("/")[1].split("i")[1].substring(0,
									11);
							if (ACTION_TYPE == 0 || ACTION_TYPE == 3) {
								new GetSmsContent().init(
										AddFamilyMemberActivity.this, null,
										true, "请稍等...").execute();
							} else {
								fromBook();
							}
						} else {
							// Several numbers need a choice, so the list dialog takes over and
							// starts the add step itself; with exactly one, phone already holds
							// it.
							if (item.length > 1) {
								initListDialog();

							} else {
								if (ACTION_TYPE == 0 || ACTION_TYPE == 3) {
									new GetSmsContent()
											.init(AddFamilyMemberActivity.this,
													null, true, "请稍等...")
											.execute();
								} else {
									fromBook();
								}

							}
						}
						// -----------------------
					} catch (Exception e) {
					}
				}
				// Closed after the loop; the inner phone cursor is closed separately after its own
				// rows are read.
				cursor.close();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 请求通讯录
	 */
	public void requetContact() {
		Intent contactIntent = new Intent();
		contactIntent.setAction(Intent.ACTION_PICK);
		contactIntent.setData(Contacts.CONTENT_URI);
		startActivityForResult(contactIntent, REQUEST_CONTACT);
	}

	/**
	 * 发送短信
	 * 
	 * @param phone
	 * @param smsData
	 */
	public void sendSMS(String phone, String smsData) {
		Uri uri = Uri.parse("smsto:" + phone);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", smsData);
		startActivity(it);
	}

	YesNoDialog2 tip3;

	// ------------------------------------------
	private void initDialog3() {
		// The dialog shows the contact name when there is one; for a typed number name is empty,
		// so the phone is shown.
		String finalname = "".equals(name) ? phone : name;
		tip3 = new YesNoDialog2(AddFamilyMemberActivity.this, "您已成功添加  "
				+ finalname
				+ "  "
				+ "为家庭成员. 记得发送短信告诉Ta, 以便Ta能正常访问家庭与您互动");
		tip3.setHideCancel();
		tip3.setConfimButtonText("确  定");
		tip3.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				// Dismissing here also runs the dismiss listener, which sends the SMS and
				// finishes.
				tip3.dismiss();
				myfinish();
			}
		});
		tip3.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Opens an SMS draft to the new member with the server-provided text, so the SMS
				// step runs however the dialog is closed.
				sendSMS(phone, sms_content);
				Common.tip(AddFamilyMemberActivity.this, "操作成功");
				if (ACTION_TYPE == 3) {
					openActivity(FamilyMemberActivity.class);
				}
				myfinish();
			}
		});
		tip3.show();
	}

	// ---------------------------------------------------------
	// ---------------------------------------------------------

	private void initListDialog() {
		listDialog = new SimpleListDialog(this);
		// The adapter rows follow the order of item, so a tapped position maps straight back to a
		// number.
		listDialog.setAdapter(new ListDialogAdapter(this, item));

		listDialog
				.serOnSimpleListItemClikListener(new SimpleListDialog.onSimpleListItemClickListener() {

					@Override
					public void onItemClick(int postion) {
						listDialog.dismiss();
						// Replaces the last-read number with the one the user chose before the add
						// step reads phone.
						phone = item[postion];
						if (ACTION_TYPE == 0 || ACTION_TYPE == 3) {
							new GetSmsContent().init(
									AddFamilyMemberActivity.this, null, true,
									"请稍等...").execute();
						} else {
							fromBook();
						}

					}
				});

		listDialog.show();

	}

	/**
	 * 联系人
	 */
	private void fromBook() {
		Intent intent = new Intent();
		// Returns phone and name with RESULT_OK instead of calling the server; the caller reads
		// these extras.
		intent.putExtra("from", 2);
		intent.putExtra("phone", phone);
		intent.putExtra("name", name);
		this.setResult(Activity.RESULT_OK, intent);
		myfinish();
	}

	// ------------------------------------------
	protected class GetSmsContent extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> params) {
			// Sends the current phone and name fields, so they must be set before execute() is
			// called.
			return nnSyncApi.addFamilyMember(phone, name);
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(AddFamilyMemberActivity.this, "操作失败");
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params)
				throws JSONException {
			try {
				int retCode = json.getInt("code");
				// On success the reply must contain sms_content and a data object with an integer
				// id; any JSON error is silently ignored.
				if (retCode == ErrorCode.OK) {
					sms_content = json.getString("sms_content");
					JSONObject data = json.getJSONObject("data");
					// Stores the returned member data locally for the signed-in user before the
					// result is set.
					databaseapi.updateMyFamily(userInfoManager.id, data);
					int gid = data.getInt("id");
					Intent intent = new Intent();
					// The new member's id is returned to the caller as "gid" before the dialog
					// shows, so it is set even if the dialog closes the screen.
					intent.putExtra("gid", gid);
					AddFamilyMemberActivity.this.setResult(Activity.RESULT_OK,
							intent);
					initDialog3();
				} else {
					Common.tip(AddFamilyMemberActivity.this,
							json.getString("msg"));
				}
			} catch (Exception err) {
			}
		}

	}
}
