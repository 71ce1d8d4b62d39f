/*
 * Shows the greetings of type "R" from one sender, whose id arrives as the "id" extra, in a
 * pull-to-refresh list backed by the local database. On creation the list is first filled from the
 * database, then a server refresh starts. LoadData stores each server reply in the database, and
 * loadMoreDB reads rows back from there into the adapter. Rows report back through nHandler: a
 * revoke message runs DeleteSend, which deletes on the server, then in the database, then flags
 * the matching reply row. Screens opened from rows report edits and replies through
 * onActivityResult request codes 5 and 6.
 */
package com.lornerel.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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
import com.lornerel.adapter.RegardsReceiveAdaper;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.util.AsyncHandle;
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

/**
 * 问候
 * 
 */
public class RegardsActivity extends BaseActivity {
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	private LoadData loadData;
	private PullToRefreshListView list_greeting_news_info;
	/**
	 * Shown only while the adapter holds no rows; updateContent and loadMoreDB toggle it.
	 */
	TextView tv_greeting_news_no_data;

	public static final int PLAY_VOICE = 1;
	/**
	 * msg.what values that nHandler acts on.
	 */
	public static final int LIST_FOOTER_HIDE = 3;
	public static final int DELETE_SEND_REGARDS = 4;
	Boolean isFirst = false;
	private RegardsReceiveAdaper gAdapter;
	String playPath = "";
	String playingPath = "";
	/**
	 * Read from the "id" extra, with 0 when absent. Every server and database query is filtered by
	 * it, and it is also the notification id that gets cancelled.
	 */
	int senderid = 0;// 发件人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regards_news);
		senderid = getIntent().getIntExtra("id", 0);
		initView();
		setLister();
		initTopView();
		loadData = new LoadData();
		loadData.setContext(this);
		// The database is read first so cached rows appear at once, then refresh asks the server.
		// Both calls start from lasttime 0.
		loadData.loadOnlyDb(false, getParameters());
		loadData.refresh(getParameters());
		try {
			// Tells receivers of this action to recount unread items for msg_type "R" and this
			// sender.
			Intent msgIntent = new Intent("com.lornerel.android.UPDATA_NEWSS_TOTAL_COUNT_ACTION");
			String msg_type = "R";
			msgIntent.putExtra("msg_type", msg_type);
			msgIntent.putExtra("sender", senderid);
			sendBroadcast(msgIntent);
			// 清除该发件人的通知栏记录
			NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the notification that was posted with the sender id as its id. The empty
			// catch lets the screen open even if the broadcast or the cancel throws.
			notiManager.cancel(senderid);
		} catch (Exception e) {
		}
	}

	/** 设置标题栏 */
	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);
		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("问候");
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	private void initView() {
		list_greeting_news_info = (PullToRefreshListView) findViewById(R.id.list_greeting_news_info);
		list_greeting_news_info.setXListViewListener(xListViewListener);
		list_greeting_news_info.setPullLoadEnable(false);// 禁止上拉加载更多
		gAdapter = new RegardsReceiveAdaper(this, nHandler);
		list_greeting_news_info.setAdapter(gAdapter);
		// The adapter is handed a reference to itself.
		gAdapter.setAdapter(gAdapter);
		tv_greeting_news_no_data = (TextView) findViewById(R.id.tv_greeting_news_no_data);
		tv_greeting_news_no_data.setVisibility(View.GONE);
	}

	/**
	 * Appends rather than replaces, so a caller that wants a fresh list must clear the adapter's
	 * list first, as loadMoreDB does on refresh. An empty beans list leaves the rows as they were
	 * and only re-checks the no-data text.
	 */
	private void updateContent(List<GreetingNewsBean> beans) {
		if (gAdapter == null) {
			gAdapter = new RegardsReceiveAdaper(this, nHandler);
			list_greeting_news_info.setAdapter(gAdapter);
		}
		gAdapter.getFDatasList().addAll(beans);
		gAdapter.notifyDataSetChanged();
		if (gAdapter.getCount() > 0) {
			tv_greeting_news_no_data.setVisibility(View.GONE);
		} else {
			tv_greeting_news_no_data.setVisibility(View.VISIBLE);
		}
	}

	private void setLister() {
	}

	/**
	 * Builds a new map on each call, with lasttime 0 as the starting point for both the first load
	 * and pull-to-refresh.
	 */
	private Map<String, Object> getParameters() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lasttime", 0);
		return map;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored. On RESULT_OK, data is read without a null
		// check.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			// Looks for the row whose attached reply (getGreetingNewsBean2) has id rid and copies
			// in the new sent time. It stops at the first match, and with no match nothing
			// changes.
			case 5:// 编辑的标签
				int rid = data.getIntExtra("rid", 0);
				int sent_time = data.getIntExtra("sent_time", 0);
				for (int i = 0; i < gAdapter.getFDatasList().size(); i++) {
					if (!Common.empty(gAdapter.getFDatasList().get(i).getGreetingNewsBean2())
							&& gAdapter.getFDatasList().get(i).getGreetingNewsBean2().getId() == rid) {
						gAdapter.getFDatasList().get(i).getGreetingNewsBean2().setSent_time(sent_time);
						gAdapter.notifyDataSetChanged();
						break;
					}
				}
				break;
			case 6:// 回复问候页面返回字段
				int id = data.getIntExtra("id", 0);
				for (int i = 0; i < gAdapter.getFDatasList().size(); i++) {
					// Here the match is on the row's own id, not its reply. The reply is reloaded
					// from the database and the first one is attached. The list is redrawn even
					// when no reply is found.
					if (gAdapter.getFDatasList().get(i).getId() == id) {
						List<GreetingNewsBean> listReply = databaseapi.loadreply(userInfoManager.id, "R", id);
						if (!Common.empty(listReply)) {
							gAdapter.getFDatasList().get(i).setGreetingNewsBean2(listReply.get(0));
						}
						gAdapter.notifyDataSetChanged();
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Created on the main thread, so its messages, including those sent by the adapter it is
	 * handed to, run on the UI thread.
	 */
	Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LIST_FOOTER_HIDE:
				list_greeting_news_info.FooterHide();
				break;
			case DELETE_SEND_REGARDS:
				Map<String, Object> paramMap = new HashMap<String, Object>();
				// arg1 carries the id of the reply to revoke. It is boxed to an Integer, which
				// DeleteSend casts back.
				paramMap.put("rid", msg.arg1);
				new DeleteSend().init(RegardsActivity.this, paramMap, true, "撤销问候...").execute();
				break;
			}
		}

	};

	/**
	 * Stops both the refresh and the load-more indicators and stamps the refresh time. It is
	 * called from both serverTaskFinally and handleServerSuccess.
	 */
	private void onLoad() {
		list_greeting_news_info.stopRefresh();
		list_greeting_news_info.stopLoadMore();
		list_greeting_news_info.setRefreshTime(MyDate.getDate());
	}

	private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {
		public void onRefresh() {
			// Waits 500 ms before refreshing from lasttime 0.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData.refresh(getParameters());
				}
			}, 500);
		}

		public void onLoadMore() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Load-more continues from the sent time of the last adapter item. With an
					// empty list the index is -1; any exception there is swallowed and lasttime
					// falls back to 0, the same as a refresh.
					Map<String, Object> map = new HashMap<String, Object>();
					GreetingNewsBean item = null;
					try {
						item = (GreetingNewsBean) gAdapter.getItem(gAdapter.getCount() - 1);
					} catch (Exception e) {
					}
					if (item != null) {
						map.put("lasttime", item.getSent_time());
					} else {
						map.put("lasttime", 0);
					}
					loadData.load(map);
				}
			}, 150);
		}
	};

	// 返回按钮
	@Override
	public void onBackPressed() {
		myfinish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("regard_face");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("regard_face");
		MobclickAgent.onPause(this);
	}

	class LoadData extends LoadDataUtil {
		@Override
		protected String runServerTask(Map<String, Object> params) {
			int lasttime = 0;
			// A missing or empty "lasttime" means 0. A present value must be an Integer or the
			// cast throws.
			if (!Common.empty(params.get("lasttime"))) {
				lasttime = (Integer) params.get("lasttime");
			}
			// Fetches received greetings for this sender, starting at lasttime.
			return nnSyncApi.getRegardList(lasttime, senderid);
		}

		@Override
		protected void serverTaskFinally(Map<String, Object> params) {
			RegardsActivity.this.onLoad();
		}

		protected boolean handleServerSuccess(JSONObject json, Map<String, Object> params) {
			RegardsActivity.this.onLoad();
			try {
				if (json.getInt("code") == ErrorCode.OK) {
					int lasttime = 0;
					if (!Common.empty(params.get("lasttime"))) {
						lasttime = (Integer) params.get("lasttime");
					}
					// Stores the reply's "data" array in the database for the current user, type
					// "R" and this sender. No rows are put on screen here. A non-OK code is
					// ignored.
					databaseapi.updateGreetingReceive(userInfoManager.id,json.getJSONArray("data"), lasttime, "R",senderid);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected boolean loadMoreDB(Map<String, Object> params, boolean isRefresh) {
			int lasttime = 0;
			if (!Common.empty(params.get("lasttime"))) {
				lasttime = (Integer) params.get("lasttime");
			}
			// Reads cached type "R" rows for this user and sender at lasttime. This is the only
			// place in this class where loaded rows reach updateContent.
			List<GreetingNewsBean> fdata = databaseapi.loadGreetingReceive(userInfoManager.id, lasttime, "R",
					senderid);
			list_greeting_news_info.listNotData(true);
			if (fdata != null) {
				// A refresh clears the rows before appending, so the same items are not shown
				// twice. A load-more appends to what is already there.
				if (isRefresh) {
					gAdapter.getFDatasList().clear();
				}
				updateContent(fdata);
			} else {
				// With a null result, the no-data text is re-evaluated only on refresh. A
				// load-more leaves the view unchanged.
				if (isRefresh) {
					if (gAdapter.getCount() > 0) {
						tv_greeting_news_no_data.setVisibility(View.GONE);
					} else {
						tv_greeting_news_no_data.setVisibility(View.VISIBLE);
					}
				}
			}
			return false;
		}
	}

	/** 打招呼已回复的回复删除 */
	protected class DeleteSend extends AsyncHandle {
		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(RegardsActivity.this, "撤销问候失败");
		}

		@Override
		protected void handleData(JSONObject paramJSONObject, Map<String, Object> paramMap) throws JSONException {
			// On an OK code, the reply is deleted from the database. The first row whose attached
			// reply has this id is then flagged isdelete = 1 and redrawn, not removed. Any other
			// code shows the server's "msg" text.
			int retCode = paramJSONObject.getInt("code");
			if (retCode == ErrorCode.OK) {
				int id = (Integer) paramMap.get("rid");
				databaseapi.deleteSendReceive(userInfoManager.id, id);
				for (int i = 0; i < gAdapter.getCount(); i++) {
					if (!Common.empty(gAdapter.getFDatasList().get(i).getGreetingNewsBean2())
							&& gAdapter.getFDatasList().get(i).getGreetingNewsBean2().getId() == id) {
						gAdapter.getFDatasList().get(i).getGreetingNewsBean2().setIsdelete(1);
						gAdapter.notifyDataSetChanged();
						break;
					}
				}
				Common.tip(RegardsActivity.this, "撤销问候成功");
			} else {
				Common.tip(RegardsActivity.this, paramJSONObject.getString("msg"));
				return;
			}
		}

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// toString turns the boxed Integer id into the text form the API call takes.
			String rid = paramMap.get("rid").toString();
			return nnSyncApi.deleteSendR(rid);
		}

	}
}
