/*
 * Runs the change-password screen: the user types the current password, a new one and the new one
 * again, and Submit checks them locally before sending anything. The click handler trims the three
 * inputs into the shared fields password, password1 and password2, rejects a mismatch or a failed
 * Common.checkPassword result with a tip, and otherwise starts PasswordChange. That task reads the
 * same fields in runTask to call nnSyncApi.changePassword, then closes the screen on a success
 * code or shows the server's message.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity{
    private EditText reg_change_password;
    private EditText reg_change_password_new;
    private EditText reg_change_password_repeat;
    private Button btn_change_password_submit;
    private ImageView iv_top_left;
    private LinearLayout iv_top_left2;
    private TextView top_title;
    private LinearLayout top_title2;
    private ImageView iv_top_right;

    /**
     * Current, new and repeated new password, always trimmed; rewritten on every text change and
     * on every Submit click, then read by PasswordChange.runTask, so the request carries whatever
     * they hold when the task runs.
     */
    String password = "";
    String password1 = "";
    String password2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // initView has to run before setLister, because setLister attaches the listener to
        // btn_change_password_submit, which is only looked up in initView.
        initView();
        setLister();
        initTopView();
    }

    private void initTopView() {
        iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
        iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
        // Header uses the back arrow and the plain text title; the alternate layouts and the right
        // icon are hidden.
        iv_top_left.setVisibility(View.VISIBLE);
        iv_top_left2.setVisibility(View.GONE);

        top_title = (TextView) findViewById(R.id.top_title);
        top_title2 = (LinearLayout) findViewById(R.id.top_title2);
        top_title.setVisibility(View.VISIBLE);
        top_title2.setVisibility(View.GONE);

        top_title.setText("修改密码");

        iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
        iv_top_right.setVisibility(View.GONE);

        // Both the header arrow and the system back key (onBackPressed) leave through myfinish.
        iv_top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myfinish();
            }
        });
    }

    private void initView() {
        reg_change_password = (EditText) findViewById(R.id.reg_change_password);
        reg_change_password_new = (EditText) findViewById(R.id.reg_change_password_new);
        reg_change_password_repeat = (EditText) findViewById(R.id.reg_change_password_repeat);
        btn_change_password_submit = (Button) findViewById(R.id.btn_change_password_submit);

        reg_change_password.addTextChangedListener(textWatcher);
        reg_change_password_new.addTextChangedListener(textWatcher);
        reg_change_password_repeat.addTextChangedListener(textWatcher);
    }

    private void setLister() {
        btn_change_password_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming drops leading and trailing spaces, so "  abc123 " is compared and sent
                // as "abc123".
                password = reg_change_password.getText().toString().trim();
                password1 = reg_change_password_new.getText().toString().trim();
                password2 = reg_change_password_repeat.getText().toString().trim();
                // A mismatch returns before the strength check, so no request is made and the
                // fields keep their values.
                if(!password1.equals(password2)){
                    Common.tip(ChangePasswordActivity.this, "2次输入的密码不一样");
                    return;
                }
                // Only password2 is checked, which is enough because it equals password1 here;
                // results 1, 2 and 3 each show their tip and return, and any other result falls
                // through to submission.
                switch (Common.checkPassword(password2)){
                    case 1:
                        Common.tip(ChangePasswordActivity.this, "密码应该是数字与字符的组合");
                        return;
                    case 2:
                        Common.tip(ChangePasswordActivity.this, "密码太短，请至少输入6个字符");
                        return;
                    case 3:
                        Common.tip(ChangePasswordActivity.this, "密码太长,请至多输入16个字符");
                        return;
                }
                // No parameters map is passed; runTask takes the passwords from the activity
                // fields instead.
                new PasswordChange().init(ChangePasswordActivity.this, null, true, "设置密码中...").execute();
            }
        });
    }

    public void onBackPressed() {
        myfinish();
    }


    /**
     * Shared by all three inputs; every edit refreshes the three password fields from the views.
     */
    private MyTextWatcher textWatcher = new MyTextWatcher() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            password = reg_change_password.getText().toString().trim();
            password1 = reg_change_password_new.getText().toString().trim();
            password2 = reg_change_password_repeat.getText().toString().trim();

            if (Common.empty(password) || Common.empty(password1))
                return;

            if (Common.empty(password2))
                return;

        }
    };

    /**
     * 设置密码
     *
     */
    protected class PasswordChange extends AsyncHandle {

        @Override
        protected String runTask(Map<String, Object> params) {
            // Sends the current password first and the new one second.
            return nnSyncApi.changePassword(password, password1);
        }

        @Override
        protected void handleData(JSONObject json, Map<String, Object> params)
                throws JSONException {
            // getInt throws JSONException if "code" is missing, which handleData declares; success
            // shows a tip and closes the screen, any other code shows the server's "msg" text and
            // keeps the screen open.
            int retCode = json.getInt("code");
            if(retCode == ErrorCode.OK.intValue()){
                Common.tip(ChangePasswordActivity.this, "修改密码成功");
                myfinish();
            }
            else{
                Common.tip(ChangePasswordActivity.this, json.getString("msg"));
            }
        }

        @Override
        protected void errorFinally(Map<String, Object> params) {
            // Shown when the task itself fails, as opposed to the server answering with a non-OK
            // code.
            Common.tip(ChangePasswordActivity.this, "修改密码失败");
        }

    }
}
