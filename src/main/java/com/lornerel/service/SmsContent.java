package com.lornerel.service;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

public class SmsContent {
	private Activity activity;
	private EditText editText;
	private static final  int WHAT_ONCHANGE=61515;
	private static final String LORNEREL_SMS_NUM="1069023660020477";
	private static final String LORNEREL_SMS_NUM1="106575009553751";
	/** 收件箱短信 */
	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");	

	Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        if (msg.what == WHAT_ONCHANGE) {
	            String sms=getSmsInfo();
	            if(sms.length()==0){
	            	return;
	            }
	            editText.setText(sms);
	            if(sms.matches("[\\d]{6}")){
	            	Toast.makeText(activity,"已经自动为您填写验证码。",Toast.LENGTH_SHORT).show();
	            }
	        }
	        activity.getContentResolver().unregisterContentObserver(observer);
	    };
	};
	
	private ContentObserver observer = new ContentObserver(handler) {
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        handler.sendEmptyMessage(WHAT_ONCHANGE);
	    }
	};

	public SmsContent(Activity a,EditText e){
		activity=a;
		editText=e;
		activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);
	}

	public void unregister(){
		activity.getContentResolver().unregisterContentObserver(observer);
	}

	private String getSmsInfo() {
	    Uri uri = INBOX_URI;
	    String[] projection = new String[] { "_id", "address", "body" };
	    String where = null;

	    Cursor cusor = activity.managedQuery(uri, projection, where, null,"date desc");

	    if (cusor != null) {
			int phoneNumberColumn = cusor.getColumnIndex("address");
			int smsbodyColumn = cusor.getColumnIndex("body");
	        while (cusor.moveToNext()) {
	            String numb = cusor.getString(phoneNumberColumn);
	            String body = cusor.getString(smsbodyColumn);

	            if (LORNEREL_SMS_NUM.equals(numb)) {
	                cusor.close();
	                // The verification code sits at characters 4..9 of the message
	                return body.substring(4, 10);
	            }
	        }
	        cusor.close();
	    }
	    return "";
	}
}
