/*
 * Launches the app from scratch and checks where the start sequence lands. A new install waits out
 * the splash, pages through a five-page guide and enters the pre-login screen. A saved user with a
 * completed profile and a family goes straight to the tabbed home screen. Each test gets its own
 * fresh server and Phone.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.lornerel.activity.HomeActivity;
import com.lornerel.activity.LoginBeforeActivity;
import com.lornerel.db.MyDBUser;
import com.lornerel.phone.Phone;
import com.lornerel.stubserver.StubServer;
import com.lornerel.util.SpocketHelper;
import com.lornerel.util.UserInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: splash, first-run guide, routing, as the manifest launches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;
    private Phone phone;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        phone = new Phone(server);
    }

    @After
    public void tearDown() {
        phone.off();
        server.stop();
    }

    @Test
    public void newInstallGoesThroughGuideToPreLogin() {
        phone.launch();
        // Advances Phone's clock past the splash so that the next screen is in front.
        phone.advance(3500);
        ViewPager guide = (ViewPager) phone.current().findViewById(R.id.viewpager);
        assertEquals(5, guide.getAdapter().getCount());
        // Jumps to the last page without animation. idle lets the pager settle before the enter
        // button is pressed.
        guide.setCurrentItem(4, false);
        phone.idle();
        phone.current().findViewById(R.id.btn_welcome_in).performClick();
        assertEquals(LoginBeforeActivity.class, phone.current().getClass());
    }

    @Test
    public void savedUserWithFamilyGoesHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the guide as seen for this version, so the launch routes by the saved user
        // instead.
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putBoolean(SpocketHelper.getPackageVersion(app), false).commit();
        MyDBUser user = UserInfoManager.getUserInfoInstance();
        // A nonzero family together with info_completed 1 is the case that routes home. token2
        // keeps the stored "Token " form.
        user.id = 7;
        user.info_completed = 1;
        user.family = 3;
        user.token2 = "Token abc";
        user.updateDBUser();
        phone.launch();
        phone.advance(3500);
        assertEquals(HomeActivity.class, phone.current().getClass());
        assertNotNull(phone.current().findViewById(android.R.id.tabs));
    }
}
