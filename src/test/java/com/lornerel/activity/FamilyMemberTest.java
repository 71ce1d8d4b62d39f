/*
 * Robolectric tests for family membership and the user's own profile: listing, inviting and
 * removing members, leaving or dissolving the family, editing a member or oneself, and the 我的
 * tab's entries. family seeds an admin and a second member through the API, logs in as either,
 * launches the app and returns the 我的 tab. It also sets tokenA and fid, which members needs for
 * counting members on the server. Device answers as the contacts and media content provider with
 * rows the test puts in, so picker answers and camera saves resolve to data the test controls.
 * tap, popup, text and lastOutside read the latest dialog, popup window, on-screen view and intent
 * sent out of the app.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lornerel.JobTest;
import com.lornerel.R;
import com.lornerel.db.MyDBUser;
import com.lornerel.phone.Phone;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.network.HttpService;
import com.lornerel.view.WheelView;
import com.lornerel.web.nnSyncApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Family members and profile: members, invite, member detail and edit, my tab, edit my profile. */
public class FamilyMemberTest extends JobTest {
    /**
     * Admin's token and family id, set by family or inviteFromContacts before members uses them.
     */
    private String tokenA;
    private int fid;

    /** The phone's contacts or media store: rows by URI (first row the columns); a scan answers a content URI. */
    public static class Device extends ContentProvider {
        /**
         * Keyed by URI string; the first array holds the column names, the rest are data rows.
         */
        final Map<String, Object[][]> rows = new HashMap<>();
        String scanned;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI with no rows yields a cursor with only an _id column and nothing in it.
            Object[][] r = rows.getOrDefault(uri.toString(), new Object[][] {{"_id"}});
            // The header row is copied into a String[] because MatrixCursor takes column names as
            // strings.
            MatrixCursor c = new MatrixCursor(Arrays.copyOf(r[0], r[0].length, String[].class));
            for (int i = 1; i < r.length; i++) c.addRow(r[i]);
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the argument so a test can write the file at the path the app passed.
            scanned = arg;
            Bundle b = new Bundle();
            // Every call answers with the same media URI.
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return b;
        }

        /**
         * Reports a successful start; the write operations below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Contacts holding one person with one number, as the picker's answer finds them. */
    private Uri contact(int id, String name, String number) {
        // Registers a fresh provider under the contacts authority.
        Device d = Robolectric.setupContentProvider(Device.class, "com.android.contacts");
        d.rows.put("content://com.android.contacts/contacts/" + id, new Object[][] {
                {"_id", "display_name", "has_phone_number"}, {id, name, 1}});
        // query ignores the selection, so every phone lookup gets this number; formatting such as
        // "138 0000-0002" comes through as typed, and the smsto:13800000002 check shows the app
        // strips it.
        d.rows.put("content://com.android.contacts/data/phones", new Object[][] {{"data1"}, {number}});
        // Handed back by the test as the contacts picker's result.
        return Uri.parse("content://com.android.contacts/contacts/" + id);
    }

