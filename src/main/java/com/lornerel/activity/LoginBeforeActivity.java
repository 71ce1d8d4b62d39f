/*
 * Entry screen shown before login with two buttons: one opens LoginActivity, the other
 * RegisterOneActivity, each through BaseActivity.openActivity.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lornerel.BaseActivity;
import com.lornerel.R;

/**
 * 登录前页面：登录、注册入口
 */
public class LoginBeforeActivity extends BaseActivity {
    private Button btn_login;
    private Button btn_regist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_before);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_regist = (Button) findViewById(R.id.btn_regist);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(LoginActivity.class);
                // Called right after openActivity so the left slide applies to the screen just
                // started; the register handler below does the same.
                startAnimationLeftToRight();
            }
        });
        btn_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(RegisterOneActivity.class);
                startAnimationLeftToRight();
            }
        });
    }
}
