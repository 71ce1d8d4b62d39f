/*
 * Lists news items of the type given by the news_type extra, defaulting to 1. onCreate calls
 * LoadData's loadOnlyDb and then refresh, both with lasttime 0. LoadData's server step fetches
 * news by lasttime and newsType and, on an OK code, writes the data array into the database. Its
 * database step reads the stored rows back into the adapter. Pull-to-refresh repeats the server
 * request after a short delay, and onLoad stops the list's indicators once a reply is handled.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.NewsAdapter;
import com.lornerel.bean.NewsBean;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MyDate;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows news items of type newsType. Stored rows are shown first, then a server refresh replaces them.
 */
public class NewsActivity extends BaseActivity {

	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private ImageView iv_top_right;
	private TextView top_title;
	private LinearLayout top_title2;

	private NewsAdapter nAdapter;
	private PullToRefreshListView list_news_info;
	private LoadData loadData;
	
	int newsType = 1;
	
	TextView tv_no_news_data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		newsType = getIntent().getIntExtra("news_type", 1);
		initView();
		setLister();
		initTopView();
		
		loadData = new LoadData();
		loadData.setContext(NewsActivity.this);
		loadData.loadOnlyDb(false,getParameters());
		loadData.refresh(getParameters());
		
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
		top_title.setText("评论我的");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);

		iv_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});

	}

	private void initView() {
		list_news_info = (PullToRefreshListView) findViewById(R.id.list_news_info);
		list_news_info.setXListViewListener(xListViewListener);
		// Only pull-down refresh is enabled here.
		list_news_info.setPullLoadEnable(false);
		list_news_info.setPullRefreshEnable(true);
		nAdapter = new NewsAdapter(this);
		list_news_info.setAdapter(nAdapter);
		nAdapter.setAdapter(nAdapter);
		
		tv_no_news_data = (TextView) findViewById(R.id.tv_no_news_data);
		// The empty-data label stays visible until updateContent finds rows.
		tv_no_news_data.setVisibility(View.VISIBLE);
	}
	
	private void updateContent(List<NewsBean> n) {
		if (nAdapter == null) {
			nAdapter = new NewsAdapter(this);
			list_news_info.setAdapter(nAdapter);
		}
		// Rows are appended, so callers that want a replacement clear the list first, as
		// loadMoreDB does.
		nAdapter.getNDatasList().addAll(n);
		nAdapter.notifyDataSetChanged();
		
		if (nAdapter.getCount() > 0) {
			tv_no_news_data.setVisibility(View.GONE);
		} else {
			tv_no_news_data.setVisibility(View.VISIBLE);
		}
	}
	
	private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {

		public void onRefresh() {
			// The refresh is delayed 500 ms on a Handler tied to the calling thread's looper.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					loadData.refresh(getParameters());
				}
			}, 500);
		}

		public void onLoadMore() {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Map<String, Object> map = new HashMap<String, Object>();
					NewsBean nb = null;
					try {
						// The last shown item supplies lasttime; if no item can be read, lasttime
						// falls back to 0.
						nb = (NewsBean) nAdapter.getItem(nAdapter.getCount() - 1);
					} catch (Exception e) {
					}
					if(nb!=null){
						map.put("lasttime",nb.getCreated_time());
					}else{
						map.put("lasttime",0);
					}
					
					loadData.load(map);
				}
			}, 150);
		}
	};
	
	private void setLister(){
		
	}
	
    /**
     * A full refresh always asks from lasttime 0.
     */
    private Map<String, Object> getParameters() {
        Map<String, Object> pMap = new HashMap<String, Object>();
        pMap.put("lasttime",0);
        return pMap;
    }
    
	class LoadData extends LoadDataUtil {

		@Override
		protected String runServerTask(Map<String, Object> pMap) {
			int lasttime = 0;
			// A missing or empty lasttime counts as 0; any other value is cast to Integer.
			if (!Common.empty(pMap.get("lasttime"))){
				lasttime = (Integer) pMap.get("lasttime");
			}
			return nnSyncApi.getNewsInfo(lasttime,newsType);
		}

		@Override
		protected boolean handleServerSuccess(JSONObject json,Map<String, Object> pMap) {
			// Indicators stop before the code is checked, so they also stop on error codes.
			onLoad();
			int code = -1;
			try {
				code = json.getInt("code");
				if (code == ErrorCode.OK) {
					int lasttime = 0;
					if (!Common.empty(pMap.get("lasttime"))){
						lasttime = (Integer) pMap.get("lasttime");
					}
					// Only an OK reply is written, keyed by user id, lasttime and newsType.
					databaseapi.updateNewsReceive(userInfoManager.id, json.getJSONArray("data"),lasttime,newsType);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected boolean loadMoreDB(Map<String, Object> pMap, boolean isRefresh) {

			int lasttime = 0;
			// Reads with lasttime fixed at 0 whatever pMap holds, so a non-empty result replaces
			// the whole list and an empty one keeps what is shown.
			List<NewsBean> ndata = databaseapi.loadNews(userInfoManager.id,newsType, lasttime);
			list_news_info.listNotData(true);
			if (ndata != null) {
				//刷新时清空旧数据
				if(lasttime == 0 && ndata.size()>0){
					nAdapter.getNDatasList().clear();
				}
				updateContent(ndata);
			}

			return false;
		}

		@Override
		protected void serverTaskFinally(Map<String, Object> paramMap) {
			onLoad();
		}

	}
	
    /**
     * Called from both handleServerSuccess and serverTaskFinally; it also stamps the refresh time
     * shown by the list.
     */
    private void onLoad() {
    	list_news_info.stopRefresh();
    	list_news_info.stopLoadMore();
    	list_news_info.setRefreshTime(MyDate.getDate());
	}

}
