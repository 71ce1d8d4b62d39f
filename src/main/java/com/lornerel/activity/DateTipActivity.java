/*
 * Shows the user's date reminders (RegardsTipBean) in a pull-to-refresh list filled from the local
 * database. LoadData fetches reminders with nnSyncApi.getRegardsTip, saves them with
 * databaseapi.updateRegardsTip, and fills the adapter from databaseapi.loadRegardsTip; "lasttime"
 * is the paging key, where 0 means the first page and a later value comes from the last row's
 * spec_date. Adapter rows post DELETE_TIP or TIP_CHECK to nHandler with the reminder id in arg1,
 * which starts the matching AsyncHandle task. The add screen returns through onActivityResult, and
 * the new row is reread from the database by id.
 */
package com.lornerel.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.DateTipAdapter;
import com.lornerel.bean.RegardsTipBean;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MessageRecieveManager;
import com.lornerel.util.MyDate;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纪念日提醒
 */

public class DateTipActivity extends BaseActivity {
    /**
     * One numbering serves two uses: LIST_FOOTER_HIDE, DELETE_TIP and TIP_CHECK are message codes
     * for nHandler, while PUSH_REGARDS_TIP and EDIT_TIP are request codes for onActivityResult;
     * keep the values distinct so one number never means both.
     */
    public static final int LIST_FOOTER_HIDE = 3;
    public static final int PUSH_REGARDS_TIP = 4;
    public static final int DELETE_TIP = 5;
    public static final int EDIT_TIP = 6;
    public static final int TIP_CHECK = 7;
    private LoadData loadData;
    private PullToRefreshListView list_greeting_tip_info;
    private DateTipAdapter gAdapter;
    TextView tv_no_data;
    private ImageView iv_top_left;
    private LinearLayout iv_top_left2;
    private TextView top_title;
    private LinearLayout top_title2;
    private ImageView iv_top_right;

    /**
     * Created while the activity is constructed, so it uses the Looper of the thread that builds
     * the activity; the adapter receives it so rows can post delete and check requests.
     */
    Handler nHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case LIST_FOOTER_HIDE:
                    list_greeting_tip_info.FooterHide();
                    break;

                case DELETE_TIP:
                    Map<String, Object> deleteParams = new HashMap<String, Object>();
                    // arg1 carries the reminder id and is boxed into an Integer under "tid";
                    // DeleteTip.handleData casts it back to Integer, so the key must keep an
                    // Integer value.
                    deleteParams.put("tid", msg.arg1);
                    new DeleteTip().init(DateTipActivity.this, deleteParams,
                            true, "正在删除...").execute();
                    break;

