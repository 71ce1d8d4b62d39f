/*
 * Handles JPush custom-message broadcasts. Every such message sends a message-list refresh
 * broadcast. Messages whose extra JSON has msg_type "T" also open DateTipPopping with the push
 * title, message, id and item_time.
 */
package com.lornerel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.lornerel.activity.DateTipPopping;
import com.lornerel.util.MessageRecieveManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送自定义消息：刷新“咚咚”消息列表，日期提醒弹出提示框
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }
        try {
            // A malformed extra throws JSONException, which skips the popup but still reaches the
            // refresh broadcast below.
            JSONObject extra = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            if ("T".equals(extra.optString("msg_type"))) {
                Intent tip = new Intent(context, DateTipPopping.class);
                // A receiver's context has no activity task, so NEW_TASK is required to start an
                // activity from here.
                tip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tip.putExtra("title", intent.getStringExtra(JPushInterface.EXTRA_TITLE));
                tip.putExtra("content", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
                // optInt gives 0 when "id" is absent or not a number.
                tip.putExtra("id", extra.optInt("id"));
                tip.putExtra("item_time", extra.optString("item_time"));
                context.startActivity(tip);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent for every custom message, whether or not a popup was shown.
        context.sendBroadcast(new Intent(MessageRecieveManager.JPUSH_NEWSS_ACTION));
    }
}
