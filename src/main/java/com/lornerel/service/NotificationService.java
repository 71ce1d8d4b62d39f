package com.lornerel.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.IBinder;

import com.lornerel.R;
import com.lornerel.activity.HomeActivity;

import java.util.List;

public class NotificationService extends Service{
    protected MessageBroadCastReceiver msgreceiver;
	private static Context mContext;

    @Override
    public void onCreate() {
    	mContext = this;
		msgreceiver = new MessageBroadCastReceiver();
		registerReceiver(msgreceiver, new IntentFilter("com.ischool.android.MESSAGE_RECEIVED_ACTION"));
		super.onCreate();
    }
    
    @Override
    public void onDestroy(){
		unregisterReceiver(msgreceiver);
		super.onDestroy();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void showNotification(Context context,String str){
		NotificationManager notifimanager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, str,
				System.currentTimeMillis());
		
		notification.flags = (notification.flags | Notification.FLAG_ONGOING_EVENT);
		notification.flags = (notification.flags | Notification.FLAG_NO_CLEAR);
		notification.flags = (notification.flags | Notification.FLAG_SHOW_LIGHTS);
	    
	    notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;
		
		CharSequence contentTitle = "咚咚";
		CharSequence contentText = str;
		
		Intent notificationIntent = new Intent(context.getApplicationContext(), HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		
		Notification.Builder.recoverBuilder(this, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentItent).build();
		notifimanager.notify(0, notification);
	}
	
    class MessageBroadCastReceiver extends BroadcastReceiver{
    	@Override
		public void onReceive(Context c, Intent in) {
			if(in.getAction().equals("com.ischool.android.MESSAGE_RECEIVED_ACTION")){
				if(!isTopActivity()){
					String msg = in.getStringExtra("msg");
					String fromuname = in.getStringExtra("fromuname");
					String totle = new StringBuilder(String.valueOf(fromuname)).append(":").append(msg).toString();
					if(msg!=null && fromuname!=null)
					showNotification(c,totle);
				}
			}
		}
    }

	public static boolean isTopActivity() {
		String packageName = "com.lornerel";
	    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
	    if (tasksInfo.size() > 0) {
	          //应用程序位于堆栈的顶层
	        if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
	         	return true;
	        }
	    }
	return false;
	}
    
}
