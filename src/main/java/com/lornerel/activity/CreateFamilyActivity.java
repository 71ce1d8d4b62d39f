/*
 * Gives a user without a family two ways forward: create a family on the server, or log out.
 * Create starts the createFamily task, which calls nnSyncApi.createFamily and, on a success code,
 * stores the returned family id in userInfoManager with family_perm 1, calls update_gUser, opens
 * HomeActivity and finishes. Log out resets userInfoManager.id to 0, clears the stored
 * preferences, opens LoginBeforeActivity and finishes. The back key calls exit() instead of going
 * back.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.web.nnSyncApi;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户无所属家庭时，创建家庭或退出登录
 *
 */
public class CreateFamilyActivity extends BaseActivity {
    Button btn_create_family;
    Button btn_out;
    private ImageView iv_top_left;
    private LinearLayout iv_top_left2;
    private TextView top_title;
    private LinearLayout top_title2;
    private ImageView iv_top_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_family);

        // The header shows only the top_title2 layout; the back arrow, plain title and right icon
        // are hidden, so the header offers no way back.
        initTopView();
        initView();
        setLister();
    }

    private void initTopView() {
        iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
        iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
        iv_top_left.setVisibility(View.GONE);
        iv_top_left2.setVisibility(View.GONE);

        top_title = (TextView) findViewById(R.id.top_title);
        top_title2 = (LinearLayout) findViewById(R.id.top_title2);
        top_title.setVisibility(View.GONE);
        top_title2.setVisibility(View.VISIBLE);

        iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
        iv_top_right.setVisibility(View.GONE);
    }

    private void initView() {
        btn_create_family = (Button) findViewById(R.id.btn_create_family);
        btn_out = (Button) findViewById(R.id.btn_out);
    }

    private void setLister() {
        btn_create_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No parameters map is passed; runTask calls nnSyncApi.createFamily with no
                // arguments.
                new createFamily().init(CreateFamilyActivity.this, null, true, "创建家庭中...").execute();
            }
        });
        btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置用户id
                userInfoManager.id = 0;
                // A failure in clearPref is only printed; logout still goes ahead, with id already
                // set to 0, and the login screen opens anyway.
                try {
                    userInfoManager.clearPref();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openActivity(LoginBeforeActivity.class);
                myfinish();
            }
        });
    }

    /**
     * Back calls exit() rather than myfinish, so this screen does not hand control back to an
     * earlier screen in this activity.
     */
    public void onBackPressed() {
        exit();
    }

    /**
     * 向服务器递交创建家庭申请
     */
    protected class createFamily extends AsyncHandle {

        @Override
        protected String runTask(Map<String, Object> params) {
            return nnSyncApi.createFamily();
        }

        @Override
        protected void handleData(JSONObject json, Map<String, Object> params)
                throws JSONException {
            int retCode = json.getInt("code");
            if(retCode == ErrorCode.OK.intValue()){
                try{
                    // The family id comes from data.id in the response; family_perm is set to 1
                    // for the creator before update_gUser runs, so that call sees both new values.
                    JSONObject fJson = json.getJSONObject("data");
                    userInfoManager.family = fJson.getInt("id");
                    userInfoManager.family_perm = 1;
                    update_gUser();
                    openActivity(HomeActivity.class);
                    myfinish();
                    // The success tip is shown after myfinish, still using this activity as its
                    // context.
                    Common.tip(CreateFamilyActivity.this, "创建家庭成功");
                }
                catch (Exception e){
                }
            }else{
                // For a non-OK code the server's "msg" text is shown and the user stays on this
                // screen.
                Common.tip(CreateFamilyActivity.this, json.getString("msg"));
            }
        }

        @Override
        protected void errorFinally(Map<String, Object> params) {
            // Shown when the task itself fails, not when the server returns an error code.
            Common.tip(CreateFamilyActivity.this, "创建家庭失败");
        }
    }
}
