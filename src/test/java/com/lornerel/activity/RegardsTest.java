/*
 * Drives the app's regards screens end to end through the phone helper from JobTest, and checks
 * both the views on screen and the server's JSON. Every test first calls family(), which registers
 * two accounts, logs in as the first to learn her id and family, adds the second to that family,
 * and leaves the app logged in as her. asMom and asSon switch the stored login before a screen is
 * opened. my, compose, sent and received open screens, while list, rows and row force a layout so
 * that ListView children exist to inspect. regard() creates regards straight through the server,
 * which sets up pending or replied states without the UI.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornerel.JobTest;
import com.lornerel.R;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.view.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Regards (问候): send, received, reply, reschedule / revoke, sent. 妈妈 uses the app; 儿子 is in her family. */
public class RegardsTest extends JobTest {
    /**
     * Tokens returned by signUp. They are passed as the token argument of call() and regard().
     */
    String mom, son;
    /**
     * Server user ids: momId is the sender id that received() opens, and sonId is the rid of every
     * regard sent to him.
     */
    int momId, sonId;

    /** The phone's contacts: 小王 with one number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            boolean phones = u.getPath().startsWith("/data/phones");
            MatrixCursor c = new MatrixCursor(phones ? new String[] {"data1"} : new String[] {"_id", "display_name", "has_phone_number"});
            c.addRow(phones ? new Object[] {"139 0000-0009"} : new Object[] {"5", "小王", "1"});
            return c;
        }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The login has to come after both sign-ups, because its data gives mom's id and family. The
     * member is then added with mom's token and the phone number the son signed up with.
     */
    void family() throws Exception {
        mom = signUp("13800000001", "abc123", "妈妈");
        son = signUp("13800000002", "abc123", "儿子");
        JSONObject me = call("POST", "v1/auth/login", null, "username", "13800000001", "password", "abc123").getJSONObject("data");
        momId = me.getInt("id");
        sonId = call("POST", "v1/families/" + me.getInt("family") + "/users", mom, "phone", "13800000002", "name", "儿子")
                .getJSONObject("data").getInt("id");
        asMom();
    }

    void asMom() throws Exception { loggedIn("13800000001", "abc123"); }

    void asSon() throws Exception { loggedIn("13800000002", "abc123"); }

    /** Home's 我的 tab, after the app's start. */
    Activity my() {
        phone.launch();
        // Moves the clock 3.5 s so the launch's delayed steps have run before the tab is read.
        phone.advance(3500);
        return phone.tab(HomeActivity.MY_TAB);
    }

    /** 我的 → "+" → 发问候. */
    void compose() {
        my().findViewById(R.id.iv_top_right).performClick();
        popup().findViewById(R.id.ll_push_regards).performClick();
        phone.settle();
    }

    /** Regards from one sender, opened as the 咚咚 tab's row opens it. */
    void received(int sender) {
        // The extra "id" carries the sender's user id, so the screen lists only that sender's
        // regards.
        phone.start(new Intent(RuntimeEnvironment.getApplication(), RegardsActivity.class).putExtra("id", sender));
    }

    /** 我的 → 我的问候. */
    void sent() {
        my().findViewById(R.id.ll_regards).performClick();
        phone.settle();
    }

    /**
     * Head image of the i-th cell in the family-member grid. In the receiver picker, cell 0 is the
     * pick-from-phone entry and cell 1 is the son.
     */
    View tile(int i) {
        return ((GridView) view(R.id.Grid_family_member)).getChildAt(i).findViewById(R.id.my_family_head_P);
    }

    /** 儿子 picked as receiver, a one-second recording, sent now. */
    void sendVoice(String text) throws Exception {
        compose();
        click(R.id.riv_sent_to_avatar_p);
        tile(1).performClick();
        click(R.id.tv_add_record);
        hold(1300, 2000);
        type(R.id.et_content, text);
        click(R.id.tv_top_right);
    }