                case TIP_CHECK:
                    Map<String, Object> checkParams = new HashMap<String, Object>();
                    checkParams.put("tid", msg.arg1);
                    // Runs without a progress dialog, unlike the delete task.
                    new TipCheck().init(DateTipActivity.this, checkParams, false, "").execute();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regards_tip);

        // initView must come before the loads, because LoadData's callbacks use
        // list_greeting_tip_info, gAdapter and tv_no_data.
        initView();
        setLister();
        initTopView();

        loadData = new LoadData();
        // Both loads use lasttime 0, and loadMoreDB clears the adapter before adding rows when
        // lasttime is 0, so the second fill replaces the first instead of duplicating rows.
        loadData.loadOnlyDb(false, getParameters());
        loadData.refresh(getParameters());


        try {
            // 更新消息列表数
            Intent msgIntent = new Intent(
                    "com.lornerel.android.UPDATA_NEWSS_TOTAL_COUNT_ACTION");
            // Broadcasts a count update tagged with msg_type "T", then cancels the notification
            // whose id came in the "id" extra (0 if absent); any exception in this block is
            // swallowed so the screen still opens.
            String msg_type = "T";
            msgIntent.putExtra("msg_type", msg_type);
            sendBroadcast(msgIntent);

            int senderid = getIntent().getIntExtra("id", 0);
            NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notiManager.cancel(senderid);
        } catch (Exception e) {

        }

    }

    private void initTopView() {
        iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
        iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
        iv_top_left.setVisibility(View.VISIBLE);
        iv_top_left2.setVisibility(View.GONE);

        top_title = (TextView) findViewById(R.id.top_title);
        top_title2 = (LinearLayout) findViewById(R.id.top_title2);
        top_title.setVisibility(View.VISIBLE);
        top_title2.setVisibility(View.GONE);
        top_title.setText("提醒");

        iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
        iv_top_right.setVisibility(View.VISIBLE);
        // The right header icon opens the add screen.
        iv_top_right.setImageResource(R.drawable.add_member);

        iv_top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myfinish();
            }
        });

        iv_top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The added tip returns through the PUSH_REGARDS_TIP case in onActivityResult.
                openActivity(AddDateTipActivity.class, PUSH_REGARDS_TIP);
                startAnimationLeftToRight();
            }
        });
    }

    private void initView() {
        tv_no_data = (TextView) findViewById(R.id.tv_no_data);
        tv_no_data.setVisibility(View.GONE);

        list_greeting_tip_info = (PullToRefreshListView) findViewById(R.id.list_greeting_tip_info);
        list_greeting_tip_info.setXListViewListener(xListViewListener);
        // Pull-to-load-more starts disabled; only pull-down refresh is enabled at this point.
        list_greeting_tip_info.setPullLoadEnable(false);
        gAdapter = new DateTipAdapter(this, nHandler);
        list_greeting_tip_info.setAdapter(gAdapter);

    }

    /**
     * Appends the given beans to the adapter's list without clearing it; a caller that wants a
     * replacement has to clear first, as loadMoreDB does for lasttime 0. The empty label then
     * follows the adapter's count.
     */
    private void updateContent(List<RegardsTipBean> beans) {

        if (gAdapter == null) {
            gAdapter = new DateTipAdapter(this, nHandler);
            list_greeting_tip_info.setAdapter(gAdapter);
        }

        gAdapter.getFDatasList().addAll(beans);
        gAdapter.notifyDataSetChanged();

        if (gAdapter.getCount() > 0) {
            tv_no_data.setVisibility(View.GONE);
        } else {
            tv_no_data.setVisibility(View.VISIBLE);
        }
    }

    private void setLister() {

    }

    class LoadData extends LoadDataUtil {

        @Override
        protected String runServerTask(Map<String, Object> parameters) {
            // A missing or empty "lasttime" becomes 0; any other value is cast to Integer, so
            // callers must put an Integer there.
            int lasttime = 0;
            if (!Common.empty(parameters.get("lasttime"))) {
                lasttime = (Integer) parameters.get("lasttime");
            }

            return nnSyncApi.getRegardsTip(lasttime);
        }

        @Override
        protected void serverTaskFinally(Map<String, Object> params) {
            // onLoad stops both the refresh and load-more indicators and stamps the refresh time.
            onLoad();
        }

        @Override
        protected boolean handleServerSuccess(JSONObject json,
                                              Map<String, Object> parameters) {
            onLoad();
            try {
                // Only an OK code writes the "data" array to the database, for the current user
                // and the same lasttime; a JSONException is printed and nothing is saved.
                if (json.getInt("code") == ErrorCode.OK.intValue()) {
                    int lasttime = 0;
                    if (!Common.empty(parameters.get("lasttime"))) {
                        lasttime = (Integer) parameters.get("lasttime");
                    }

                    databaseapi.updateRegardsTip(userInfoManager.id,
                            json.getJSONArray("data"), lasttime);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returns false on every path, including success.
            return false;
        }

        @Override
        protected boolean loadMoreDB(Map<String, Object> parameters,
                                     boolean refresh) {

            int lasttime = 0;
            if (!Common.empty(parameters.get("lasttime"))) {
                lasttime = (Integer) parameters.get("lasttime");
            }

            List<RegardsTipBean> fdata = databaseapi.loadRegardsTip(
                    userInfoManager.id, lasttime);

            // listNotData(true) is called on every database load, whatever it returns.
            list_greeting_tip_info.listNotData(true);

            // When nothing comes back, the empty label is updated only on a refresh; a load-more
            // that finds nothing leaves the list and the label as they are.
            if (fdata == null || fdata.size() == 0) {
                if (refresh) {
                    if (gAdapter.getCount() > 0) {
                        tv_no_data.setVisibility(View.GONE);
                    } else {
                        tv_no_data.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Example: a refresh with lasttime 0 clears the list and adds the first page; a
                // load-more whose last row has spec_date 1500 passes lasttime 1500 and appends.
                if (lasttime == 0) {
                    gAdapter.getFDatasList().clear();
                }
                updateContent(fdata);
            }

            return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns are handled, and data is read without a null check in both cases.
        if (RESULT_OK == resultCode) {
            RegardsTipBean regardsTipBean;
            switch (requestCode) {

                case PUSH_REGARDS_TIP:
                    // The added reminder is reread from the local database by the returned id; if
                    // it is found, it goes to the top, the list scrolls to it and the empty label
                    // is hidden.
                    int id = data.getIntExtra("id", 0);
                    regardsTipBean = databaseapi.loadOneRegardsTip(
                            userInfoManager.id, id);
                    if (!Common.empty(regardsTipBean)) {
                        gAdapter.getFDatasList().add(0, regardsTipBean);
                        gAdapter.notifyDataSetChanged();
                        list_greeting_tip_info.setSelection(0);
                        tv_no_data.setVisibility(View.GONE);
                    }
                    break;

                case EDIT_TIP:
                    // Copies desc, title, spec_date and notice_type into the existing row with the
                    // same id, stopping at the first match; if no row matches, the list is
                    // unchanged.
                    int tid = data.getIntExtra("id", 0);
                    RegardsTipBean rBean = databaseapi.loadOneRegardsTip(
                            userInfoManager.id, tid);
                    if (!Common.empty(rBean)) {
                        for (int i = 0; i < gAdapter.getFDatasList().size(); i++) {
                            if (gAdapter.getFDatasList().get(i).getId() == tid) {
                                gAdapter.getFDatasList().get(i)
                                        .setDesc(rBean.getDesc());
                                gAdapter.getFDatasList().get(i)
                                        .setTitle(rBean.getTitle());
                                gAdapter.getFDatasList().get(i)
                                        .setSpec_date(rBean.getSpec_date());
                                gAdapter.getFDatasList().get(i)
                                        .setNotice_type(rBean.getNotice_type());
                                gAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * A new map on each call, always with lasttime 0, which means the first page.
     */
    private Map<String, Object> getParameters() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("lasttime", 0);

        return map;
    }

    private void onLoad() {

        list_greeting_tip_info.stopRefresh();
        list_greeting_tip_info.stopLoadMore();
        list_greeting_tip_info.setRefreshTime(MyDate.getDate());
    }

    // 下拉刷新
    private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // Refresh runs after a 500 ms delay, posted through a new Handler.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    loadData.refresh(getParameters());
                }
            }, 500);
        }

        @Override
        public void onLoadMore() {
            // Load-more runs after 150 ms and pages from the last row's spec_date. If the list is
            // empty, getItem(-1) fails and the exception is caught, last stays null and lasttime
            // is 0, so the first page is reloaded and replaces the list.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    Map<String, Object> map = new HashMap<String, Object>();
                    RegardsTipBean last = null;
                    try {
                        last = (RegardsTipBean) gAdapter.getItem(gAdapter
                                .getCount() - 1);
                    } catch (Exception e) {

                    }
                    if (last != null) {
                        map.put("lasttime", last.getSpec_date());
                    } else {
                        map.put("lasttime", 0);
                    }
                    loadData.load(map);
                }
            }, 150);
        }
    };

    /**
     * 删除提醒
     */
    protected class DeleteTip extends AsyncHandle {

        @Override
        protected String runTask(Map<String, Object> params) {
            // The Integer id is sent as its string form, for example 42 becomes "42".
            return nnSyncApi.deleteTip(params.get("tid").toString());
        }

        @Override
        protected void handleData(JSONObject json, Map<String, Object> params)
                throws JSONException {
            int retCode = json.getInt("code");
            if (retCode == ErrorCode.OK.intValue()) {
                // The matching row is marked with isdelete 1 rather than removed from the list.
                // The label test subtracts that row from getCount(): with one row left, 1 - 1 = 0
                // and the empty label is shown.
                int tid = (Integer) params.get("tid");

                for (int i = 0; i < gAdapter.getCount(); i++) {
                    if (gAdapter.getFDatasList().get(i).getId() == tid) {
                        gAdapter.getFDatasList().get(i).setIsdelete(1);

                        if (gAdapter.getCount() - 1 > 0) {
                            tv_no_data.setVisibility(View.GONE);
                        } else {
                            tv_no_data.setVisibility(View.VISIBLE);
                        }

                        gAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // The success tip appears even if no row with that id was found.
                Common.tip(DateTipActivity.this, "删除提醒成功");
            } else {
                // The text shown comes from ErrorCode.GetErrorMsg for the code, not from the
                // server's "msg".
                Common.tip(DateTipActivity.this, ErrorCode.GetErrorMsg(retCode));
            }

        }

        @Override
        protected void errorFinally(Map<String, Object> params) {
            // Shown only when the delete task itself fails.
            Common.tip(DateTipActivity.this, "删除提醒失败");

        }

    }

    /**
     * 提醒确认
     */
    protected class TipCheck extends AsyncHandle {

        @Override
        protected String runTask(Map<String, Object> params) {
            return nnSyncApi.tipCheck(params.get("tid").toString());
        }

        @Override
        protected void handleData(JSONObject json, Map<String, Object> params)
                throws JSONException {
            int retCode = json.getInt("code");
            // Runs without a progress dialog; success reloads the list and the message counts, and a
            // task error shows nothing.
            if (retCode != ErrorCode.OK.intValue()) {
                Common.tip(DateTipActivity.this, ErrorCode.GetErrorMsg(retCode));
            } else {
                // Reloads with lasttime 0, which replaces the list with the first page.
                loadData.refresh(getParameters());
                sendBroadcast(new Intent(MessageRecieveManager.UPDATA_NEWSS_TOTAL_COUNT_ACTION));
            }

        }

        @Override
        protected void errorFinally(Map<String, Object> params) {


        }
    }

}
