/*
 * Base class for job tests. Each test gets a fresh server and a Phone bound to it, and the
 * first-run flag for this package version is stored as false so that launches skip the guide.
 * Helpers either talk to the server directly through call, to prepare accounts and check results,
 * or drive the app's screens through Phone with view, type, click and touch. signUp and loggedIn
 * combine the two: the first builds an account on the server, the second copies a login's data
 * into the app's saved user so that a launch starts signed in.
 */
package com.lornerel;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lornerel.db.MyDBUser;
import com.lornerel.phone.Phone;
import com.lornerel.stubserver.StubServer;
import com.lornerel.util.SpocketHelper;
import com.lornerel.util.UserInfoManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A job run from its screens through the app's code to the stand-in server, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected StubServer server;
    protected Phone phone;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        phone = new Phone(server);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putBoolean(SpocketHelper.getPackageVersion(app), false).commit();
    }

    @After
    public void stopServer() {
        // Teardown runs in the reverse order of setup.
        phone.off();
        server.stop();
    }

    /** One call to the server as another client would make it; form fields as name, value pairs. */
    protected JSONObject call(String method, String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form must hold an even number of strings. Values are URL-encoded but names are not, so
        // ("a", "1 2", "b", "x") becomes a=1+2&b=x.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // GET and DELETE send the fields as a query string; other methods send them as a form
        // body.
        boolean query = method.equals("GET") || method.equals("DELETE");
        URL url = new URL(server.url() + path + (query && body.length() > 0 ? "?" + body : ""));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // Callers pass the bare token, and "Token " is added here.
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        if (!query) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading a header sends the request. An error status then makes getInputStream throw, so
        // the test fails instead of getting JSON.
        String cookie = c.getHeaderField("Set-Cookie");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        // Login and signup set authtoken as a cookie, and its value up to the first ';' is copied
        // into the result as token. For example, authtoken=abc; Path=/ gives token abc.
        if (cookie != null && cookie.startsWith("authtoken=")) {
            json.put("token", cookie.substring(10, cookie.indexOf(';')));
        }
        return json;
    }

    /** Registers a user on the server (verify_phone, signup1 with the code it logged, a nickname); returns its token. */
    protected String signUp(String phoneNo, String password, String nickname) throws Exception {
        call("POST", "v1/auth/verify_phone", null, "phone", phoneNo, "action", "signup", "scode", "x");
        JSONObject r = call("POST", "v1/auth/signup1", null, "username", phoneNo, "password1", password,
                "vcode", server.lastCode(phoneNo));
        String token = r.getString("token");
        // The signup's token is what authorizes setting the nickname on the user's own record.
        call("PUT", "v1/users/" + r.getInt("uid"), token, "nickname", nickname);
        return token;
    }

    /** Puts the app in the state a login leaves it in for this user, as LoginActivity saves it. */
    protected MyDBUser loggedIn(String phoneNo, String password) throws Exception {
        JSONObject r = call("POST", "v1/auth/login", null, "username", phoneNo, "password", password);
        MyDBUser user = UserInfoManager.getUserInfoInstance();
        user.Json2DBUser(r.getJSONObject("data"));
        // The app keeps the token with its "Token " prefix, the same form call sends in the
        // Authorization header.
        user.token2 = "Token " + r.getString("token");
        // The user is persisted so that the next launch finds a saved login.
        user.updateDBUser();
        return user;
    }

    /** A view of the screen in front, or of the tab in front inside it. */
    protected <T extends View> T view(int id) {
        T v = (T) phone.current().findViewById(id);
        // Looks in the current tab's activity only when the screen in front is a TabActivity and
        // lacks the view itself. Otherwise it returns what was found, null included.
        return v != null || !(phone.current() instanceof TabActivity) ? v
                : (T) phone.tab(((TabActivity) phone.current()).getTabHost().getCurrentTab()).findViewById(id);
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected Activity click(int id) {
        view(id).performClick();
        return phone.current();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses RecordActivity's record button and holds it for ms (the recorder's clock is the real one); returns it. */
    protected View press(long ms) throws Exception {
        View rec = view(R.id.iv_record);
        touch(rec, MotionEvent.ACTION_DOWN, 2000);
        // advance runs the app's queued work on Phone's clock, and the real sleep in between lets
        // the recording length pass on the wall clock.
        phone.advance(100);
        Thread.sleep(ms);
        phone.advance(500);
        return rec;
    }

    /** Holds RecordActivity's record button for ms, then lets go at height upY (2000: where it was pressed). */
    protected void hold(long ms, float upY) throws Exception {
        View rec = press(ms);
        // A move to upY comes before the up, so the button sees where the finger went before it is
        // released.
        touch(rec, MotionEvent.ACTION_MOVE, upY);
        touch(rec, MotionEvent.ACTION_UP, upY);
        phone.advance(400);
    }

    protected void touch(View v, int action, float y) {
        // Every event uses down time 0, the current uptime and X 10; only Y varies between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }
}