    /** A red photo, as the camera or the album leaves it at this path. */
    private void photo(String path) throws Exception {
        // 400×300 filled red, written as JPEG at quality 90; try-with-resources closes the file
        // even if compress throws.
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void start() {
        phone.launch();
        // Moves the clock 3.5 s so the launch settles before tests reach into Home's tabs.
        phone.advance(3500);
    }

    /** Mom (admin) and Dad in one family, the app logged in as whom asked, on the 我的 tab. */
    private Activity family(boolean asAdmin) throws Exception {
        tokenA = signUp("13800000001", "abc123", "妈妈");
        signUp("13800000002", "abc123", "爸爸");
        // Mom's family id, read from a fresh login.
        fid = user("13800000001").getInt("family");
        // Mom adds dad by phone under the name 老公; tiles still show his own nickname 爸爸.
        call("POST", "v1/families/" + fid + "/users", tokenA, "phone", "13800000002", "name", "老公");
        loggedIn(asAdmin ? "13800000001" : "13800000002", "abc123");
        start();
        return phone.tab(HomeActivity.MY_TAB);
    }

    private JSONObject user(String phoneNo) throws Exception {
        // Logs in again each call so family and profile fields reflect the server now, e.g. family
        // 0 after leaving.
        return call("POST", "v1/auth/login", null, "username", phoneNo, "password", "abc123").getJSONObject("data");
    }

    private int members() throws Exception {
        // Counts members on the server with the admin's token; needs fid and tokenA already set.
        return call("GET", "v1/families/" + fid + "/users", tokenA).getJSONArray("data").length();
    }

    private View tile(String name) {
        GridView g = view(R.id.Grid_family_member);
        // Only grid children on screen are checked, so a tile scrolled away reads as absent.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (name.equals(((TextView) g.getChildAt(i).findViewById(R.id.tv_nickname)).getText().toString())) {
                // Returns the head image view; its parent holds the tile's other views.
                return g.getChildAt(i).findViewById(R.id.my_family_head_P);
            }
        }
        return null;
    }

    private void tap(int id) {
        // Settles after the click so the dialog's result shows.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        phone.settle();
    }

    private View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Intent lastOutside() {
        // Latest intent the app sent outside; throws if none was sent.
        return phone.outside.get(phone.outside.size() - 1).intent;
    }

    @Test
    public void membersListRemoveAndDissolve() throws Exception {
        family(true).findViewById(R.id.ll_familym).performClick();
        assertNotNull(tile("妈妈"));
        // Long-pressing a member tile opens the delete dialog; confirming removes dad on screen
        // and on the server.
        tile("爸爸").performLongClick();
        tap(R.id.btn_delete_member);
        tap(R.id.btn_confim);
        assertEquals("删除成员成功", toast());
        assertNull(tile("爸爸"));
        assertEquals(1, members());
        click(R.id.iv_top_right);
        // For the admin the menu entry reads 解散家庭; confirming sends mom to CreateFamilyActivity
        // with family 0.
        assertEquals("解散家庭", ((TextView) popup(R.id.bt_delete_family)).getText().toString());
        popup(R.id.bt_delete_family).performClick();
        tap(R.id.btn_confim);
        assertEquals(CreateFamilyActivity.class, phone.current().getClass());
        assertEquals(0, user("13800000001").getInt("family"));
    }

    @Test
    public void addTileOffersNoDeleteAfterScrolling() throws Exception {
        Activity my = family(true);
        // Fifteen more members, phones 13900000010 to 13900000024, so the grid scrolls.
        for (int i = 10; i < 25; i++) call("POST", "v1/families/" + fid + "/users", tokenA, "phone", "139000000" + i, "name", "亲友" + i);
        my.findViewById(R.id.ll_familym).performClick();
        GridView g = view(R.id.Grid_family_member);
        // Scrolling down and back makes the grid reuse cells; the add tile must still refuse a
        // long-press afterwards.
        for (int i = 0; i < 20; i++) g.scrollListBy(50);
        for (int i = 0; i < 20; i++) g.scrollListBy(-50);
        phone.advance(100);
        assertFalse(tile("添加亲友").performLongClick());
    }

    @Test
    public void inviteFromContacts() throws Exception {
        tokenA = signUp("13800000001", "abc123", "妈妈");
        signUp("13800000002", "abc123", "爸爸");
        // Only mom's family here: dad has an account but is not yet a member.
        fid = loggedIn("13800000001", "abc123").family;
        Uri dad = contact(7, "孩子他爸", "138 0000-0002");
        start();
        // Reaches the add-member screen through the top-right menu.
        phone.tab(HomeActivity.MY_TAB).findViewById(R.id.iv_top_right).performClick();
        popup(R.id.ll_family).performClick();
        click(R.id.rl_add_family_member);
        // Answers the contacts picker with the contact URI; the confirmation dialog then names the
        // contact.
        phone.answer(new Intent().setData(dad));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_content)).getText().toString().contains("孩子他爸"));
        tap(R.id.btn_confim);
        assertEquals(2, members());
        // After confirming, dad is added and an SMS to his number opens with an invitation text.
        assertEquals(Uri.parse("smsto:13800000002"), lastOutside().getData());
        assertTrue(lastOutside().getStringExtra("sms_body").contains("已将您加入"));
        // The tile shows dad's own nickname, not the contact name.
        assertNotNull(tile("爸爸"));
        phone.current().onBackPressed();
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memberDetailAndEdit() throws Exception {
        family(true).findViewById(R.id.ll_familym).performClick();
        // Album answers resolve through the media authority: media/1 maps by its _data column to
        // the photo file.
        Device media = Robolectric.setupContentProvider(Device.class, "media");
        String pic = RuntimeEnvironment.getApplication().getCacheDir() + "/IMG_1.jpg";
        photo(pic);
        media.rows.put("content://media/external/images/media/1", new Object[][] {{"_data"}, {pic}});
        tile("爸爸").performClick();
        assertEquals("13800000002", text(R.id.tv_family_detail_phone));
        // Tapping the phone number sends out a dial intent for it.
        click(R.id.tv_phone);
        assertEquals(Uri.parse("tel:13800000002"), lastOutside().getData());
        click(R.id.tv_send_regard);
        assertEquals(PushRegardsActivity.class, phone.current().getClass());
        phone.current().onBackPressed();
        click(R.id.iv_top_right);
        // Album pick of media/1, then iv_top_right, replaces dad's avatar.
        click(R.id.ll_family_edit_head_img);
        tap(R.id.tv_Album);
        phone.answer(new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        click(R.id.iv_top_right);
        // Nickname and gender edits; both are saved by the time the detail shows 男.
        click(R.id.ll_family_edit_nickname);
        type(R.id.et_content, "老爸");
        click(R.id.bt_save);
        click(R.id.ll_family_edit_gender);
        tap(R.id.ll_man);
        click(R.id.iv_top_left);
        assertEquals("男", text(R.id.tv_family_detail_gender));
        click(R.id.iv_top_left);
        // The server now holds nickname 老爸, gender M and an avatar under media/avatar/.
        JSONObject dad = user("13800000002");
        assertEquals("老爸 M", dad.getString("nickname") + " " + dad.getString("gender"));
        assertTrue(dad.getString("avatar").startsWith("media/avatar/"));
        // The tile image's tag is the address Common.getAvatarThumbs gives for the stored avatar.
        assertEquals(Common.getAvatarThumbs(dad.getString("avatar")),
                ((View) tile("老爸").getParent()).findViewById(R.id.my_family_head).getTag());
    }

    @Test
    public void myTabEntriesAndMenu() throws Exception {
        Activity my = family(true);
        assertEquals("妈妈", ((TextView) my.findViewById(R.id.tv_my_name)).getText().toString());
        // Rows and screens pair by index: the first five rows sit on the tab, the last four in the
        // top-right menu, reopened each pass; both push entries open PushRegardsActivity.
        int[] rows = {R.id.ll_my_info, R.id.ll_familym, R.id.ll_regards, R.id.ll_setting, R.id.ll_my_news,
                R.id.ll_family, R.id.ll_push_regards, R.id.ll_push_family_news, R.id.ll_add_date_tip};
        Class<?>[] screens = {MyInfoEditActivity.class, FamilyMemberActivity.class, RegardsSendActivity.class,
                SettingActivity.class, MyFamilyNewsActivity.class,
                AddFamilyMemberActivity.class, PushRegardsActivity.class, PushRegardsActivity.class, AddDateTipActivity.class};
        for (int i = 0; i < rows.length; i++) {
            if (i < 5) {
                my.findViewById(rows[i]).performClick();
            } else {
                my.findViewById(R.id.iv_top_right).performClick();
                popup(rows[i]).performClick();
            }
            assertEquals(screens[i], phone.current().getClass());
            // Back must land on Home each time so the next row is found on the same tab.
            phone.current().onBackPressed();
            assertEquals(HomeActivity.class, phone.current().getClass());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editMyProfile() throws Exception {
        // Open login through the weixin flow: the server's code gives an access token and openid,
        // then open_login gives the app token.
        JSONObject at = call("GET", "sns/oauth2/access_token", null, "code", server.wxCode(null));
        String[] wx = {"source_site", "weixin", "openid", at.getString("openid"), "access_token", at.getString("access_token"),
                "open_name", "小明", "avatar_url", "", "refresh_token", "r", "expires_in", "7200"};
        String token = call("POST", "v1/auth/open_login", null, wx).getString("token");
        // Creates a family for the new user; the second open_login returns data that includes it.
        call("POST", "v1/families", token);
        MyDBUser user = UserInfoManager.getUserInfoInstance();
        user.Json2DBUser(call("POST", "v1/auth/open_login", null, wx).getJSONObject("data"));
        // The local user, filled from that data, gets the token with its "Token " prefix and is
        // saved by updateDBUser, so the app starts logged in.
        user.token2 = "Token " + token;
        user.updateDBUser();
        Device media = Robolectric.setupContentProvider(Device.class, "media");
        start();
        phone.tab(HomeActivity.MY_TAB).findViewById(R.id.ll_my_info).performClick();
        click(R.id.ll_my_edit_head_img);
        // Choosing the camera makes the app pass its capture path to the media provider's call,
        // kept in scanned; the photo is written there and the camera answers with no data.
        tap(R.id.tv_NowFilming);
        photo(media.scanned);
        phone.answer(null);
        click(R.id.iv_top_right);
        click(R.id.ll_my_edit_nickname);
        type(R.id.et_content, "小明明");
        click(R.id.bt_save);
        click(R.id.ll_my_edit_gender);
        tap(R.id.ll_woman);
        // Birth wheels: year index 65 from 1920 is 1985, month 4 is May and day 19 the 20th,
        // giving 1985-05-20.
        click(R.id.ll_my_edit_birth);
        ((WheelView) popup(R.id.wheel_year)).setCurrentItem(1985 - 1920);
        ((WheelView) popup(R.id.wheel_month)).setCurrentItem(4);
        ((WheelView) popup(R.id.wheel_day)).setCurrentItem(19);
        popup(R.id.btn_ok).performClick();
        // Phone change: the new number gets a code, read back with server.lastCode, and once
        // confirmed the phone row is disabled.
        click(R.id.ll_my_phone);
        type(R.id.reg_phone_forgetpassw, "13800000009");
        click(R.id.btn_forgetpassw_get_captcha);
        type(R.id.reg_captcha_forgetpassw, server.lastCode("13800000009"));
        click(R.id.btn_forgetpassw_one);
        assertFalse(view(R.id.ll_my_phone).isEnabled());
        // The server profile holds every edit.
        JSONObject me = call("GET", "v1/families/0/users/" + user.id, token).getJSONObject("data");
        assertEquals("小明明 F 1985-05-20 13800000009", me.getString("nickname") + " " + me.getString("gender") + " "
                + me.getString("birth") + " " + me.getString("phone"));
        assertTrue(me.getString("avatar").startsWith("media/avatar/"));
        // The app starts again: its in-memory user goes, what it saved stays.
        ReflectionHelpers.setStaticField(UserInfoManager.class, "userInfoDPB", null);
        user = UserInfoManager.getUserInfoInstance(RuntimeEnvironment.getApplication());
        // nnSyncApi and HttpService keep their own static references, so both are pointed at the
        // reloaded user.
        ReflectionHelpers.setStaticField(nnSyncApi.class, "userInfoManager", user);
        ReflectionHelpers.setStaticField(HttpService.class, "userInfoManager", user);
        // A new Phone on the same server plays the restarted app.
        phone.off();
        phone = new Phone(server);
        start();
        Activity my = phone.tab(HomeActivity.MY_TAB);
        assertEquals("小明明", ((TextView) my.findViewById(R.id.tv_my_name)).getText().toString());
        // Name, avatar tag and edit fields all come back from what was saved.
        assertEquals(Common.getAvatarThumbs(me.getString("avatar")), my.findViewById(R.id.riv_my_avatar).getTag());
        my.findViewById(R.id.ll_my_info).performClick();
        assertEquals("女 1985-05-20 13800000009", text(R.id.tv_my_edit_gender) + " " + text(R.id.tv_my_edit_birth) + " " + text(R.id.tv_my_phone));
    }

    @Test
    public void receiverPickerLeavesMeOutAndTakesAContact() throws Exception {
        family(true);
        Uri grandma = contact(8, "外婆", "13900000008");
        phone.start(new Intent(phone.current(), PushRegardsActivity.class).putExtra("from", 4));
        click(R.id.riv_sent_to_avatar_p);
        // The receiver grid leaves out the logged-in user but lists dad; tapping him returns to
        // the regard form.
        assertNull(tile("妈妈"));
        tile("爸爸").performClick();
        assertEquals(PushRegardsActivity.class, phone.current().getClass());
        click(R.id.riv_sent_to_avatar_p);
        // The 从手机选择 tile opens the contacts picker; the contact's name becomes the receiver shown.
        tile("从手机选择").performClick();
        phone.answer(new Intent().setData(grandma));
        assertEquals("外婆", text(R.id.vt_sent_to_avatar_name));
    }

    @Test
    public void inviteUnknownPhone() throws Exception {
        family(true).findViewById(R.id.ll_familym).performClick();
        tile("添加亲友").performClick();
        // Seven digits fail the 11-digit check; an existing member is refused next.
        type(R.id.reg_member_phone, "1390000");
        click(R.id.btn_member_add);
        assertEquals("请输入您的11位手机帐号", toast());
        type(R.id.reg_member_phone, "13800000002");
        click(R.id.btn_member_add);
        assertEquals("该成员已在家庭中", toast());
        type(R.id.reg_member_phone, "13900000009");
        click(R.id.btn_member_add);
        // A number with no account is added after confirming: an SMS invitation goes out, the tile
        // is labelled with the number and members reaches 3.
        tap(R.id.btn_confim);
        assertEquals(Uri.parse("smsto:13900000009"), lastOutside().getData());
        assertTrue(lastOutside().getStringExtra("sms_body").contains("忘记密码"));
        assertNotNull(tile("13900000009"));
        assertEquals(3, members());
    }

    @Test
    public void memberCanOnlyLeave() throws Exception {
        family(false).findViewById(R.id.ll_familym).performClick();
        // As a non-admin, long-pressing a tile returns false and the member detail has no edit
        // button.
        assertFalse(tile("妈妈").performLongClick());
        tile("妈妈").performClick();
        assertEquals(View.GONE, view(R.id.iv_top_right).getVisibility());
        click(R.id.iv_top_left);
        click(R.id.iv_top_right);
        // The same menu entry reads 退出家庭 for a member; confirming leaves the family, and mom's
        // family keeps its one member.
        assertEquals("退出家庭", ((TextView) popup(R.id.bt_delete_family)).getText().toString());
        popup(R.id.bt_delete_family).performClick();
        tap(R.id.btn_confim);
        assertEquals(CreateFamilyActivity.class, phone.current().getClass());
        assertEquals(0, user("13800000002").getInt("family"));
        assertEquals(1, members());
    }

    @Test
    public void adminCannotDissolveWhileOthersRemain() throws Exception {
        family(true).findViewById(R.id.ll_familym).performClick();
        click(R.id.iv_top_right);
        // With dad still in the family, the dissolve entry is disabled.
        assertFalse(popup(R.id.bt_delete_family).isEnabled());
    }
}
