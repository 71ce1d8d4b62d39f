/*
 * Conversation list screen whose rows come from the local database and are refreshed from the
 * server. LoadData fills the list from the database and fetches from nnSyncApi; on success it
 * writes the rows through databaseapi.updateNewss, sums their counts into the static
 * MessageRecieveManager.total_count and broadcasts NEWSS_TOTAL_COUNT_ACTION. Refreshes are started
 * by pull-down, by onResume and by three broadcasts registered in onCreate and unregistered in
 * onDestroy. isForeground is a static flag that is true only between onResume and onPause.
 */
package com.lornerel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.NewssAdaper;
import com.lornerel.bean.NewssBean;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MessageRecieveManager;
import com.lornerel.util.MyDate;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咚咚：问候、日期提醒、系统消息的会话列表
 */
public class NewssActivity extends BaseActivity {
    public static boolean isForeground = false;

    private PullToRefreshListView list_news_info;
    private NewssAdaper nAdapter;
    private TextView tv_date_tip_count;
    private TextView tv_news_no_data;
    /**
     * Starts with sender 0 and is handed to updateNewss; the date-tip row sends its sender as the
     * "id" extra to DateTipActivity.
     */
    private NewssBean tNewssCount = new NewssBean();
    private LoadData loadData;
    private NewssReceiver newssReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newss);
        findViewById(R.id.iv_top_left).setVisibility(View.GONE);
        findViewById(R.id.iv_top_left2).setVisibility(View.GONE);
        findViewById(R.id.top_title2).setVisibility(View.GONE);
        findViewById(R.id.iv_top_right).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.top_title)).setText("咚咚");

        tv_date_tip_count = (TextView) findViewById(R.id.tv_date_tip_count);
        // Starts hidden; the view is passed to databaseapi.updateNewss together with tNewssCount.
        tv_date_tip_count.setVisibility(View.GONE);
        tv_news_no_data = (TextView) findViewById(R.id.tv_news_no_data);
        findViewById(R.id.rl_date_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("id", tNewssCount.getSender());
                openActivity(DateTipActivity.class, b);
                startAnimationLeftToRight();
            }
        });

        list_news_info = (PullToRefreshListView) findViewById(R.id.list_news_info);
        // Only pull-to-refresh is used; onLoadMore below is empty.
        list_news_info.setPullLoadEnable(false);
        nAdapter = new NewssAdaper(this);
        nAdapter.setAdapter(nAdapter);
        list_news_info.setAdapter(nAdapter);
        list_news_info.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // loadData is assigned later in onCreate, which works because the field is read
                // only when the user pulls.
                loadData.refresh(getParameters());
            }

            @Override
            public void onLoadMore() {
            }
        });

        loadData = new LoadData();
        loadData.setContext(this);
        loadData.loadOnlyDb(false, getParameters());
        loadData.refresh(getParameters());

        // 消息已读、新问候、推送消息时重新拉取，并更新主页“咚咚”的总数
        newssReceiver = new NewssReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageRecieveManager.UPDATA_NEWSS_TOTAL_COUNT_ACTION);
        filter.addAction(MessageRecieveManager.GREETING_NEWS_UPDATE_ACTION);
        filter.addAction(MessageRecieveManager.JPUSH_NEWSS_ACTION);
        registerReceiver(newssReceiver, filter);
    }

    class NewssReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData.refresh(getParameters());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        loadData.refresh(getParameters());
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy to pair with the registerReceiver call in onCreate.
        unregisterReceiver(newssReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private Map<String, Object> getParameters() {
        Map<String, Object> params = new HashMap<String, Object>();
        // lasttime is always 0, and runServerTask passes 0 to getNewssInfo regardless of params,
        // so every refresh sends the same request.
        params.put("lasttime", 0);
        return params;
    }

    private void onLoad() {
        list_news_info.stopRefresh();
        list_news_info.setRefreshTime(MyDate.getDate());
    }

    class LoadData extends LoadDataUtil {

        @Override
        protected String runServerTask(Map<String, Object> params) {
            return nnSyncApi.getNewssInfo(0);
        }

        @Override
        protected boolean handleServerSuccess(JSONObject data, Map<String, Object> params) {
            // Stops the pull header as soon as a reply arrives; serverTaskFinally calls onLoad as
            // well.
            onLoad();
            try {
                if (data.getInt("code") == ErrorCode.OK) {
                    JSONArray ja = data.getJSONArray("data");
                    databaseapi.updateNewss(userInfoManager.id, ja, 0, tv_date_tip_count, tNewssCount);
                    // Sums msg_count over all rows, a row without it counting 0 through optInt;
                    // rows with 2, none and 3 give 5.
                    int total = 0;
                    for (int i = 0; i < ja.length(); i++) {
                        total += ja.getJSONObject(i).optInt("msg_count");
                    }
                    // The greeting counter is reset and the total stored before the broadcast, so
                    // receivers of NEWSS_TOTAL_COUNT_ACTION read the new values.
                    MessageRecieveManager.GREETING_NEWS_UPDATE_NUM = 0;
                    MessageRecieveManager.total_count = total;
                    sendBroadcast(new Intent(MessageRecieveManager.NEWSS_TOTAL_COUNT_ACTION));
                }
            } catch (JSONException e) {
                // A JSON error is only logged; if it comes after updateNewss, the stored total
                // keeps its previous value.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected boolean loadMoreDB(Map<String, Object> params, boolean refresh) {
            List<NewssBean> ndata = databaseapi.loadNewss(userInfoManager.id, 0);
            // The adapter list is replaced wholesale; a null result from loadNewss leaves it empty
            // and shows tv_news_no_data.
            nAdapter.getNDatasList().clear();
            if (ndata != null) {
                nAdapter.getNDatasList().addAll(ndata);
            }
            nAdapter.notifyDataSetChanged();
            list_news_info.listNotData(true);
            tv_news_no_data.setVisibility(nAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            return false;
        }

        @Override
        protected void serverTaskFinally(Map<String, Object> params) {
            onLoad();
        }
    }
}
