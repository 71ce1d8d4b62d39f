/*
 * Drives WeChat sign-in from the register and login screens through to creating a family and
 * reaching home, and a refused authorization sent straight to WXEntryActivity, checking the user
 * info and preferences each path leaves.
 */
package com.lornerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lornerel.JobTest;
import com.lornerel.R;
import com.lornerel.util.UserInfoManager;
import com.lornerel.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** WeChat login from RegisterOne's entry and the login screen's button, through the WeChat stand-ins and open_login. */
public class WeChatLoginTest extends JobTest {

    @Test
    public void weChatLoginOfANewAccountCreatesItsFamilyAndGoesHome() throws Exception {
        phone.start(new Intent(RuntimeEnvironment.getApplication(), RegisterOneActivity.class));
        // No typed data is needed. A new WeChat account goes straight to family creation.
        click(R.id.tv_login);
        assertEquals(CreateFamilyActivity.class, phone.current().getClass());
        assertTrue(UserInfoManager.getUserInfoInstance().nickname.startsWith("微信用户"));
        // The weixfirst flag in the userinfo preferences is set for a first WeChat sign-in.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).getBoolean("weixfirst", false));
        click(R.id.btn_create_family);
        assertEquals(HomeActivity.class, phone.current().getClass());
        // Creating the family stores a positive family id on the user.
        assertTrue(UserInfoManager.getUserInfoInstance().family > 0);
    }

    @Test
    public void loginScreensWeChatButtonSignsIn() {
        phone.launch();
        // Lets the start screen's delayed steps run so the tab screen with the login button is
        // showing.
        phone.advance(3500);
        click(R.id.btn_login);
        click(R.id.btn_weix_login);
        assertEquals(CreateFamilyActivity.class, phone.current().getClass());
        assertTrue(UserInfoManager.getUserInfoInstance().nickname.startsWith("微信用户"));
    }

    @Test
    public void refusedAnswerShowsAMessageAndCloses() {
        phone.start(new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_AUTH_DENIED));
        // The entry screen finishes at once, so no activity is current.
        assertNull(phone.current());
        assertEquals("微信授权失败", toast());
        // User id 0 shows that no user was stored.
        assertEquals(0, UserInfoManager.getUserInfoInstance().id);
    }
}