    ListView list(int id) {
        ListView l = view(id);
        // A ListView creates child views only during layout, so it is measured and laid out at
        // exactly 1080×4000. The tall height keeps all of a test's few rows attached, which lets
        // getChildAt reach each one.
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 1080, 4000);
        return l;
    }

    /** Rows of a list without its header and footer. */
    int rows(int id) {
        ListView l = list(id);
        // The adapter count includes header and footer views. With one header and two items, the
        // count of 3 gives 3 - 1 - 0 = 2 rows.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    View row(int id, int i) {
        ListView l = list(id);
        // Children start at the first attached view and headers come first, so row i sits after
        // the header count.
        return l.getChildAt(l.getHeaderViewsCount() + i);
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    void confirm() {
        // Presses confirm on the newest dialog, then advances one second so the request it starts
        // and the list refresh can run.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confim).performClick();
        phone.advance(1000);
    }

    int regard(String token, String... form) throws Exception {
        return call("POST", "v1/regards/send", token, form).getJSONObject("data").getInt("id");
    }

    static String in(long seconds) {
        // Time in the server's format, offset from now. in(3600) is one hour ahead, which keeps a
        // regard pending.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000));
    }

    JSONArray sentByMom() throws Exception {
        return call("GET", "v1/regards", mom, "last_item_time", "").getJSONObject("data").getJSONArray("regards");
    }

    @Test
    public void sendVoiceToAMemberOpensMyRegards() throws Exception {
        family();
        sendVoice("早上好");
        assertEquals(RegardsSendActivity.class, phone.current().getClass());
        assertEquals("早上好", text(row(R.id.list_greeting_send_info, 0), R.id.tv_greeting_send_info));
        JSONObject got = call("GET", "v1/regards/received", son, "last_item_time", "").getJSONArray("data").getJSONObject(0);
        assertEquals("早上好", got.getString("info"));
        // A positive audio length shows that the recording reached the server with the text.
        assertTrue(got.getInt("aud_len") > 0);
    }

    @Test
    public void sendToAnUnregisteredContactOpensTheSmsComposer() throws Exception {
        family();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        Robolectric.buildContentProvider(Contacts.class).create(info);
        compose();
        click(R.id.riv_sent_to_avatar_p);
        Activity picker = phone.current();
        tile(0).performClick(); // 从手机选择
        phone.idle();
        // Hands the picker a result as the system picker would, pointing at contact 5 from
        // Contacts.
        shadowOf(picker).receiveResult(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/contact"), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/5")));
        assertEquals("小王", ((TextView) view(R.id.vt_sent_to_avatar_name)).getText().toString());
        type(R.id.et_content, "你好");
        click(R.id.tv_top_right);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_content)).getText().toString().contains("尚未注册"));
        confirm();
        Intent composer = null;
        // Drains every activity started so far and keeps the last SENDTO intent, because other
        // starts can be queued before it.
        for (Intent i; (i = shadowOf(phone.current()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SENDTO.equals(i.getAction())) composer = i;
        }
        // The number from Contacts arrives without its space and hyphen.
        assertEquals("smsto:13900000009", composer.getData().toString());
        assertFalse(composer.getStringExtra("sms_body").isEmpty());
    }

    @Test
    public void playingAReceivedRegardMarksItChecked() throws Exception {
        family();
        sendVoice("");
        // Every media source reports a 1000 ms duration, so the player can prepare and play in the
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        asSon();
        received(momId);
        // The unplayed marker is visible before playback.
        assertTrue(shown(row(R.id.list_greeting_news_info, 0), R.id.tv_is_play));
        row(R.id.list_greeting_news_info, 0).findViewById(R.id.btn_play_1).performClick();
        phone.idle();
        assertFalse(shown(row(R.id.list_greeting_news_info, 0), R.id.tv_is_play));
        // Playing on the son's side sets is_checked on the regard in mom's sent list.
        assertTrue(sentByMom().getJSONObject(0).getBoolean("is_checked"));
    }

    @Test
    public void replyShowsUnderTheRegardOnBothSides() throws Exception {
        family();
        regard(mom, "rid", "" + sonId, "info", "吃饭了吗");
        asSon();
        received(momId);
        row(R.id.list_greeting_news_info, 0).findViewById(R.id.tv_reply_bottom).performClick();
        type(R.id.et_content, "吃了");
        click(R.id.tv_top_right);
        assertEquals(RegardsActivity.class, phone.current().getClass());
        View r = row(R.id.list_greeting_news_info, 0);
        assertEquals("吃了", text(r, R.id.tv_info_2));
        // After the reply is sent, the reply button is hidden.
        assertFalse(shown(r, R.id.tv_reply_bottom));
        assertFalse(shown(r, R.id.tv_cancel)); // sent now: nothing left to revoke
        asMom();
        sent();
        assertEquals(1, rows(R.id.list_greeting_send_info)); // the reply is no row of its own in 我的问候
        // Position 1 is the first item after the list's header. The reply travels as that regard's
        // second bean, not as an item of its own.
        GreetingNewsBean mine = (GreetingNewsBean) list(R.id.list_greeting_send_info).getItemAtPosition(1);
        assertEquals("吃了", mine.getGreetingNewsBean2().getInfo());
    }

    @Test
    public void rescheduleThenRevokeAPendingRegard() throws Exception {
        family();
        regard(mom, "rid", "" + sonId, "info", "生日快乐", "sent_time", in(3600));
        sent();
        row(R.id.list_greeting_send_info, 0).findViewById(R.id.tv_afresh_edit).performClick();
        // While rescheduling, the text can't be edited; only the time can change.
        assertFalse(view(R.id.et_content).isEnabled());
        click(R.id.tv_greeting_date_1);
        popup().findViewById(R.id.tv_date1_4).performClick();
        WheelView year = popup().findViewById(R.id.wheel_year);
        // Moving the year forward by one keeps the new time in the future.
        year.setCurrentItem(year.getCurrentItem() + 1);
        popup().findViewById(R.id.btn_ok).performClick();
        String at = ((TextView) view(R.id.tv_greeting_date_1)).getText().toString();
        click(R.id.tv_top_right);
        assertEquals(RegardsSendActivity.class, phone.current().getClass());
        // The server stores seconds while the date field shows none, so ":00" is appended to
        // compare.
        assertEquals(at + ":00", sentByMom().getJSONObject(0).getString("sent_time"));
        assertEquals(at, text(row(R.id.list_greeting_send_info, 0), R.id.tv_greeting_send_time));
        // The regard is still pending after rescheduling, so the revoke button is present.
        row(R.id.list_greeting_send_info, 0).findViewById(R.id.tv_cancel).performClick();
        confirm();
        assertEquals("撤销问候成功", toast());
        assertEquals(0, sentByMom().length());
        // Revoking removes the regard from the server and from the list.
        assertEquals(0, rows(R.id.list_greeting_send_info));
    }

    @Test
    public void sentRegardsNewestFirstWithButtonsOnlyWhilePending() throws Exception {
        family();
        regard(mom, "rid", "" + sonId, "info", "已发送");
        // Created second and pending for an hour, so it is listed first.
        regard(mom, "rid", "" + sonId, "info", "定时", "sent_time", in(3600));
        sent();
        View pending = row(R.id.list_greeting_send_info, 0), done = row(R.id.list_greeting_send_info, 1);
        assertEquals("定时", text(pending, R.id.tv_greeting_send_info));
        // Only a pending regard offers revoke and re-edit.
        assertTrue(shown(pending, R.id.tv_cancel) && shown(pending, R.id.tv_afresh_edit));
        assertEquals("已发送", text(done, R.id.tv_greeting_send_info));
        assertFalse(shown(done, R.id.tv_cancel) || shown(done, R.id.tv_afresh_edit));
    }

    @Test
    public void scheduledRegardReachesTheReceiverOnlyAtItsTime() throws Exception {
        family();
        regard(mom, "rid", "" + sonId, "info", "明年见", "sent_time", in(3600));
        // Due in 2 s. The 3 s sleep puts it past its time, while the other regard stays an hour
        // away.
        regard(mom, "rid", "" + sonId, "info", "马上到", "sent_time", in(2));
        Thread.sleep(3000);
        asSon();
        received(momId);
        // Only the regard whose time has passed reaches the son.
        assertEquals(1, rows(R.id.list_greeting_news_info));
        assertEquals("马上到", text(row(R.id.list_greeting_news_info, 0), R.id.tv_info_1));
    }

    @Test
    public void pendingReplyCanBeRevokedFromUnderItsRegard() throws Exception {
        family();
        int rid = regard(mom, "rid", "" + sonId, "info", "吃饭了吗");
        // The son's reply to rid is held for an hour, so it is pending and can be revoked.
        regard(son, "reply_to", "" + rid, "info", "晚点回", "sent_time", in(3600));
        asSon();
        received(momId);
        View r = row(R.id.list_greeting_news_info, 0);
        // The pending reply already shows under the regard on the son's side.
        assertEquals("晚点回", text(r, R.id.tv_info_2));
        r.findViewById(R.id.tv_cancel).performClick();
        confirm();
        r = row(R.id.list_greeting_news_info, 0);
        // After revoking, the reply block is hidden and the reply button returns.
        assertFalse(shown(r, R.id.ll_itme_head_2));
        assertTrue(shown(r, R.id.tv_reply_bottom));
        // Mom's regard no longer carries a reply_by field.
        assertFalse(sentByMom().getJSONObject(0).has("reply_by"));
    }
}
