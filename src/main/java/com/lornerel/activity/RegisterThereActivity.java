/*
 * Last registration step: it collects a nickname, a gender, a birthday and a cropped avatar image,
 * then sends them to the server. The birthday comes from a three-wheel year/month/day popup that
 * writes "yyyy-MM-dd" text into userBrithday. The avatar flows from SelectPhotoDialog through
 * onActivityResult: a camera or album result goes to ImageFilterCropActivity, and the crop result
 * is scaled, shown and saved to a temp file whose path becomes avatar. The submit button fills
 * nickname, gender and brithday, which uploadUserinfo's runTask reads. On success the returned
 * user is stored and HomeActivity opens; leaving by back or the arrow opens LoginBeforeActivity
 * instead.
 */
package com.lornerel.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.adapter.NumericWheelAdapter;
import com.lornerel.adapter.OnWheelScrollListener;
import com.lornerel.dialog.SelectPhotoDialog;
import com.lornerel.dialog.TipDialog;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.BitmapUtil;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.util.Sys;
import com.lornerel.util.VAR;
import com.lornerel.view.WheelView;
import com.lornerel.web.nnSyncApi;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThereActivity extends BaseActivity {

	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	private ImageView userHeadView;
	private EditText userName ;
	private  RadioButton userMan ;
	private  RadioButton userWoman ;
	private TextView userBrithday ;
	private ImageView reg_head_img_p;
	private Button userRegisterNextStep ;
	
	private TipDialog  tip;
	private View brithdayView;
	private  PopupWindow popup;
	/**
	 * The year wheel's item index is the offset from this year: index 70 means 1990, and index 0
	 * means 1920.
	 */
	private final int year_start = 1920;
	private String brithday = "";
	// 当前的图片保存位置
	private File phoneSavePath = null;
	
	String  nickname="";
	/**
	 * Stays "U" unless a radio button is checked at submit time, which turns it into "M" or "F".
	 */
	String  gender="U";
	/**
	 * Empty until a crop result is saved; after that it holds the temp file path that
	 * uploadUserinfo sends.
	 */
	String  avatar="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_three);
		// initView must come before setLister, because the listeners are attached to the views it
		// looks up.
		initView();
		setLister();
		initDialog();
		initTopView();
	}
	private void  initDialog(){
		tip =new TipDialog(this,"确认要放弃完善社交名片吗?");
		tip.setOnCancelListener(new TipDialog.onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		tip.setOnConfimClickListener(new TipDialog.onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				// Confirming leaves registration for LoginBeforeActivity, not the previous step.
				openActivity(LoginBeforeActivity.class);
				myfinish();
				tip.dismiss();
			}
		});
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
		top_title.setText("完善资料");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like back, the arrow opens LoginBeforeActivity before finishing, so the earlier
				// registration screens are not returned to.
				openActivity(LoginBeforeActivity.class);
				myfinish();
			}
		});
	}

	@Override
	public  void onBackPressed() {
		openActivity(LoginBeforeActivity.class);
		myfinish();
	}
 
	private void  initView(){
		userHeadView=(ImageView) findViewById(R.id.reg_head_img);
		reg_head_img_p=(ImageView) findViewById(R.id.reg_head_img_p);
		userName=(EditText) findViewById(R.id.reg_name);
		userMan= (RadioButton) findViewById(R.id.rd_man);
		userWoman= (RadioButton) findViewById(R.id.rd_woman);
		userBrithday=(TextView) findViewById(R.id.rg_brithday);
		userRegisterNextStep=(Button) findViewById(R.id.btn_register_complete);	
		userName.addTextChangedListener(TextWatcheruser);
		userBrithday.addTextChangedListener(TextWatcheruser);
	}
    private void  setLister(){
    	userMan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
			}
		});	
    	userWoman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});	
    	userRegisterNextStep.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The nickname is taken untrimmed, and checkName judges it as typed.
				nickname=userName.getText().toString();
				// Both checks run in order, so if both buttons somehow reported checked, "F" would
				// win; with neither checked, gender keeps its earlier value.
				if(userMan.isChecked()){gender="M";
				}if(userWoman.isChecked()){gender="F";
				}
				brithday=userBrithday.getText().toString();
				
				// -1 rejects characters other than Chinese characters, digits and letters, and -2
				// rejects the length, judging by the messages; any other result submits.
				switch (Common.checkName(nickname)) {
				case -1:
					Common.tip(RegisterThereActivity.this, "名字只能是汉字、数字、字母组合");
					break;
				case -2:
					Common.tip(RegisterThereActivity.this, "昵称长度不符合要求");
					break;
				default:
				new uploadUserinfo().init(RegisterThereActivity.this, null, true, "资料修改中...").execute();
			}
			}
		});	
    	reg_head_img_p.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The camera target path is made from the user id, for example id 7 gives
				// FILE_PATH_IMAGES_BIG + "7headtemp.jpg". It is kept in phoneSavePath so the
				// PHOTO_HRAPH result can find the photo.
				phoneSavePath = new File(MyApplication.FILE_PATH_IMAGES_BIG+userInfoManager.id+"headtemp.jpg");
                SelectPhotoDialog dialog = new SelectPhotoDialog(RegisterThereActivity.this,R.style.MyDialogStyle,phoneSavePath);
                dialog.show();
			}
		});
    	userBrithday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup and its wheels are rebuilt on every tap, so each opening starts again
				// from the text currently in userBrithday.
				brithdayView = LayoutInflater.from(RegisterThereActivity.this).inflate(R.layout.year_month_day, null);

					TextView title = (TextView) brithdayView.findViewById(R.id.wheel_title);
					final WheelView year = (WheelView) brithdayView.findViewById(R.id.wheel_year);
					final WheelView month = (WheelView) brithdayView.findViewById(R.id.wheel_month);
					final WheelView day = (WheelView) brithdayView.findViewById(R.id.wheel_day);
					title.setText("选择生日");

					// Parsed with the same "yyyy-MM-dd" pattern that btn_ok writes, so reopening
					// the picker starts at the last chosen date; on first open at 1990-01-01.
					String tm = userBrithday.getText().toString();
					Calendar old = Sys.StringToDate(Common.empty(tm) ? "1990-1-1" : tm, "yyyy-MM-dd");

					// Calendar.MONTH is zero-based, hence the +1; for 1990-01-01 the wheels start
					// at year item 70, month item 0 and day item 0.
					int tmp_year = old.get(Calendar.YEAR);
					int tmp_month = old.get(Calendar.MONTH) + 1;
					int tmp_day = old.get(Calendar.DAY_OF_MONTH);

					Calendar c = Calendar.getInstance();
					// Years run from 1920 through the current year; cyclic wheels wrap from the
					// last item back to the first.
					year.setAdapter(new NumericWheelAdapter(year_start, c.get(Calendar.YEAR), "%02d", "年"));
					year.setCyclic(true);
					year.setCurrentItem(tmp_year - year_start);

					month.setAdapter(new NumericWheelAdapter(1, 12, "%02d", "月"));
					month.setCyclic(true);
					month.setCurrentItem(tmp_month - 1);

					// The first day range is the length of the shown date's month. The
					// listeners below rebuild it whenever the year or month wheel stops.
					day.setAdapter(new NumericWheelAdapter(1, old.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d", "日"));
					day.setCyclic(true);
					day.setCurrentItem(tmp_day - 1);

					year.addScrollingListener(new OnWheelScrollListener() {

						@Override
						public void onScrollingStarted(WheelView wheel) {
						}

						@Override
						public void onScrollingFinished(WheelView wheel) {
							// The day is pinned to 1 before the year and month change, because
							// today's day number could otherwise roll the date forward. For
							// example, on the 31st, moving to February would spill into March and
							// give the wrong month length.
							Calendar tmp = Calendar.getInstance();
							tmp.set(Calendar.DAY_OF_MONTH, 1);
							int _max_day_of_month;
							int _year_index = year.getCurrentItem();
							int _month_index = month.getCurrentItem();
							tmp.set(Calendar.YEAR, _year_index + year_start);
							tmp.set(Calendar.MONTH, _month_index);
							// For example, year index 80 and month index 1 give February 2000 and
							// a maximum of 29.
							_max_day_of_month = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

							day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month, "%02d", "日"));
							// The day is reset to 1 rather than clamped: day 31 (index 30)
							// followed by a move to April (maximum 30) gives 30 > 29, so the wheel
							// shows day 1.
							if (day.getCurrentItem() > _max_day_of_month - 1) {
								day.setCurrentItem(0);
							}
						}
					});
					month.addScrollingListener(new OnWheelScrollListener() {

						@Override
						public void onScrollingStarted(WheelView wheel) {
						}

						@Override
						public void onScrollingFinished(WheelView wheel) {
							// The same month-length rebuild as the year listener, so either wheel
							// stopping keeps the day range correct.
							Calendar tmp = Calendar.getInstance();
							tmp.set(Calendar.DAY_OF_MONTH, 1);
							int _max_day_of_month;
							int _year_index = year.getCurrentItem();
							int _month_index = month.getCurrentItem();
							tmp.set(Calendar.YEAR, _year_index + year_start);
							tmp.set(Calendar.MONTH, _month_index);
							_max_day_of_month = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

							day.setAdapter(new NumericWheelAdapter(1, _max_day_of_month, "%02d", "日"));
							if (day.getCurrentItem() > _max_day_of_month - 1) {
								day.setCurrentItem(0);
							}
						}
					});

					Button btn_ok = (Button) brithdayView.findViewById(R.id.btn_ok);
					btn_ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							int nYear = year.getCurrentItem() + year_start;
							int nMonth = month.getCurrentItem() + 1;
							int nDay = day.getCurrentItem() + 1;

							// This gives, for example, "1990-01-05", the same pattern that the
							// next opening parses; %02d leaves four-digit years unchanged.
							userBrithday.setText(String.format("%02d-%02d-%02d", nYear, nMonth, nDay));
							popup.dismiss();
						}

					});
					Button btn_cancel = (Button) brithdayView.findViewById(R.id.btn_cancel);
					btn_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							popup.dismiss();
						}

					});
					// The background drawable, together with outside-touchable and focusable, lets
					// a tap outside the popup or the back key dismiss it.
					popup = new PopupWindow(brithdayView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setAnimationStyle(R.style.ModePopupAnimation);
					popup.setOutsideTouchable(true);
					popup.setFocusable(true);
					popup.showAtLocation(userBrithday, Gravity.CENTER, 0, 0);
				
			}
		});
	}
 
    private MyTextWatcher TextWatcheruser = new MyTextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	String name= userName.getText().toString().trim();
	       	String brithday = userBrithday.getText().toString().trim();
			if (!Common.empty(name)) {
				
			} 
	    }
	};    
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        final Calendar c = Calendar.getInstance();
        // Only id 0 builds a dialog: a DatePickerDialog that opens on today and writes text like
        // "1990/1/5", with the month shifted +1 from its zero-based value. Any other id returns
        // null.
        if (id == 0) {
            return new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker dp,
                                int year,
                                int month,int dayOfMonth) {
                        	userBrithday.setText(new StringBuilder().append(year).append("/").append((month + 1)).append("/").append(dayOfMonth).toString());
                        }
                    }
                    ,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }
    

    private void imageCrop(String headpath){
    	Intent i = new Intent(RegisterThereActivity.this,ImageFilterCropActivity.class);
        i.putExtra("path", headpath);
        // Request code 0 marks the crop screen's answer, which is handled in the requestCode == 0
        // branch below.
        startActivityForResult(i, 0);
    }
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Request PHOTO_HRAPH crops phoneSavePath, PHOTO_ALBUM resolves a picked URI to a file
        // path, and 0 carries the crop result back from ImageFilterCropActivity.
        if(RESULT_OK == resultCode){  
            // The camera wrote to phoneSavePath, which was set when the photo dialog opened, so
            // that file is sent to cropping.
            if(requestCode == VAR.PHOTO_HRAPH){  
             try {  
	             imageCrop(this.phoneSavePath.getAbsolutePath());
	            } catch (Exception e) {
	              e.printStackTrace();
	            }  
            }else {
            if(requestCode == VAR.PHOTO_ALBUM){  
                try {
                    // managedQuery turns the picked content URI into a file path through the DATA
                    // column; if the cursor is null or empty, nothing is cropped.
                    Uri uri = data.getData();  
                    String[] proj = {MediaStore.Images.Media.DATA};  
                    Cursor cursor = managedQuery(uri, proj, null, null, null);  
                        if(cursor != null) {  
                             int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                             if(cursor.getCount() > 0 && cursor.moveToFirst()){  
                                 String path = cursor.getString(column_index);  
                                 imageCrop(path);
                             }  
                        }  
                } catch (Exception e) {
                    e.printStackTrace();  
                }  
            }  
            // The crop screen returns its output file under "path"; an empty path leaves the
            // avatar unchanged.
            if(requestCode == 0){
            	 String imagePath = data.getStringExtra("path");
            	 Log.i("_____info_____", imagePath);
                if(!Common.empty(imagePath)){
                try {	

                    Bitmap headimage = BitmapUtil.getSmallBitmap(imagePath);
                    userHeadView.setImageBitmap(headimage);
                    // The temp path is made from the user id, and any old file is deleted first;
                    // existence is checked again after saving, so a failed write shows a tip.
                    avatar = MyApplication.FILE_PATH_TEMP +userInfoManager.id+"headtemp.jpg";
                    File file = new File(avatar);
                    if(file.exists()){
                    	file.delete();
                    }
                    BitmapUtil.saveBmp(headimage, avatar , 50);
                    file = new File(avatar);
				    if (!file.exists()) {
				     Common.tip(this, "图片保存失败");
				     } 
				} catch (Exception e) {
				   	Common.tip(this, "图片保存失败");
				}
	          }  
            } 
             super.onActivityResult(requestCode, resultCode, data); 
            }
        }
    }
	
	/**
	 * Sends the collected profile in the background and handles the JSON reply. On success it
	 * stores the reply's data object, refreshes the global user, opens HomeActivity and finishes.
	 * If anything in that block throws, the screen stays open with no further message.
	 */
	protected class uploadUserinfo extends AsyncHandle {
		@Override
		protected void errorFinally(Map<String, Object> map) {
			Common.tip(RegisterThereActivity.this, "资料修改失败");
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> map) throws JSONException {
			int retCode = json.getInt("code");
			// A code other than ErrorCode.OK shows the server's msg, and the user can edit and
			// submit again.
			if (retCode == ErrorCode.OK) {
				Common.tip(RegisterThereActivity.this, "资料修改成功");
                try {
                    JSONObject userJson = json.getJSONObject("data");
                    userInfoManager.Json2DBUser(userJson);
                    update_gUser();
                    openActivity(HomeActivity.class);
        			myfinish();
				} catch (Exception e) {
					
				}
			} else {
				Common.tip(RegisterThereActivity.this, json.getString("msg"));
			}
		}
		@Override
		protected String runTask(Map<String, Object> map) {
			// The fields are read when the task runs, as the submit handler last set them; the
			// three null arguments are passed unfilled.
			return nnSyncApi.updateFamilyUserinfo(userInfoManager.id, nickname,
					null, null, null, gender,
					avatar, brithday);
		}
	}
}
