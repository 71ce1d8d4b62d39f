package com.lornerel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lornerel.activity.FamilyNewsActivity;
import com.lornerel.activity.MyActivity;
import com.lornerel.activity.NewssActivity;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MessageRecieveManager;
import com.lornerel.web.nnSyncApi;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MessageService extends Service{
	Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startCountPollTimer();
		return START_STICKY_COMPATIBILITY;
	}

	private void startCountPollTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					// Poll only while one of the news screens is visible
					if (FamilyNewsActivity.isForeground || NewssActivity.isForeground || MyActivity.isForeground) {
						getData();
					}
				} catch (Exception e) {
				}

			}
		};
		timer = new Timer(true);
		timer.schedule(task, 0, 10 * 1000);
	}
	
	public void getData(){
        new Thread() {
            @Override
            public void run() {
                try {
                    String jsonStr = nnSyncApi.getFamilyNewsPostCount();
                    JSONObject headJson = new JSONObject(jsonStr);
                    int code = headJson.getInt("code");
                    if (code == ErrorCode.OK) {
                       MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM =  headJson.getInt("pc");
                       MessageRecieveManager.GREETING_NEWS_UPDATE_NUM =  headJson.getInt("rc");
                       MessageRecieveManager.NEWS_UPDATE__NUM =  headJson.getInt("rel_msg_c");
                       if(MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM>0) {
                           sendBroadcast(new Intent("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION"));
                       }
                       if(MessageRecieveManager.GREETING_NEWS_UPDATE_NUM>0){
                           sendBroadcast(new Intent("com.lornerel.android.GREETING_NEWS_UPDATE_ACTION"));
                       }
                       if(MessageRecieveManager.NEWS_UPDATE__NUM>0){
                           sendBroadcast(new Intent("com.lornerel.android.NEWS_UPDATE_ACTION"));
                       }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
