/*
 * Settings screen with two switches, sound and vibration, for push notifications. Each switch is a
 * boolean in the news_setting preferences with default true; a tap flips it, redraws both icons
 * and rebuilds the push notification defaults through applySetting, which is static so it can be
 * called with any Context.
 */
package com.lornerel.activity;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.lornerel.BaseActivity;
import com.lornerel.R;

/**
 * 新消息提示：声音、震动
 */
public class NewsSoundSettingActivity extends BaseActivity {
    public static final String PREFS = "news_setting";
    private ImageView iv_sound_setting;
    private ImageView iv_vibrate_setting;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_sound_setting);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        ImageView iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
        ((LinearLayout) findViewById(R.id.iv_top_left2)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.top_title2)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_top_right)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.top_title)).setText("新消息提示");
        iv_top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myfinish();
            }
        });

        iv_sound_setting = (ImageView) findViewById(R.id.iv_sound_setting);
        iv_vibrate_setting = (ImageView) findViewById(R.id.iv_vibrate_setting);
        findViewById(R.id.rl_notification_sound_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle("sound");
            }
        });
        findViewById(R.id.rl_notification_vibrate_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle("vibrate");
            }
        });
        showState();
    }

    private void toggle(String key) {
        // commit writes synchronously, so applySetting below reads the new value; on a fresh
        // install the missing key reads as true, so the first tap stores false.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, true)).commit();
        showState();
        applySetting(this);
    }

    /**
     * Both switches share the same open and close drawables; onCreate also calls this to draw the
     * stored state.
     */
    private void showState() {
        iv_sound_setting.setImageResource(prefs.getBoolean("sound", true) ? R.drawable.sound_open : R.drawable.sound_close);
        iv_vibrate_setting.setImageResource(prefs.getBoolean("vibrate", true) ? R.drawable.sound_open : R.drawable.sound_close);
    }

    /** 按设置配置推送通知的声音与震动 */
    public static void applySetting(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        // Lights are always on and each enabled switch adds its flag, e.g. sound on and vibrate
        // off gives DEFAULT_LIGHTS | DEFAULT_SOUND.
        builder.notificationDefaults = Notification.DEFAULT_LIGHTS
                | (p.getBoolean("sound", true) ? Notification.DEFAULT_SOUND : 0)
                | (p.getBoolean("vibrate", true) ? Notification.DEFAULT_VIBRATE : 0);
        // Replaces the default builder used by JPushInterface, so only notifications shown
        // afterwards use the new defaults.
        JPushInterface.setDefaultPushNotificationBuilder(builder);
    }

    @Override
    public void onBackPressed() {
        // Back uses myfinish so leaving plays the same slide-out as the top-left button.
        myfinish();
    }
}
