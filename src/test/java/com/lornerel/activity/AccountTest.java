package com.lornerel.activity;

import static org.junit.Assert.assertEquals;

import com.lornerel.JobTest;
import com.lornerel.R;
import com.lornerel.util.UserInfoManager;

import org.junit.Test;

/** Account jobs: log in, register, forgot password, bind phone, change password, create family, log out. */
public class AccountTest extends JobTest {

    @Test
    public void logInGoesHome() throws Exception {
        signUp("13800000001", "abc123", "妈妈");
        phone.launch();
        phone.advance(3500);
        click(R.id.btn_login);
        type(R.id.reg_phone_login, "13800000001");
        type(R.id.reg_password_login, "abc123");
        click(R.id.btn_login);
        assertEquals(HomeActivity.class, phone.current().getClass());
        assertEquals("妈妈", UserInfoManager.getUserInfoInstance().nickname);
    }
}
