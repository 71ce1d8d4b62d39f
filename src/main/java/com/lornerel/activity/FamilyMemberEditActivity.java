/*
 * Lets a user edit one family member's avatar, nickname, inner name, birth date and gender, and
 * sends each change to the server as soon as it is made. The member bean arrives in the "data"
 * extra, and its fields are copied into string fields that updateView shows. Each edit handler
 * sets the new value and currentUpdataType, refreshes the views, then starts an updateUserinfo
 * task that sends only that one field. On success the task stores the server's reply in the local
 * database and reloads the bean. Back navigation returns that bean as "rdata" with RESULT_OK.
 * Avatar changes pass through a crop screen before the upload.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.adapter.NumericWheelAdapter;
import com.lornerel.adapter.OnWheelScrollListener;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.dialog.GenderDialog;
import com.lornerel.dialog.SelectPhotoDialog;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.BitmapUtil;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.Sys;
import com.lornerel.util.VAR;
import com.lornerel.view.CircleImageView;
import com.lornerel.view.WheelView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberEditActivity extends BaseActivity {

	private ImageView iv_top_left, iv_top_right;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	CircleImageView reg_family_edit_head_img;
	TextView tv_family_edit_nickname, tv_family_edit_innername,
			tv_family_edit_birth, tv_family_edit_gender;
	LinearLayout ll_family_edit_head_img, ll_family_edit_nickname,
			ll_family_edit_innername, ll_family_edit_birth,
			ll_family_edit_gender;
	/**
	 * Replaced by the bean from the launching intent in initDta, and again after each successful
	 * update. The top-left button and the back key return this bean.
	 */
	MyFamilyMemberBean fdata = new MyFamilyMemberBean();

	/**
	 * Pending values that updateView shows and that updateUserinfo reads when it builds a request.
	 * Gender is "M", "F" or anything else, which shows as blank.
	 */
	String nickname = "", innername = "", gender = "U", avatar = "",
			birth = "";
	/**
	 * First year on the birthday wheel. Wheel index i means year year_start + i, so 1990 is index
	 * 70.
	 */
	private final int year_start = 1920;
	private PopupWindow popup;
	private View brithdayView;

	/**
	 * Target file for a camera capture. It is set each time the avatar row is tapped and read back
	 * when PHOTO_HRAPH returns.
	 */
	private File phoneSavePath = null;
	/**
	 * Which field the next update task sends. It keeps the last edit type between tasks.
	 */
	int currentUpdataType = -1;
	/**
	 * Time of the last full-image launch, used to ignore taps within 2000 ms of it.
	 */
	private long mExitTime;
	/**
	 * Member id taken from the bean and passed to both the server update and the local reload.
	 */
	int uid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_member_edit);
		// Views are looked up before listeners are attached and before initDta and updateView
		// touch them. Moving these calls later would leave those fields null.
		initView();
		setLister();
		initTopView();
		initDta();
		updateView();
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
		top_title.setText("编辑");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		// Hands the current bean, which may have been reloaded after an update, back to the caller
		// as "rdata". onBackPressed does the same.
		iv_top_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("rdata", fdata);
				FamilyMemberEditActivity.this.setResult(Activity.RESULT_OK,
						intent);
				myfinish();

			}
		});
	}

	private void initView() {
		reg_family_edit_head_img = (CircleImageView) findViewById(R.id.reg_family_edit_head_img);
		tv_family_edit_nickname = (TextView) findViewById(R.id.tv_family_edit_nickname);
		tv_family_edit_innername = (TextView) findViewById(R.id.tv_family_edit_innername);
		tv_family_edit_birth = (TextView) findViewById(R.id.tv_family_edit_birth);
		tv_family_edit_gender = (TextView) findViewById(R.id.tv_family_edit_gender);
		ll_family_edit_head_img = (LinearLayout) findViewById(R.id.ll_family_edit_head_img);
		ll_family_edit_nickname = (LinearLayout) findViewById(R.id.ll_family_edit_nickname);
		ll_family_edit_innername = (LinearLayout) findViewById(R.id.ll_family_edit_innername);
		ll_family_edit_birth = (LinearLayout) findViewById(R.id.ll_family_edit_birth);
		ll_family_edit_gender = (LinearLayout) findViewById(R.id.ll_family_edit_gender);
	}

	private void setLister() {

		reg_family_edit_head_img.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Opens the full-size avatar view at most once per 2000 ms, so a quick double tap
				// does not start two screens.
				if (System.currentTimeMillis() - mExitTime > 2000) {
					Intent intent = new Intent(FamilyMemberEditActivity.this,
							OriginalImage.class);
					// The screen gets the thumbnail URL to show at once and the original URL for
					// the full image.
					intent.putExtra("display", Common.getAvatarThumbs(fdata.getAvatar()));
					intent.putExtra(
							"OriginalImageUrl", Common.getAvatarOriginals(fdata.getAvatar()));
					startActivity(intent);
					mExitTime = System.currentTimeMillis();
				}
			}
		});
		ll_family_edit_head_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request PHOTO_HRAPH in onActivityResult reads this path, so it must be set before the
				// dialog can start that request.
				phoneSavePath = new File(MyApplication.FILE_PATH_IMAGES_BIG
						+ userInfoManager.id + "headtemp" + ".jpg");
				SelectPhotoDialog dialog = new SelectPhotoDialog(
						FamilyMemberEditActivity.this, R.style.MyDialogStyle,
						phoneSavePath);
				dialog.show();
			}
		});

		ll_family_edit_nickname.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putInt("type", VAR.EDIT_NICKNAME);
				pBundle.putString("currentData", fdata.getNickname());
				openActivity(EditInfoActivity.class, pBundle, VAR.EDIT_NICKNAME);
			}
		});

		ll_family_edit_innername.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putInt("type", VAR.EDIT_INNERNAME);
				pBundle.putString("currentData", fdata.getInnername());
				openActivity(EditInfoActivity.class, pBundle, VAR.EDIT_INNERNAME);
			}
		});

		ll_family_edit_birth.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				brithdayView = LayoutInflater.from(
						FamilyMemberEditActivity.this).inflate(
						R.layout.year_month_day, null);
				final TextView title = (TextView) brithdayView
						.findViewById(R.id.wheel_title);
				final WheelView year = (WheelView) brithdayView
						.findViewById(R.id.wheel_year);
				final WheelView month = (WheelView) brithdayView
						.findViewById(R.id.wheel_month);
				final WheelView day = (WheelView) brithdayView
						.findViewById(R.id.wheel_day);
				title.setText("选择生日");
				// Seeds the wheels from the birth date shown on screen, or from 1990-1-1 when none
				// is shown.
				String tm = tv_family_edit_birth.getText().toString();
				if (Common.empty(tm))
					tm = "1990-1-1";
				Calendar old = Sys.StringToDate(tm, "yyyy-MM-dd");

				int tmp_year = old.get(Calendar.YEAR);
				// Calendar months are 0-based, so one is added here and removed again for the
				// wheel index.
				int tmp_month = old.get(Calendar.MONTH) + 1;
				int tmp_day = old.get(Calendar.DATE);

				Calendar c = Calendar.getInstance();
				// Years run from year_start to the current year. For example, a birth year of 1990
				// selects index 70.
				year.setAdapter(new NumericWheelAdapter(year_start, c
						.get(Calendar.YEAR), "%02d", "年"));
				year.setCyclic(true);
				year.setCurrentItem(tmp_year - year_start);

				month.setAdapter(new NumericWheelAdapter(1, 12, "%02d", "月"));
				month.setCyclic(true);
				month.setCurrentItem(tmp_month -1);

				// days of the stored birth month
				day.setAdapter(new NumericWheelAdapter(1, old
						.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d", "日"));
				day.setCyclic(true);

				day.setCurrentItem(tmp_day - 1);

				year.addScrollingListener(new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {

					}

					@Override
					public void onScrollingFinished(WheelView wheel) {
						// Rebuilds the day wheel for the chosen year and month. Example: year
						// index 70 and month index 1 mean February 1990, which has 28 days. A
						// selected day 31 (index 30) is above 27, so it resets to day 1.
						Calendar tmp = Calendar.getInstance();
						int _year_index = year.getCurrentItem();
						int _month_index = month.getCurrentItem();
						// avoid rolling into the next month on short months
						tmp.set(Calendar.DAY_OF_MONTH, 1);
						tmp.set(Calendar.YEAR, _year_index + year_start);
						tmp.set(Calendar.MONTH, _month_index);
						int _max_day_of_month = tmp
								.getActualMaximum(Calendar.DAY_OF_MONTH);
						day.setAdapter(new NumericWheelAdapter(1,
								_max_day_of_month, "%02d", "日"));
						if (day.getCurrentItem() > _max_day_of_month - 1) {
							day.setCurrentItem(0);
						}
					}
				});
				// Same recalculation as the year wheel, since either wheel can change the length
				// of the month.
				month.addScrollingListener(new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {

					}

					@Override
					public void onScrollingFinished(WheelView wheel) {
						Calendar tmp = Calendar.getInstance();
						int _year_index = year.getCurrentItem();
						int _month_index = month.getCurrentItem();
						// avoid rolling into the next month on short months
						tmp.set(Calendar.DAY_OF_MONTH, 1);
						tmp.set(Calendar.YEAR, _year_index + year_start);
						tmp.set(Calendar.MONTH, _month_index);
						int _max_day_of_month = tmp
								.getActualMaximum(Calendar.DAY_OF_MONTH);
						day.setAdapter(new NumericWheelAdapter(1,
								_max_day_of_month, "%02d", "日"));
						if (day.getCurrentItem() > _max_day_of_month - 1) {
							day.setCurrentItem(0);
						}
					}
				});
				Button btn_ok = (Button) brithdayView.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Wheel indexes map back to values. Year index 70, month index 2 and day
						// index 4 give "1990-03-05" with %02d padding.
						int nYear = year.getCurrentItem() + year_start;
						int nMonth = month.getCurrentItem() + 1;
						int nDay = day.getCurrentItem() + 1;
						FamilyMemberEditActivity.this.tv_family_edit_birth
								.setText(String.format("%02d-%02d-%02d", nYear,
										nMonth, nDay));
						popup.dismiss();
						// birth is read back from the view, so the value sent matches the text
						// shown.
						birth = tv_family_edit_birth.getText().toString()
								.trim();
						// This must be set before the task is made, because the task takes its
						// type from the shared field when it is created.
						currentUpdataType = VAR.EDIT_BIRTH;
						updateView();
						new updateUserinfo().init(null).execute();
					}
				});

				Button btn_cancel = (Button) brithdayView
						.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popup.dismiss();

					}
				});

				popup = new PopupWindow(brithdayView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				// A non-null background is set along with outside-touch and focus, so that
				// touching outside the popup or pressing back can close it.
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setAnimationStyle(R.style.ModePopupAnimation);
				popup.setOutsideTouchable(true);
				popup.setFocusable(true);
				popup.showAtLocation(ll_family_edit_birth, Gravity.CENTER, 0, 0);

			}
		});

		ll_family_edit_gender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				genserDialog();

			}
		});

	}

	private void initDta() {
		// Expects the launching intent to carry a MyFamilyMemberBean under "data". The avatar is
		// shown from its thumbnail URL.
		fdata = (MyFamilyMemberBean) getIntent().getExtras().get("data");
		uid = fdata.getId();
		MyApplication.finalbitmap.display(reg_family_edit_head_img, Common
				.getAvatarThumbs(fdata.getAvatar()));
		nickname = fdata.getNickname();
		innername = fdata.getInnername();
		gender = fdata.getGender();
		birth = fdata.getBirth();

	}

	/**
	 * Copies the pending string fields into the views. Gender "M" shows 男, "F" shows 女, and
	 * anything else leaves the label empty.
	 */
	private void updateView() {
		tv_family_edit_nickname.setText(nickname);
		tv_family_edit_innername.setText(innername);
		if ("M".equals(gender)) {
			tv_family_edit_gender.setText("男");
		} else if ("F".equals(gender)) {
			tv_family_edit_gender.setText("女");
		} else {
			tv_family_edit_gender.setText("");
		}
		tv_family_edit_birth.setText(birth);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, are ignored here, and so is the
		// call to super.
		if (android.app.Activity.RESULT_OK == resultCode) {
			// PHOTO_HRAPH and PHOTO_ALBUM only produce a file path and hand it to imageCrop. The crop screen
			// comes back as request 0, and only that path uploads. The EDIT_* requests each carry
			// the new text in the "rdata" extra.
			switch (requestCode) {
			case VAR.PHOTO_HRAPH:
				try {
					imageCrop(phoneSavePath.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VAR.PHOTO_ALBUM:
				try {
					// Resolves the gallery URI to a file path through the MediaStore DATA column.
					// A null cursor or an empty result leaves the avatar unchanged.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaColumns.DATA };
					Cursor cursor = managedQuery(selectedImage, filePathColumn,
							null, null, null);
					if (cursor != null) {
						int index = cursor
								.getColumnIndexOrThrow(MediaColumns.DATA);
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							String path = cursor.getString(index);
							imageCrop(path);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VAR.EDIT_NICKNAME:
				nickname = data.getStringExtra("rdata");
				currentUpdataType = VAR.EDIT_NICKNAME;
				updateView();
				new updateUserinfo().init(null).execute();
				break;
			case VAR.EDIT_INNERNAME:
				innername = data.getStringExtra("rdata");
				currentUpdataType = VAR.EDIT_INNERNAME;
				updateView();
				new updateUserinfo().init(null).execute();
				break;
			case VAR.EDIT_BIRTH:
				birth = data.getStringExtra("rdata");
				currentUpdataType = VAR.EDIT_BIRTH;
				updateView();
				new updateUserinfo().init(null).execute();
				break;
			case 0:
				// Request 0 is the crop screen, which returns the cropped file path in "path".
				String imagePath = data.getStringExtra("path");
				Log.i("_____info_____", imagePath);
				if (!Common.empty(imagePath)) {
					try {
						Bitmap headimage = BitmapUtil.getSmallBitmap(imagePath);
						reg_family_edit_head_img.setImageBitmap(headimage);
						// The scaled bitmap is written to a fixed per-user temp file, and that
						// path is what gets sent as the avatar.
						avatar = MyApplication.FILE_PATH_TEMP
								+ userInfoManager.id + "headtemp.jpg";
						// Any earlier file is deleted first, so the existence check below reflects
						// this save rather than a file left over from before.
						File file = new File(avatar);
						if (file.exists()) {
							file.delete();
						}
						BitmapUtil.saveBmp(headimage, avatar, 50);
						File file1 = new File(avatar);
						if (!file1.exists()) {
							Common.tip(this, "图片保存失败");
						} else {
							currentUpdataType = VAR.EDIT_AVATAR;
							// Unlike the text edits, which call init(null), the avatar upload
							// passes the activity and an uploading message to init.
							new updateUserinfo().init(this, null, true, "上传中...")
									.execute();
						}
					} catch (Exception e) {
						Common.tip(this, "图片保存失败");
					}
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Starts the crop screen with request code 0, which onActivityResult handles as the upload
	 * path.
	 */
	private void imageCrop(String headpath) {
		Intent i = new Intent(this, ImageFilterCropActivity.class);
		i.putExtra("path", headpath);
		startActivityForResult(i, 0);
	}

	private void genserDialog() {
		// The dialog gets the current gender. Each choice sets the new value and sends only the
		// gender field.
		GenderDialog tip = new GenderDialog(FamilyMemberEditActivity.this,
				gender);
		tip.setOnManListener(new GenderDialog.onSimpleOnManListener() {
			public void onMan() {
				FamilyMemberEditActivity.this.gender = "M";
				// Update gender in textview
				currentUpdataType = VAR.EDIT_GENDER;
				updateView();
				new updateUserinfo().init(null).execute();

			}
		});
		tip.setOnWoManlListener(new GenderDialog.onSimpleOnWomanListener() {
			public void onWoman() {
				FamilyMemberEditActivity.this.gender = "F";
				// Update gender in textview
				currentUpdataType = VAR.EDIT_GENDER;
				updateView();
				new updateUserinfo().init(null).execute();

			}
		});

		tip.show();

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("rdata", fdata);
		FamilyMemberEditActivity.this.setResult(Activity.RESULT_OK,
				intent);
		myfinish();
	}

	/**
	 * Sends one changed field to the server in the background. On success it syncs the local
	 * family record.
	 */
	protected class updateUserinfo extends AsyncHandle {
		int updataType = currentUpdataType;

		@Override
		protected String runTask(Map<String, Object> args) {
			String data = "";
			// Only the field picked by currentUpdataType when this task was made is sent, and
			// every other argument is null. Any other value, including the initial -1, sends
			// nothing and returns "".
			switch (updataType) {
			case VAR.EDIT_AVATAR:// 头像
				data = nnSyncApi.updateFamilyUserinfo(uid, null, null, null, null,
						null, avatar, null);
				break;
			case VAR.EDIT_NICKNAME:
				data = nnSyncApi.updateFamilyUserinfo(uid, nickname, null, null, null,
						null, null, null);
				break;
			case VAR.EDIT_INNERNAME:
				data = nnSyncApi.updateFamilyUserinfo(uid, null, innername, null,
						null, null, null, null);
				break;
			case VAR.EDIT_BIRTH:
				data = nnSyncApi
						.updateFamilyUserinfo(uid, null, null, null, null, null, null,
								birth);
				break;
			case VAR.EDIT_GENDER:
				data = nnSyncApi.updateFamilyUserinfo(uid, null, null, null, null,
						gender, null, null);
				break;
			default:
				break;
			}
			return data;
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> args)
				throws JSONException {
			// On ErrorCode.OK the reply's "data" object updates the stored family row, and the
			// member is reloaded by owner id and uid. fdata is replaced only when a bean is found;
			// otherwise the previous bean is kept. Any other code shows the message mapped to it.
			int retCode = json.getInt("code");
			if (retCode == ErrorCode.OK) {
				databaseapi.updateMyFamily(userInfoManager.id, json.getJSONObject("data"));
				MyFamilyMemberBean memberBean = databaseapi.loadOneMyFamily(userInfoManager.id, uid);
				if (!Common.empty(memberBean)) {
					fdata = memberBean;
				}
			} else {
				Common.tip(FamilyMemberEditActivity.this, ErrorCode
						.GetErrorMsg(retCode));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> args) {
			// Shows a generic failure tip (修改失败) when the task ends in error.
			Common.tip(FamilyMemberEditActivity.this, "修改失败");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start and onResume here pair with the page end and onPause below, under the
		// same "profile_edit" page name.
		MobclickAgent.onPageStart("profile_edit");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("profile_edit");
		MobclickAgent.onPause(this);
	}
}
