/*
 * Runs a WeChat login inside one activity. onCreate registers with the SDK and, unless the
 * incoming intent already carries a WeChat callback, sends an authorization request whose reply
 * comes back through handleIntent to onResp. An OK reply hands its code to WeixLogin. Its runTask
 * trades the code for a token, fetches the WeChat profile and sends both to the app's server.
 * handleData then stores the returned user and opens the next screen. Each branch ends in
 * myfinish.
 */
package com.lornerel.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lornerel.BaseActivity;
import com.lornerel.activity.CreateFamilyActivity;
import com.lornerel.activity.HomeActivity;
import com.lornerel.activity.RegisterThereActivity;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.web.nnSyncApi;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录：向微信请求授权码，换取 access_token 与用户信息后登录
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    public static String APP_id = "APP_ID_PLACEHOLDER";
    public static String AppSecret = "APP_SECRET_PLACEHOLDER";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_id, false);
        api.registerApp(APP_id);
        // When handleIntent does not take the intent as a WeChat callback, as on a fresh start, a
        // new authorization request is sent.
        if (!api.handleIntent(getIntent(), this)) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "lornerel_login";
            api.sendReq(req);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity is already running, WeChat's reply arrives here. setIntent keeps
        // getIntent in step with it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The code is read only from an OK auth response. Any other reply, cancel included, ends
        // the screen with a tip.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("code", ((SendAuth.Resp) resp).code);
            new WeixLogin().init(this, p, true, "登录中...").execute();
        } else {
            Common.tip(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败");
            myfinish();
        }
    }

    protected class WeixLogin extends AsyncHandle {

        @Override
        protected String runTask(Map<String, Object> params) {
            try {
                // Three calls run in order. The code gives access_token and openid, those two
                // fetch the profile, and then the profile and token details go to the app's
                // server, whose reply text is the result.
                JSONObject token = new JSONObject(nnSyncApi.WeixGetAccess_token((String) params.get("code")));
                String access_token = token.getString("access_token");
                String openid = token.getString("openid");
                JSONObject info = new JSONObject(nnSyncApi.WeixGetUserinfo(access_token, openid));
                return nnSyncApi.WeixupdataUserinfo(openid, access_token, info.getString("nickname"),
                        info.optString("headimgurl"), token.optString("refresh_token"), token.optString("expires_in"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void handleData(JSONObject result, Map<String, Object> params) throws JSONException {
            // A code other than OK shows the server's msg and leaves.
            if (result.getInt("code") == ErrorCode.OK.intValue()) {
                userInfoManager.Json2DBUser(result.getJSONObject("data"));
                update_gUser();
                SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
                // weixfirst is stored as true when Common.empty finds the logged-in user's phone
                // empty.
                userinfo.edit().putBoolean("weixfirst", Common.empty(userInfoManager.phone)).commit();
                // Routing checks info_completed first. An incomplete profile goes to
                // RegisterThereActivity, a user with a family goes home, and one without a family
                // goes to CreateFamilyActivity.
                if (userInfoManager.info_completed == 0) {
                    openActivity(RegisterThereActivity.class);
                } else if (userInfoManager.family != 0) {
                    openActivity(HomeActivity.class);
                    Common.tip(WXEntryActivity.this, "登录成功");
                } else {
                    openActivity(CreateFamilyActivity.class);
                }
                myfinish();
            } else {
                Common.tip(WXEntryActivity.this, result.getString("msg"));
                myfinish();
            }
        }

        @Override
        protected void errorFinally(Map<String, Object> params) {
            Common.tip(WXEntryActivity.this, "微信登录失败");
            myfinish();
        }
    }
}
