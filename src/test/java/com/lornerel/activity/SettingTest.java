/*
 * Exercises the settings screens and the update flow. open() signs a user up, logs in, launches
 * the app and clicks through to 设置; the tests then read toasts, icons, dialogs and the feedback
 * the server last stored. The version offered as newer follows the lornerel.version system
 * property, which the update tests set and which is cleared after every test. download() runs
 * UpdateVersionService directly, polls its static isDownloading flag while idling the main looper,
 * and returns notification 0.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornerel.JobTest;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.bean.DownloadItemBean;
import com.lornerel.dialog.CheckVersionDialog;
import com.lornerel.service.UpdateVersionService;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Settings jobs: about, new-message sound and vibration, feedback, check for updates and download. */
public class SettingTest extends JobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void serverVersionBack() {
        // Without this, a version set by one test would make the next test's app see an update.
        System.clearProperty("lornerel.version");
    }

    /** 我的 → 设置, after the app's start. */
    private void open() throws Exception {
        signUp("13800000011", "abc123", "爸爸");
        loggedIn("13800000011", "abc123");
        phone.launch();
        phone.advance(3500);
        phone.tab(HomeActivity.MY_TAB).findViewById(R.id.ll_setting).performClick();
        phone.settle();
    }

    private int icon(int id) {
        // Compares which drawable resource the icon was built from, e.g. R.drawable.sound_close.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The update dialog showing now, or null. */
    private CheckVersionDialog asked() {
        // getShownDialogs also keeps dismissed dialogs, so isShowing picks the one still visible.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CheckVersionDialog && d.isShowing()) return (CheckVersionDialog) d;
        }
        return null;
    }

    /** Runs the download service as the phone would, until it is done; returns its notification. */
    private Notification download(Intent intent) throws Exception {
        Robolectric.buildService(UpdateVersionService.class, intent).create().startCommand(0, 1);
        // Polls at most 400 × 25 ms = 10 s. Idling runs the callbacks the service posts to the
        // main thread.
        for (int i = 0; i < 400 && UpdateVersionService.isDownloading; i++) {
            Thread.sleep(25);
            phone.idle();
        }
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void aboutShowsManifestVersion() throws Exception {
        open();
        assertEquals(AboutActivity.class, click(R.id.tv_about).getClass());
        assertEquals("咚咚   版本1.0", ((TextView) view(R.id.tv_version_info)).getText().toString());
    }

    @Test
    public void soundAndVibrationAreKeptAndApplied() throws Exception {
        open();
        // Both the sound and vibration defaults are set on JPush's notification builder at the
        // start.
        int all = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        assertEquals(all, JPushInterface.defaultBuilder.notificationDefaults & all);
        click(R.id.tv_news_tip);
        click(R.id.rl_notification_sound_setting);
        // Switching sound off clears DEFAULT_SOUND and leaves only vibration.
        assertEquals(Notification.DEFAULT_VIBRATE, JPushInterface.defaultBuilder.notificationDefaults & all);
        phone.current().onBackPressed();
        // Reopening the screen reads the kept setting: sound shows as off, vibration as on.
        click(R.id.tv_news_tip);
        assertEquals(R.drawable.sound_close, icon(R.id.iv_sound_setting));
        assertEquals(R.drawable.sound_open, icon(R.id.iv_vibrate_setting));
    }

    @Test
    public void feedbackIsStoredOnServer() throws Exception {
        open();
        click(R.id.tv_feedback);
        // Blank text is rejected before anything is sent, so the server stores no feedback.
        type(R.id.et_feedback_content, "  ");
        click(R.id.bt_feedback_submit);
        assertEquals("反馈信息不能少于5个字", toast());
        assertNull(server.lastFeedback());
        type(R.id.et_feedback_content, "希望能加上相册");
        assertEquals(SettingActivity.class, click(R.id.bt_feedback_submit).getClass());
        assertEquals("提交反馈意见成功", toast());
        assertEquals("希望能加上相册", server.lastFeedback());
    }

    @Test
    public void updateDownloadsAndOffersInstaller() throws Exception {
        open();
        System.setProperty("lornerel.version", "1.1");
        click(R.id.rl_update);
        CheckVersionDialog d = asked();
        assertEquals("发现新版本: 1.1", text(d, R.id.tv_message_title));
        assertEquals("修复已知问题, 提升稳定性", text(d, R.id.tv_message_content));
        d.findViewById(R.id.btn_confim).performClick();
        assertEquals("正在下载最新版本", ((TextView) view(R.id.tv_updata_state)).getText().toString());
        // The confirm click started the service, and its intent is replayed here to run the
        // download.
        assertEquals("下载完成", download(shadowOf(app).getNextStartedService()).tickerText);
        File apk = new File(MyApplication.FILE_PATH_TEMP + "lornerel.1.1.apk");
        // The saved file's length matches the size the server reports.
        assertEquals(call("GET", "download/query_version", null).getLong("pkg_size"), apk.length());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());
    }

    @Test
    public void versionSameNewerIgnored() throws Exception {
        open();
        click(R.id.rl_update);
        assertEquals("已经是最新版本", toast());
        assertNull(asked());
        System.setProperty("lornerel.version", "1.1");
        phone.start(new Intent(app, HomeActivity.class));
        // Ignoring 1.1 stops the dialog for 1.1 on later starts, but not for 1.2.
        asked().findViewById(R.id.rl_neglect).performClick();
        assertNull(asked());
        phone.start(new Intent(app, HomeActivity.class));
        assertNull(asked());
        System.setProperty("lornerel.version", "1.2");
        phone.start(new Intent(app, HomeActivity.class));
        assertEquals("发现新版本: 1.2", text(asked(), R.id.tv_message_title));
    }

    @Test
    public void downloadOfWrongSizeIsNotKept() throws Exception {
        JSONObject v = call("GET", "download/query_version", null);
        DownloadItemBean b = new DownloadItemBean();
        b.url = v.getString("update_url");
        // A size one byte larger than the real package makes the finished download fail its check.
        b.total_size = v.getInt("pkg_size") + 1;
        b.save_path = MyApplication.FILE_PATH_TEMP + "lornerel.1.0.apk";
        Notification n = download(new Intent(app, UpdateVersionService.class).putExtra("download", b));
        assertEquals("下载失败", n.tickerText);
        // On a failed download the partial file is deleted.
        assertFalse(new File(b.save_path).exists());
    }

    @Test
    public void feedbackFromLoginScreenNeedsNoLogin() throws Exception {
        // Starts at the login screen with nobody logged in.
        phone.start(new Intent(app, LoginActivity.class));
        click(R.id.tv_our);
        type(R.id.et_feedback_content, "登录页提的意见");
        assertEquals(LoginActivity.class, click(R.id.bt_feedback_submit).getClass());
        assertEquals("登录页提的意见", server.lastFeedback());
    }
}
