/*
 * Shows the current user's system messages in a pull-to-refresh list and clears the matching
 * notification on open. onCreate builds the views, then hands a fresh parameter map with lasttime
 * 0 to the inner LoadData, first through loadOnlyDb and then through refresh. LoadData, a
 * LoadDataUtil, fetches from the server with that lasttime and stores any successful response in
 * the local database. Its loadMoreDB reads rows back for the same lasttime and feeds them to
 * updateContent, which fills the adapter and toggles the empty-state text. onLoad stops the list's
 * refresh and load-more indicators after server work.
 */
package com.lornerel.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.SystemNewsAdaper;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.bean.SystemNewsBean;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MyDate;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemNewsActivity extends BaseActivity {
	private LinearLayout iv_top_left2, top_title2;
	private ImageView iv_top_left;
	private TextView top_title;
	private ImageView iv_top_right;

	//adapter
	private SystemNewsAdaper gAdapter;

	//list
	private PullToRefreshListView list_system_news_info;

	//loadData
	private LoadData loadData;

	TextView tv_no_data;
	public static final int LIST_FOOTER_HIDE = 3;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_system_news);
		initView();
		setLister();
		initTopView();

		loadData = new LoadData();
		loadData.setContext(this);
		// Each call gets its own map from getParameters, so both calls start from lasttime 0.
		loadData.loadOnlyDb(false, getParameters());
		loadData.refresh(getParameters());

		// Any failure in the broadcast or in cancelling the notification is swallowed so the
		// screen still opens.
		try {
			//更新总通知消息数
			Intent msgIntent = new Intent("com.lornerel.android.UPDATA_NEWSS_TOTAL_COUNT_ACTION");
			String msg_type="S";//系统消息
			msgIntent.putExtra("msg_type", msg_type);
			sendBroadcast(msgIntent);

			// The notification to cancel is identified by the "id" extra; when the intent carries
			// none, id 0 is cancelled.
			int senderid = getIntent().getIntExtra("id", 0);
			NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancel(senderid);
		} catch (Exception e) {
		}

	}

	/**
	 * 初始化头部
	 */
	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);

		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("系统消息");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);

		iv_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myfinish();
			}
		});
	}

	@Override
	public void onBackPressed(){
		myfinish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("system_msg_face");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("system_msg_face");
		MobclickAgent.onPause(this);
	}

	private void initView() {
		list_system_news_info = (PullToRefreshListView) findViewById(R.id.list_system_news_info);
		list_system_news_info.setXListViewListener(xListViewListener);
		// Pull-up loading is turned off, so the list starts with only the pull-down refresh
		// enabled; tv_no_data stays hidden until a database load decides whether the list is
		// empty.
		list_system_news_info.setPullLoadEnable(false);

		gAdapter = new SystemNewsAdaper(this);
		list_system_news_info.setAdapter(gAdapter);
		gAdapter.setAdapter(gAdapter);

		tv_no_data = (TextView) findViewById(R.id.tv_no_data);
		tv_no_data.setVisibility(View.GONE);

	}

	private void setLister() {

	}

	private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			// The refresh is deferred by 500 ms and always restarts from lasttime 0.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					loadData.refresh(getParameters());
				}
			}, 500);
		}

		@Override
		public void onLoadMore() {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// When the last adapter item cannot be read, the exception is swallowed and
					// lasttime falls back to 0.
					Map<String, Object> map = new HashMap<String, Object>();
					GreetingNewsBean ninfo = null;
					try {
						int newsCont = gAdapter.getCount();
						ninfo =  (GreetingNewsBean)gAdapter.getItem(newsCont - 1);
					} catch (Exception e) {
					}
					if(ninfo!=null) {
						map.put("lasttime", ninfo.getSent_time());
					} else {
						map.put("lasttime", 0);
					}
					loadData.load(map);
				}
			}, 150);
		}
	};

	/**
	 * Appends rather than replaces, so a caller wanting a fresh list must clear getDatasList
	 * first, as loadMoreDB does for lasttime 0. The adapter is rebuilt only if it has gone null.
	 */
	private void updateContent(List<SystemNewsBean> delist) {
		if(gAdapter==null) {
			gAdapter = new SystemNewsAdaper(this);
			list_system_news_info.setAdapter(gAdapter);
		}
		gAdapter.getDatasList().addAll(delist);
		gAdapter.notifyDataSetChanged();
		if(gAdapter.getCount()>0){
			tv_no_data.setVisibility(View.GONE);
		}else{
			tv_no_data.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops both indicators, because the same callback ends either a refresh or a load-more, then
	 * stamps the list with the current time.
	 */
	private void onLoad() {
		list_system_news_info.stopRefresh();
		list_system_news_info.stopLoadMore();
		list_system_news_info.setRefreshTime(MyDate.getDate());
	}

	/**
	 * 初始化时传入的新的参数--数据加载参数
	 */
	private Map<String, Object> getParameters() {
		// Returns a new map on every call, so later edits by a loader never leak into the next
		// request.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lasttime", 0);
		return params;
	}

	class LoadData extends LoadDataUtil {

		@Override
		protected String runServerTask(Map<String, Object> params) {
			// lasttime stays 0 whenever Common.empty reports the stored value as empty.
			int lasttime = 0;
			if (!Common.empty(params.get("lasttime")))
				lasttime = (Integer) params.get("lasttime");
			return nnSyncApi.getSystemNewssInfo(lasttime);
		}

		@Override
		protected boolean handleServerSuccess(JSONObject data, Map<String, Object> params) {
			onLoad();
			try {
				// The response is written to the database only when its code equals ErrorCode.OK;
				// a JSONException is printed and the data is dropped.
				if (data.getInt("code") == ErrorCode.OK) {
					int lasttime = 0;
					if (!Common.empty(params.get("lasttime")))
						lasttime = (Integer) params.get("lasttime");
					databaseapi.updateSystemNews(userInfoManager.id, data.getJSONArray("data"), lasttime);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected boolean loadMoreDB(Map<String, Object> params,boolean isRefresh) {
			int lasttime = 0;
			if (!Common.empty(params.get("lasttime")))
				lasttime = (Integer) params.get("lasttime");
			// A null result leaves the list as it is; the empty-state text is then updated only
			// when isRefresh is set.
			List<SystemNewsBean> fdata = databaseapi.loadSystemNews(userInfoManager.id, lasttime);
			// The list is flagged with listNotData(true) on every database load, whether or not
			// rows came back.
			list_system_news_info.listNotData(true);
			if (fdata != null) {
				// For lasttime 0 the old rows are cleared before appending, so a refresh replaces
				// the list; any other lasttime appends after the existing rows.
				if (lasttime == 0)
					gAdapter.getDatasList().clear();
				updateContent(fdata);
			} else if (isRefresh) {
				if(gAdapter.getCount()>0){
					tv_no_data.setVisibility(View.GONE);
				}else{
					tv_no_data.setVisibility(View.VISIBLE);
				}
			}
			return false;
		}

		@Override
		protected void serverTaskFinally(Map<String, Object> params) {
			onLoad();
		}

	}

}
