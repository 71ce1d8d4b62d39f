/*
 * Lists the greetings of type "S" sent by the current user in a pull-to-refresh list cached in the
 * local database. It loads the same way as the received screen: database first, then a server
 * refresh. The server reply is saved to the database and read back in loadMoreDB. Rows send
 * messages to nHandler, where a revoke runs DeleteSend; that deletes on the server and in the
 * database, then flags the row itself. Edit results come back under EDIT_SEND_REGARDS. Both back
 * paths pause the shared audio player before finishing.
 */
package com.lornerel.activity;

import android.app.Activity;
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
import com.lornerel.adapter.RegardsSendAdapter;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MyDate;
import com.lornerel.util.PlayerManager;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我问候的
 * 
 */
public class RegardsSendActivity extends BaseActivity {
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private LinearLayout top_title2;
	private ImageView iv_top_right;
	private LoadData loadData;
	private PullToRefreshListView list_greeting_send_info;
	TextView tv_greeting_send_no_data;

	public static final int PLAY_VOICE = 1;
	/**
	 * msg.what values handled by nHandler.
	 */
	public static final int LIST_FOOTER_HIDE = 3;
	public static final int DELETE_SEND_REGARDS = 4;
	/**
	 * Used as the request code that onActivityResult handles. nHandler has no case for it.
	 */
	public static final int EDIT_SEND_REGARDS = 5;// 编辑发送
	private RegardsSendAdapter gAdapter;
	/**
	 * No intent extra is read here, so this stays 0 for every server and database query.
	 */
	int senderid = 0;// 发件人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regards_send);
		initView();
		setLister();
		initTopView();
		loadData = new LoadData();
		loadData.setContext(this);
		// Cached rows are shown first, then the server is asked, both from lasttime 0.
		loadData.loadOnlyDb(false, getParameters());
		loadData.refresh(getParameters());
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
		top_title.setText("我发的问候");
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pauses playback before the screen finishes. onBackPressed does the same, so both
				// exits stop audio.
				PlayerManager.getAudioPlayer(RegardsSendActivity.this).playerPause();
				myfinish();
			}
		});
	}

	private void initView() {
		list_greeting_send_info = (PullToRefreshListView) findViewById(R.id.list_greeting_send_info);
		list_greeting_send_info.setXListViewListener(xListViewListener);
		list_greeting_send_info.setPullLoadEnable(false);// 禁止上拉加载更多
		gAdapter = new RegardsSendAdapter(this, nHandler);
		list_greeting_send_info.setAdapter(gAdapter);
		gAdapter.setAdapter(gAdapter);
		tv_greeting_send_no_data = (TextView) findViewById(R.id.tv_greeting_send_no_data);
		tv_greeting_send_no_data.setVisibility(View.GONE);
	}

	/**
	 * Appends to the adapter's current list. Callers clear the list first when a load starts over
	 * from lasttime 0.
	 */
	private void updateContent(List<GreetingNewsBean> beans) {
		if (gAdapter == null) {
			gAdapter = new RegardsSendAdapter(this, nHandler);
			list_greeting_send_info.setAdapter(gAdapter);
		}
		gAdapter.getFDatasList().addAll(beans);
		gAdapter.notifyDataSetChanged();
		if (gAdapter.getCount() > 0) {
			tv_greeting_send_no_data.setVisibility(View.GONE);
		} else {
			tv_greeting_send_no_data.setVisibility(View.VISIBLE);
		}
	}

	private void setLister() {
	}

	/**
	 * Returns a new map each time, with lasttime 0 meaning load from the start.
	 */
	private Map<String, Object> getParameters() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lasttime", 0);
		return map;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			// Unlike the received screen, this matches the row's own id, not an attached reply.
			// Only the first match gets the new sent time.
			case EDIT_SEND_REGARDS:// 编辑的标签
				int rid = data.getIntExtra("rid", 0);
				int sent_time = data.getIntExtra("sent_time", 0);
				for (int i = 0; i < gAdapter.getFDatasList().size(); i++) {
					if (gAdapter.getFDatasList().get(i).getId() == rid) {
						gAdapter.getFDatasList().get(i).setSent_time(sent_time);
						gAdapter.notifyDataSetChanged();
						break;
					}
				}
				break;
			}
		}
	}

	Handler nHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LIST_FOOTER_HIDE:
				list_greeting_send_info.FooterHide();
				break;
			case DELETE_SEND_REGARDS:
				Map<String, Object> paramMap = new HashMap<String, Object>();
				// arg1 is the id of the sent greeting to revoke. It is boxed to an Integer, which
				// DeleteSend casts back.
				paramMap.put("rid", msg.arg1);
				new DeleteSend().init(RegardsSendActivity.this, paramMap, true, "撤销问候...").execute();

				break;
			}
		}
	};

	private void onLoad() {
		list_greeting_send_info.stopRefresh();
		list_greeting_send_info.stopLoadMore();
		list_greeting_send_info.setRefreshTime(MyDate.getDate());
	}

	private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {
		public void onRefresh() {
			// Refresh is delayed by 500 ms and always restarts from lasttime 0.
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
					// Continues from the last item's sent time. An exception while fetching it,
					// for example at index -1 on an empty list, is swallowed and lasttime becomes
					// 0.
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
		PlayerManager.getAudioPlayer(RegardsSendActivity.this).playerPause();
		myfinish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("sent_regars_face");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("sent_regars_face");
		MobclickAgent.onPause(this);
	}

	class LoadData extends LoadDataUtil {
		@Override
		protected String runServerTask(Map<String, Object> params) {
			int lasttime = 0;
			// A missing or empty value gives 0. Any other value must be an Integer.
			if (!Common.empty(params.get("lasttime"))) {
				lasttime = (Integer) params.get("lasttime");
			}
			// Passes lasttime, the fixed value 10, type "S" and senderid to the server.
			return nnSyncApi.getRegardList(lasttime, 10, "S",senderid);
		}

		@Override
		protected void serverTaskFinally(Map<String, Object> params) {
			RegardsSendActivity.this.onLoad();
		}

		protected boolean handleServerSuccess(JSONObject json, Map<String, Object> params) {
			RegardsSendActivity.this.onLoad();
			try {
				if (json.getInt("code") == ErrorCode.OK) {
					int lasttime = 0;
					if (!Common.empty(params.get("lasttime"))) {
						lasttime = (Integer) params.get("lasttime");
					}
					// Here the array sits under data.regards, while the received screen reads a
					// flat "data" array. Both are stored through the same database call with type
					// "S".
					databaseapi.updateGreetingReceive(userInfoManager.id,
							json.getJSONObject("data").getJSONArray("regards"), lasttime, "S",senderid);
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
			List<GreetingNewsBean> fdata = databaseapi.loadGreetingReceive(userInfoManager.id, lasttime, "S",senderid);
			list_greeting_send_info.listNotData(true);
			if (fdata != null) {
				// The list is cleared by lasttime, not by isRefresh. Any load starting from 0
				// replaces the rows, including a load-more whose last-item lookup fell back to 0.
				// A load-more from, say, lasttime 1500 appends instead.
				if (lasttime == 0) {
					gAdapter.getFDatasList().clear();
				}
				updateContent(fdata);
			} else {
				// With a null result, only a refresh re-checks the no-data text.
				if (isRefresh) {
					if (gAdapter.getCount() > 0) {
						tv_greeting_send_no_data.setVisibility(View.GONE);
					} else {
						tv_greeting_send_no_data.setVisibility(View.VISIBLE);
					}
				}
			}
			return false;
		}
	}

	/** 删除发送的问候 */
	protected class DeleteSend extends AsyncHandle {

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(RegardsSendActivity.this, "撤销问候失败");
		}

		@Override
		protected void handleData(JSONObject paramJSONObject, Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");
			if (retCode == ErrorCode.OK) {
				int id = (Integer) paramMap.get("rid");
				databaseapi.deleteSendReceive(userInfoManager.id, id);
				// The revoked row is flagged isdelete = 1 and stays in the list. The empty check
				// still counts it as gone: with 2 rows, 2 - 1 = 1 keeps the text hidden, and with
				// 1 row, 1 - 1 = 0 shows it.
				for (int i = 0; i < gAdapter.getCount(); i++) {
					if (gAdapter.getFDatasList().get(i).getId() == id) {
						gAdapter.getFDatasList().get(i).setIsdelete(1);
						if ((gAdapter.getCount() - 1) > 0) {
							tv_greeting_send_no_data.setVisibility(View.GONE);
						} else {
							tv_greeting_send_no_data.setVisibility(View.VISIBLE);
						}
						gAdapter.notifyDataSetChanged();
						break;
					}
				}

				Common.tip(RegardsSendActivity.this, "撤销问候成功");
			} else {
				// A non-OK code shows the server's "msg" and changes neither the database nor the
				// list.
				Common.tip(RegardsSendActivity.this, paramJSONObject.getString("msg"));
			}
		}

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// The boxed Integer id is sent to the API as text.
			String rid = paramMap.get("rid").toString();
			return nnSyncApi.deleteSendR(rid);
		}

	}
}
