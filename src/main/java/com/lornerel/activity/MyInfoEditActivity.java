/*
 * Lets the signed-in user view and edit their profile: avatar, nickname, gender and birthday, plus
 * a row that opens phone binding. onCreate copies the profile from userInfoManager into the
 * nickname, gender, avatar and birth fields and renders them. Each edit changes one field, sets
 * currentUpdataType and starts an updateUserinfo task that sends only that field; on an OK reply
 * the returned user data is stored through userInfoManager. Avatar changes pass through a chain of
 * activity results: camera or album, then the crop screen under request code 0, then local save
 * and upload.
 */
package com.lornerel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoEditActivity extends BaseActivity {
	
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private ImageView iv_top_right;
	private TextView top_title;
	private LinearLayout top_title2;
	
	
	CircleImageView reg_my_edit_head_img;
	TextView tv_my_edit_nickname;
	TextView tv_my_edit_birth;
	TextView tv_my_edit_gender;
	TextView tv_my_phone;
	LinearLayout ll_my_edit_head_img;
	LinearLayout ll_my_edit_nickname;
	LinearLayout ll_my_edit_gender;
	LinearLayout ll_my_edit_birth;
	LinearLayout ll_my_phone;
	private View brithdayView;
	/**
	 * First year on the birthday year wheel; wheel index i stands for year year_start + i, so 1990
	 * sits at index 70.
	 */
	private final int year_start=1920;
	private PopupWindow popup;
	/**
	 * Time in milliseconds of the last avatar preview launch, compared against the clock in the
	 * head image's click listener.
	 */
	private long mExitTime;
	
	/**
	 * Working copies of the profile fields, filled by initDta; the edit handlers change them and
	 * updateUserinfo.runTask reads them when it builds the request.
	 */
	String nickname = "";
	/**
	 * Any value other than "M" or "F", this default included, is shown by updateView as empty
	 * gender text.
	 */
	String gender = "U";
	String avatar = "";
	String birth = "";
	/**
	 * Set each time the avatar row is tapped and read again when the PHOTO_HRAPH result arrives,
	 * so it must still name the same file by then.
	 */
	private File phoneSavePath = null;// 拍照获取到的图片存储路径
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info_edit);
		
		
		
		// Order matters: setLister attaches to views found by initView, and updateView reads the
		// fields that initDta copies from userInfoManager.
		initView();
		setLister();
		initTopView();
		initDta();
		updateView();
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
		top_title.setText("编辑");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
		
	}
	
	private void initView() {
		reg_my_edit_head_img = (CircleImageView) findViewById(R.id.reg_my_edit_head_img);
		tv_my_edit_nickname = (TextView) findViewById(R.id.tv_my_edit_nickname);
		tv_my_edit_birth = (TextView) findViewById(R.id.tv_my_edit_birth);
		tv_my_edit_gender = (TextView) findViewById(R.id.tv_my_edit_gender);
		tv_my_phone = (TextView) findViewById(R.id.tv_my_phone);
		ll_my_edit_head_img = (LinearLayout) findViewById(R.id.ll_my_edit_head_img);
		ll_my_edit_nickname = (LinearLayout) findViewById(R.id.ll_my_edit_nickname);
		ll_my_edit_gender = (LinearLayout) findViewById(R.id.ll_my_edit_gender);
		ll_my_edit_birth = (LinearLayout) findViewById(R.id.ll_my_edit_birth);
		ll_my_phone = (LinearLayout) findViewById(R.id.ll_my_phone);
	}

	private void setLister() {
		reg_my_edit_head_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ignore repeated taps within two seconds
                if (System.currentTimeMillis() - mExitTime > 2000) {
                    Intent intent = new Intent(MyInfoEditActivity.this,OriginalImage.class);
                    // The preview uses the avatar stored in userInfoManager, not the avatar field,
                    // so a freshly picked local image is not what it shows.
                    intent.putExtra("display", Common.getAvatarThumbs(userInfoManager.avatar));
                    intent.putExtra("OriginalImageUrl", Common.getAvatarOriginals(userInfoManager.avatar));
                    startActivity(intent);
                    mExitTime = System.currentTimeMillis();
                }
			}
			
		});
		ll_my_edit_head_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The camera writes to this per-user file; the dialog receives it and the
				// PHOTO_HRAPH case later crops it.
				phoneSavePath = new File(MyApplication.FILE_PATH_IMAGES_BIG
						+ userInfoManager.id + "headtemp.jpg");
				SelectPhotoDialog dialog = new SelectPhotoDialog(MyInfoEditActivity.this, R.style.MyDialogStyle,phoneSavePath);
				dialog.show();
			}
			
		});
		ll_my_edit_nickname.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// EditInfoActivity gets the edit type and the current value; its reply returns the
				// new value in the rdata extra under request code VAR.EDIT_NICKNAME.
				Bundle pBundle = new Bundle();
				pBundle.putInt("type", VAR.EDIT_NICKNAME);
				pBundle.putString("currentData", nickname);

				openActivity(EditInfoActivity.class, pBundle, VAR.EDIT_NICKNAME);
			}
			
		});
		ll_my_edit_gender.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				genserDialog();
			}
			
		});
		ll_my_edit_birth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A new popup view is inflated on every tap, so the wheels always start from the
				// birthday currently shown.
				brithdayView = LayoutInflater.from(MyInfoEditActivity.this).inflate(R.layout.year_month_day, null);
	            final TextView title = (TextView) brithdayView.findViewById(R.id.wheel_title);
	            final WheelView year = (WheelView) brithdayView.findViewById(R.id.wheel_year);
	            final WheelView month = (WheelView) brithdayView.findViewById(R.id.wheel_month);
	            final WheelView day = (WheelView) brithdayView.findViewById(R.id.wheel_day);
	            
	            title.setText("选择生日");

	            String tm = tv_my_edit_birth.getText().toString();
				// An empty birthday opens the wheels at 1990-1-1.
				if(Common.empty(tm)){
					tm = "1990-1-1";
				}
				Calendar old = Sys.StringToDate(tm, "yyyy-MM-dd");
				int tmp_year =  old.get(Calendar.YEAR);
				// Calendar months are zero-based, so one is added here and subtracted again for
				// the wheel index.
				int tmp_month = old.get(Calendar.MONTH) + 1;
				int tmp_day = old.get(Calendar.DAY_OF_MONTH);
				
				Calendar c = Calendar.getInstance();
				// 年
	            year.setAdapter(new NumericWheelAdapter(year_start, c.get(Calendar.YEAR), "%02d", "年"));
	            year.setCyclic(true);
	            // Example: a 1990 birthday gives index 1990 - 1920 = 70; years before 1920 fall
	            // outside the adapter's range.
	            year.setCurrentItem(tmp_year - year_start);

	            // 月
	            month.setAdapter(new NumericWheelAdapter(1, 12, "%02d", "月"));
	            month.setCyclic(true);
	            month.setCurrentItem(tmp_month - 1);

	            // 日
	            day.setAdapter(new NumericWheelAdapter(1,
	                    old.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d", "日"));
	            day.setCyclic(true);
	            day.setCurrentItem(tmp_day - 1);

	            year.addScrollingListener(new OnWheelScrollListener() {
	                public void onScrollingStarted(WheelView wheel) {
	                }

	                public void onScrollingFinished(WheelView wheel) {
	                    Calendar tmp = Calendar.getInstance();
	                    // Day 1 is set before year and month so that a current day such as the
	                    // 31st cannot roll the lenient Calendar into the next month and report the
	                    // wrong month length.
	                    tmp.set(Calendar.DAY_OF_MONTH, 1);
	                    int _year_index = year.getCurrentItem();
	                    int _month_index = month.getCurrentItem();
	                    tmp.set(Calendar.YEAR, _year_index + year_start);
	                    tmp.set(Calendar.MONTH, _month_index);
	                    int _max_day_of_month = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

	                    day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month, "%02d", "日"));
	                    // A selected day past the new month's end is reset to the first day, not
	                    // clamped; e.g. index 30 (the 31st) in February 2001 (28 days) becomes
	                    // index 0.
	                    if(day.getCurrentItem() > _max_day_of_month - 1){
	                    	day.setCurrentItem(0);
	                    }
	                }
	            });

	            // Same recalculation as the year listener, because either wheel can change the
	            // month length.
	            month.addScrollingListener(new OnWheelScrollListener() {
	                public void onScrollingStarted(WheelView wheel) {
	                }

	                public void onScrollingFinished(WheelView wheel) {
	                	Calendar tmp = Calendar.getInstance();
	                	tmp.set(Calendar.DAY_OF_MONTH, 1);
	                    int _year_index = year.getCurrentItem();
	                    int _month_index = month.getCurrentItem();
	                    tmp.set(Calendar.YEAR, _year_index + year_start);
	                    tmp.set(Calendar.MONTH, _month_index);
	                    int _max_day_of_month = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

	                    day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month, "%02d", "日"));
	                    if(day.getCurrentItem() > _max_day_of_month - 1){
	                    	day.setCurrentItem(0);
	                    }
	                }
	            });

	            Button btn_ok = (Button) brithdayView.findViewById(R.id.btn_ok);
	    		btn_ok.setOnClickListener(new View.OnClickListener() {
	     
	    			public void onClick(View v) { 
	    				// Indexes are turned back into values, e.g. year 70, month 2 and day 6
	    				// give "1990-03-07".
	    				int nYear = year.getCurrentItem() + year_start;
	    				int nMonth = month.getCurrentItem() + 1;
	    				int nDay = day.getCurrentItem() + 1;
	    				tv_my_edit_birth.setText(String.format("%02d-%02d-%02d", nYear, nMonth, nDay));
	    				
	    				popup.dismiss();
	    				// birth takes the text just written, so the server receives the same
	    				// string the screen shows.
	    				birth = tv_my_edit_birth.getText().toString().trim();
	    				
	    				// Each task takes currentUpdataType when it is created, so it must be set
	    				// before the task is made.
	    				currentUpdataType = VAR.EDIT_BIRTH;
	    				updateView();
	    				new updateUserinfo().init(null).execute();
	    			}
	    		});
	    		Button btn_cancel = (Button) brithdayView.findViewById(R.id.btn_cancel);
	    		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
	    			public void onClick(View v) {
	    				popup.dismiss();
	    			}
	    		}); 

	    		// Kept in a field so the OK and Cancel handlers can dismiss it.
	    		popup = new PopupWindow(brithdayView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    		// 需要设置一下此参数，点击外边可消失
	    		popup.setBackgroundDrawable(new BitmapDrawable());
	    		popup.setAnimationStyle(R.style.ModePopupAnimation);
	    		// 设置点击窗口外边窗口消失
	    		popup.setOutsideTouchable(true);
	    		// 设置此参数获得焦点，否则无法点击
	    		popup.setFocusable(true);
	    		popup.showAtLocation(ll_my_edit_birth, Gravity.CENTER, 0, 0);
	    		

			}
			
		});
		ll_my_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// updateView and onResume disable this row once a phone is set, so it only reacts
				// while no phone is bound.
				openActivity(BindingPhoneActivity.class);
				startAnimationLeftToRight();
				
			}
			
		});
		
	}
	
	
	private void initDta(){
		nickname = userInfoManager.nickname;
		gender = userInfoManager.gender;
		avatar = userInfoManager.avatar;
		birth = userInfoManager.birth;
		
		// The avatar image is loaded from the thumbnail address that Common derives from the
		// stored avatar.
		MyApplication.finalbitmap.display(reg_my_edit_head_img,Common.getAvatarThumbs(avatar));
	}

	private void updateView(){
		tv_my_edit_nickname.setText(nickname);
		// Server codes map to display text: "M" to 男, "F" to 女, anything else to an empty label.
		if("M".equals(gender)){
			tv_my_edit_gender.setText("男");
		}else if("F".equals(gender)){
			tv_my_edit_gender.setText("女");
		}else{
			tv_my_edit_gender.setText("");
		}
		tv_my_edit_birth.setText(birth);
		// A bound phone is shown and its row disabled; with no phone the row stays tappable and
		// the phone text is left unchanged.
		if(userInfoManager.phone.length()>0){
			tv_my_phone.setText(userInfoManager.phone);
			ll_my_phone.setEnabled(false);
		}else{
			ll_my_phone.setEnabled(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any other result returns before super.onActivityResult is called.
		if (RESULT_OK != resultCode) {
			return;
		}
		switch (requestCode) {

		// Result of the crop screen started by imageCrop; the cropped file path arrives in the
		// path extra.
		case 0:

			String imagePath = data.getStringExtra("path");
			Log.i("_____info_____", imagePath);
			if (Common.empty(imagePath)) {
				break;
			}
			try {
				// The scaled-down bitmap is shown at once, then written to a fixed temp file named
				// after the user id, replacing any earlier one.
				Bitmap headimage = BitmapUtil.getSmallBitmap(imagePath);
				reg_my_edit_head_img.setImageBitmap(headimage);
				avatar = MyApplication.FILE_PATH_TEMP
						+ userInfoManager.id + "headtemp.jpg";
				File file = new File(avatar);
				if (file.exists()) {
					file.delete();
				}
				BitmapUtil.saveBmp(headimage, avatar, 50);
				// The file is checked again after saving, so a failed save shows the tip instead
				// of starting an upload.
				file = new File(avatar);
				if (!file.exists()) {
					Common.tip(MyInfoEditActivity.this, "图片保存失败");
				} else {
					
					currentUpdataType = VAR.EDIT_AVATAR;
					// The avatar upload uses the init overload that receives this activity, true
					// and a message, unlike the other edits, which pass only null.
					new updateUserinfo().init(MyInfoEditActivity.this, null,
							true, "上传中...").execute();
				}

			} catch (Exception e) {
				Common.tip(MyInfoEditActivity.this, "图片保存失败");
			}
			break;
			
		// Nickname and birthday replies from EditInfoActivity both carry the new value in rdata.
		case VAR.EDIT_NICKNAME:
			nickname = data.getStringExtra("rdata");
			// 先更新服务器，然后再更新本地
			currentUpdataType = VAR.EDIT_NICKNAME;
			// The task starts first, but updateView shows the new value immediately, without
			// waiting for the server's reply.
			new updateUserinfo().init(null).execute();
			updateView();
			
			break;
		case VAR.EDIT_BIRTH:
			birth = data.getStringExtra("rdata");
			
			// 先更新服务器，然后再更新本地
			currentUpdataType = VAR.EDIT_BIRTH;
			new updateUserinfo().init(null).execute();
			updateView();
			
			break;
		// Camera result: the photo written to phoneSavePath goes to the crop screen.
		case VAR.PHOTO_HRAPH: // 拍照获取到的图片
			try {
				imageCrop(phoneSavePath.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case VAR.PHOTO_ALBUM:// 选择本地相册照片
			try {
				// The album returns a content Uri; its MediaStore DATA column is queried for a
				// file path the crop screen can open.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

					// Cropping happens only if the query returned at least one row.
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						String path = cursor.getString(column_index);
						imageCrop(path);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request code 0 routes the crop screen's result to case 0 of onActivityResult.
	 */
	private void imageCrop(String headpath) {
		Intent i = new Intent(MyInfoEditActivity.this, ImageFilterCropActivity.class);
		i.putExtra("path", headpath);
		startActivityForResult(i, 0);
	}
	
	/**
	 * -1 matches no case in runTask, so a task built before any edit sends nothing and returns an
	 * empty string.
	 */
	int currentUpdataType = -1;
	protected class updateUserinfo extends AsyncHandle {
		/**
		 * Copied once per task, so a later change to currentUpdataType does not affect a task
		 * already built.
		 */
		int type = currentUpdataType;

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {
			int code = -1;
			// A missing code key throws JSONException out of handleData; only a code equal to
			// ErrorCode.OK stores the data object, and exceptions inside that step are swallowed.
			code = paramJSONObject.getInt("code");
			if (code == ErrorCode.OK) {
				try {
					JSONObject json = paramJSONObject.getJSONObject("data");
					userInfoManager.Json2DBUser(json);
					//先更新服务器信息，在更新本地信息
					update_gUser();
					
				} catch (Exception e) {
				}
			}

		}

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String rString = "";
			// Each type sends exactly one field and passes null for the other six parameters.
			switch (type) {
			case VAR.EDIT_AVATAR:
				rString = nnSyncApi.updateUserinfo(null, null, null,null, null,avatar, null);
				break;
			case VAR.EDIT_NICKNAME:
				rString = nnSyncApi.updateUserinfo(nickname, null, null,null, null,null, null);
				break;
			case VAR.EDIT_BIRTH:
				rString = nnSyncApi.updateUserinfo(null, null, null,null, null,null, birth);
				break;
			case VAR.EDIT_GENDER:
				rString = nnSyncApi.updateUserinfo(null, null, null,null, gender,null, null);
				break;
			default:
				break;
			}
			return rString;
		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {

		}

	}
	
	private void genserDialog() {

		// The dialog opens with the current gender; either choice sets the field, sends an
		// EDIT_GENDER update and redraws.
		GenderDialog tip = new GenderDialog(MyInfoEditActivity.this, gender);
		tip.setOnManListener(new GenderDialog.onSimpleOnManListener() {

			@Override
			public void onMan() {
				
				gender = "M";

				// 先更新服务器，然后再更新本地
				currentUpdataType = VAR.EDIT_GENDER;
				new updateUserinfo().init(null).execute();
				updateView();
			}
		});
		tip.setOnWoManlListener(new GenderDialog.onSimpleOnWomanListener() {

			@Override
			public void onWoman() {
				
				gender = "F";

				// 先更新服务器，然后再更新本地
				currentUpdataType = VAR.EDIT_GENDER;
				new updateUserinfo().init(null).execute();
				updateView();
			}
		});
		tip.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume, so a phone bound in BindingPhoneActivity appears and locks its
		// row on return.
		if(userInfoManager.phone.length()>0){
			tv_my_phone.setText(userInfoManager.phone);
			ll_my_phone.setEnabled(false);
		}else{
			ll_my_phone.setEnabled(true);
		}
	}

}
