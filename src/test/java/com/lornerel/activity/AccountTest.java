/*
 * Drives the account screens end to end against the server, each test starting from a clean app
 * and server. Accounts are usually prepared with JobTest's direct server calls. The test then
 * launches, taps and types through the screens and checks the screen in front, the latest toast,
 * the saved user or the server's own record. Helpers reach the login screen or a logged-in user's
 * settings, and wrong builds a failing code from a good one. Two small content providers serve as
 * the SMS inbox and the media store for the SMS auto-fill and camera tests.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.lornerel.JobTest;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.db.MyDBUser;
import com.lornerel.util.UserInfoManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Account jobs: log in, register, forgot password, bind phone, change password, create family, log out, SMS code fill. */
public class AccountTest extends JobTest {

    /**
     * Launches, waits past the splash to the pre-login screen and taps its login button; returns
     * the screen that opens.
     */
    private Activity toLogin() {
        phone.launch();
        phone.advance(3500);
        return click(R.id.btn_login);
    }

    private void logIn(String phoneNo, String password) {
        type(R.id.reg_phone_login, phoneNo);
        type(R.id.reg_password_login, password);
        click(R.id.btn_login);
    }

    /**
     * Creates the account on the server and saves it as logged in before launching, so the app
     * opens on home, where the settings entry sits on the My tab.
     */
    private Activity toSettings() throws Exception {
        signUp("13800000001", "abc123", "妈妈");
        loggedIn("13800000001", "abc123");
        phone.launch();
        phone.advance(3500);
        phone.tab(HomeActivity.MY_TAB).findViewById(R.id.ll_setting).performClick();
        return phone.current();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Replaces the sixth character with a different digit and keeps the length: 123450 becomes
     * 123451 and 123456 becomes 123450. The code must have at least six characters.
     */
    private static String wrong(String code) {
        return code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
    }

    private int smsObservers() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Uri.parse("content://sms/")).size();
    }

    @Test
    public void logInGoesHome() throws Exception {
        signUp("13800000001", "abc123", "妈妈");
        toLogin();
        logIn("13800000001", "abc123");
        assertEquals(HomeActivity.class, phone.current().getClass());
        assertEquals("妈妈", UserInfoManager.getUserInfoInstance().nickname);
    }

    @Test
    public void logInRefusesOrRedirects() throws Exception {
        String token = signUp("13800000001", "abc123", "妈妈");
        // 13800000003 is added to family 2 as a member, and 13800000004 signs up without setting a
        // nickname, which leaves its profile incomplete.
        call("POST", "v1/families/2/users", token, "phone", "13800000003", "name", "奶奶", "fid", "2");
        call("POST", "v1/auth/verify_phone", null, "phone", "13800000004", "action", "signup", "scode", "x");
        call("POST", "v1/auth/signup1", null, "username", "13800000004", "password1", "abc123",
                "vcode", server.lastCode("13800000004"));
        toLogin();
        // Empty fields, then a wrong password, then each redirect case, all on the same login
        // screen.
        logIn("", "");
        assertEquals("请输入您的11位手机帐号", toast());
        logIn("13800000001", "abc124");
        assertEquals("用户名或密码错误", toast());
        assertEquals(LoginActivity.class, phone.current().getClass());
        logIn("13800000003", "abc123");
        // Confirming the dialog shown for the added member opens the forgot-password screen. The
        // test then goes back from it to log in again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confim).performClick();
        assertEquals(ForgetPasswdOneActivity.class, phone.current().getClass());
        click(R.id.iv_top_left);
        logIn("13800000004", "abc123");
        assertEquals(RegisterThereActivity.class, phone.current().getClass());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerWithAvatarGoesHome() throws Exception {
        // Registers the Media provider under the media store authority so the camera hand-off can
        // get a content URI.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        phone.launch();
        phone.advance(3500);
        click(R.id.btn_regist);
        type(R.id.reg_phone_register, "13800000002");
        type(R.id.reg_password_register, "abc123");
        click(R.id.btn_register_one);
        type(R.id.reg_captcha_register, server.lastCode("13800000002"));
        click(R.id.btn_register_two);
        type(R.id.reg_name, "爸爸");
        click(R.id.rd_man);
        // The birthday picker's OK accepts its default date, which the server later reports as
        // 1990-01-01.
        click(R.id.rg_brithday);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_ok).performClick();
        click(R.id.reg_head_img_p);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_NowFilming).performClick();
        Activity a = phone.current();
        // The camera writes its picture to the file the app named, and says OK.
        try (FileOutputStream o = new FileOutputStream(MyApplication.FILE_PATH_IMAGES_BIG
                + UserInfoManager.getUserInfoInstance().id + "headtemp.jpg")) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Delivers RESULT_OK for the capture intent to the screen that started it, as if the
        // camera had returned.
        shadowOf(a).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        assertEquals(ImageFilterCropActivity.class, phone.current().getClass());
        click(R.id.iv_top_right);
        click(R.id.btn_register_complete);
        assertEquals(HomeActivity.class, phone.current().getClass());
        MyDBUser me = UserInfoManager.getUserInfoInstance();
        // token2 holds "Token " plus the token. substring(6) strips that prefix because call adds
        // it back.
        JSONObject u = call("GET", "v1/families/0/users/" + me.id, me.token2.substring(6)).getJSONObject("data");
        // Gender M matches the rd_man choice; the nickname comes from the form and the birth date
        // from the picker.
        assertEquals("爸爸 M 1990-01-01", u.getString("nickname") + " " + u.getString("gender") + " " + u.getString("birth"));
        assertTrue(u.getString("avatar").startsWith("media/avatar/"));
    }

    @Test
    public void registerRefusesBadInput() throws Exception {
        signUp("13800000001", "abc123", "妈妈");
        phone.launch();
        phone.advance(3500);
        click(R.id.btn_regist);
        // Each case is a phone number, a password and the expected toast, and the screen must stay
        // on RegisterOneActivity. The cases cover an 11-digit phone, letters mixed with digits, 6
        // to 16 characters and a number not yet registered.
        String[][] cases = {{"1380000000", "abc123", "请输入您的11位手机帐号"}, {"13800000002", "abcdef", "密码应该是数字与字符的组合"},
                {"13800000002", "abc12", "密码太短，请至少输入6个字符"}, {"13800000002", "abc1234567890abcd", "密码太长,请至多输入16个字符"},
                {"13800000001", "abc123", "该手机号已注册"}};
        for (String[] c : cases) {
            type(R.id.reg_phone_register, c[0]);
            type(R.id.reg_password_register, c[1]);
            assertEquals(RegisterOneActivity.class, click(R.id.btn_register_one).getClass());
            assertEquals(c[2], toast());
        }
        // None of the refused attempts requested a code for 13800000002.
        assertNull(server.lastCode("13800000002"));
        type(R.id.reg_phone_register, "13800000002");
        type(R.id.reg_password_register, "abc123");
        click(R.id.btn_register_one);
        // A five-digit code gets the six-digit prompt, while a six-digit code that is wrong gets
        // the wrong-or-expired message.
        type(R.id.reg_captcha_register, "12345");
        click(R.id.btn_register_two);
        assertEquals("请输入正确的6位数验证码", toast());
        type(R.id.reg_captcha_register, wrong(server.lastCode("13800000002")));
        assertEquals(RegisterTwoActivity.class, click(R.id.btn_register_two).getClass());
        assertEquals("验证码错误或已过期", toast());
        type(R.id.reg_captcha_register, server.lastCode("13800000002"));
        click(R.id.btn_register_two);
        // Completing with an empty nickname, and then with one containing '!', must both be
        // refused.
        click(R.id.btn_register_complete);
        assertEquals("昵称长度不符合要求", toast());
        type(R.id.reg_name, "爸爸!");
        click(R.id.btn_register_complete);
        assertEquals("名字只能是汉字、数字、字母组合", toast());
        assertEquals(RegisterThereActivity.class, phone.current().getClass());
    }

    @Test
    public void forgotPasswordThenLogIn() throws Exception {
        signUp("13800000001", "abc123", "妈妈");
        toLogin();
        click(R.id.tv_forgotpassword);
        type(R.id.reg_phone_forgetpassw, "13800000001");
        // The code is requested first; lastCode then reads the one the server issued.
        click(R.id.btn_forgetpassw_get_captcha);
        type(R.id.reg_captcha_forgetpassw, server.lastCode("13800000001"));
        click(R.id.btn_forgetpassw_one);
        type(R.id.reg_password_forgotpassw_new, "xyz789");
        type(R.id.reg_password_forgotpassw_repeat, "xyz789");
        click(R.id.btn_forgotpassw_two);
        assertEquals("设置密码成功,请重新登录", toast());
        assertEquals(LoginActivity.class, phone.current().getClass());
        logIn("13800000001", "xyz789");
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    @Test
    public void forgotPasswordRefusesBadInput() throws Exception {
        signUp("13800000001", "abc123", "妈妈");
        toLogin();
        click(R.id.tv_forgotpassword);
        type(R.id.reg_phone_forgetpassw, "13800000001");
        // Submitting before any code was requested for the number is refused.
        type(R.id.reg_captcha_forgetpassw, "123456");
        click(R.id.btn_forgetpassw_one);
        assertEquals("请输入有效的手机号码", toast());
        type(R.id.reg_phone_forgetpassw, "13800000009");
        click(R.id.btn_forgetpassw_get_captcha);
        assertEquals("该手机号未注册", toast());
        type(R.id.reg_phone_forgetpassw, "13800000001");
        click(R.id.btn_forgetpassw_get_captcha);
        type(R.id.reg_captcha_forgetpassw, wrong(server.lastCode("13800000001")));
        assertEquals(ForgetPasswdOneActivity.class, click(R.id.btn_forgetpassw_one).getClass());
        assertEquals("验证码错误或已过期", toast());
        type(R.id.reg_captcha_forgetpassw, server.lastCode("13800000001"));
        click(R.id.btn_forgetpassw_one);
        type(R.id.reg_password_forgotpassw_new, "xyz789");
        type(R.id.reg_password_forgotpassw_repeat, "xyz788");
        assertEquals(ForgetPasswdTwoActivity.class, click(R.id.btn_forgotpassw_two).getClass());
        assertEquals("2次输入的密码不一样", toast());
    }

    @Test
    public void bindPhoneFromSettings() throws Exception {
        toSettings();
        click(R.id.tv_binding_phone);
        type(R.id.reg_phone_forgetpassw, "13900000009");
        click(R.id.btn_forgetpassw_get_captcha);
        click(R.id.btn_forgetpassw_get_captcha); // again before the first tick: one countdown runs
        // Polls up to 60 times, 50 ms apart, so about 3 s, until the button shows its first
        // countdown text, which starts with '('.
        for (int i = 0; i < 60 && !text(R.id.btn_forgetpassw_get_captcha).startsWith("("); i++) {
            Thread.sleep(50); // the countdown's timer ticks on the wall clock
            phone.idle();
        }
        Thread.sleep(300); // a second countdown would have ticked too by now
        phone.idle();
        // Still showing 59 after the extra wait proves only one countdown is ticking.
        assertEquals("(59)重新获取", text(R.id.btn_forgetpassw_get_captcha));
        type(R.id.reg_captcha_forgetpassw, server.lastCode("13900000009"));
        click(R.id.btn_forgetpassw_one);
        assertEquals("验证成功", toast());
        assertEquals(SettingActivity.class, phone.current().getClass());
        // The bound number is saved on the app's user, not only shown on screen.
        assertEquals("13900000009", UserInfoManager.getUserInfoInstance().phone);
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        toSettings();
        click(R.id.tv_change_password);
        type(R.id.reg_change_password, "abc123");
        type(R.id.reg_change_password_new, "new456");
        type(R.id.reg_change_password_repeat, "new456");
        click(R.id.btn_change_password_submit);
        assertEquals("修改密码成功", toast());
        assertEquals(SettingActivity.class, phone.current().getClass());
        // Checked on the server: the old password now gets code 0 and the new one code 1.
        assertEquals(0, call("POST", "v1/auth/login", null, "username", "13800000001", "password", "abc123").getInt("code"));
        assertEquals(1, call("POST", "v1/auth/login", null, "username", "13800000001", "password", "new456").getInt("code"));
    }

    @Test
    public void changePasswordRefusesBadInput() throws Exception {
        toSettings();
        click(R.id.tv_change_password);
        type(R.id.reg_change_password, "abc123");
        type(R.id.reg_change_password_new, "new456");
        type(R.id.reg_change_password_repeat, "new457");
        click(R.id.btn_change_password_submit);
        assertEquals("2次输入的密码不一样", toast());
        type(R.id.reg_change_password, "abc124");
        type(R.id.reg_change_password_repeat, "new456");
        assertEquals(ChangePasswordActivity.class, click(R.id.btn_change_password_submit).getClass());
        assertEquals("原密码错误", toast());
    }

    @Test
    public void createFamilyAfterLeavingOne() throws Exception {
        String token = signUp("13800000001", "abc123", "妈妈");
        // Removing user 1 from family 2 leaves the account with no family, so the login routes to
        // CreateFamilyActivity.
        call("DELETE", "v1/families/2/users/1", token);
        toLogin();
        logIn("13800000001", "abc123");
        assertEquals(CreateFamilyActivity.class, phone.current().getClass());
        // btn_out on the create-family screen goes back to the pre-login screen.
        click(R.id.btn_out);
        assertEquals(LoginBeforeActivity.class, phone.current().getClass());
        click(R.id.btn_login);
        logIn("13800000001", "abc123");
        click(R.id.btn_create_family);
        assertEquals("创建家庭成功", toast());
        assertEquals(HomeActivity.class, phone.current().getClass());
        // After creating a family, the saved user holds a family id above zero.
        assertTrue(UserInfoManager.getUserInfoInstance().family > 0);
    }

    @Test
    public void logOutFromSettings() throws Exception {
        toSettings();
        click(R.id.btn_quit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confim).performClick();
        assertEquals(LoginBeforeActivity.class, phone.current().getClass());
        // Logging out resets the saved user's id to 0.
        assertEquals(0, UserInfoManager.getUserInfoInstance().id);
        phone.current().onBackPressed(); // Home closed with the logout: nothing is left behind
        assertNull(phone.current());
        // A relaunch after logout routes to the pre-login screen again, so no saved login is left.
        phone.launch();
        phone.advance(3500);
        assertEquals(LoginBeforeActivity.class, phone.current().getClass());
    }

    @Test
    public void smsCodeFillsTheField() throws Exception {
        Inbox inbox = Robolectric.buildContentProvider(Inbox.class).create("sms").get();
        signUp("13800000001", "abc123", "妈妈");
        toLogin();
        click(R.id.tv_forgotpassword);
        // The forgot-password screen registers one SMS observer while it is open and removes it
        // when the user leaves.
        assertEquals(1, smsObservers());
        click(R.id.iv_top_left);
        assertEquals(0, smsObservers());
        click(R.id.tv_forgotpassword);
        type(R.id.reg_phone_forgetpassw, "13800000001");
        click(R.id.btn_forgetpassw_get_captcha);
        // A message containing the current code arrives. After idle, the app has read it from the
        // inbox, filled the field and shown a toast.
        inbox.receive("1069023660020477", "【咚咚】" + server.lastCode("13800000001") + "是您的验证码");
        phone.idle();
        assertEquals(server.lastCode("13800000001"), text(R.id.reg_captcha_forgetpassw));
        assertEquals("已经自动为您填写验证码。", toast());
        // The filled code is accepted, and the flow moves on to the second step.
        assertEquals(ForgetPasswdTwoActivity.class, click(R.id.btn_forgetpassw_one).getClass());
    }

    /** The phone's SMS inbox (content://sms): messages newest first; a new one notifies its observers. */
    public static class Inbox extends ContentProvider {
        /**
         * Each row is _id, address, body, with the newest message at index 0.
         */
        private final List<Object[]> rows = new ArrayList<>();

        void receive(String address, String body) {
            rows.add(0, new Object[] {rows.size() + 1, address, body});
            getContext().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "address", "body"});
            // Projection, selection and order are ignored: every query returns all rows, newest
            // first.
            for (Object[] r : rows) c.addRow(r);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's media store, as far as the camera hand-off uses it: scan_file gives the file a content URI. */
    public static class Media extends Inbox {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call, whatever its method, returns the same image content URI under
            // EXTRA_STREAM.
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return b;
        }
    }
}
