/*
 * Shows the family's news feed in a pull-to-refresh list, filling it from the local database right
 * away and asking the server for fresh posts 200 ms later. Server results are written into the
 * database in LoadData.handleServerSuccess, and the visible list is only ever filled from database
 * reads in LoadData.loadMoreDB. The adapter posts delete requests to nHandler, which starts
 * background AsyncHandle tasks that call the server, then update the database, then update the
 * in-memory list. A broadcast receiver shows counters for new posts and messages and puts a newly
 * added post at the top. A comment returned through onActivityResult is shown at once under a
 * temporary id, then swapped for the server's copy if the push succeeds or removed if it fails.
 */
package com.lornerel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.adapter.FamilyNewsAdapter;
import com.lornerel.bean.FNCommentBean;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MessageRecieveManager;
import com.lornerel.util.MyDate;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyNewsActivity extends BaseActivity {

	PopupWindow RightPopupWindow;

	private ImageView iv_top_left, iv_top_right;
	private TextView top_title;
	private LinearLayout iv_top_left2, top_title2;
	private PullToRefreshListView list_family_news_info;
	private FamilyNewsAdapter familyAdapter;

	LinearLayout ll_family, ll_add_date_tip, ll_push_regards, ll_push_family_news;

	/**
	 * Message codes that the adapter sends back through nHandler, which acts on
	 * DELETE_NEWS_COMMENT_ANIM, DELETE_NEWS_COMMENT, DELETE_NEWS and LIST_FOOTER_HIDE;
	 * PUSH_COMMENT is used as a request code in onActivityResult instead.
	 */
	public static final int PLAY_VOICE = 1;
	public static final int DELETE_NEWS = 2;
	public static final int LIST_FOOTER_HIDE = 3;
	public static final int LIST_NO_DATA = 4;
	public static final int PUSH_COMMENT = 5;
	public static final int DELETE_NEWS_COMMENT = 6;
	public static final int DELETE_NEWS_COMMENT_ANIM = 7;
	TextView tv_family_news_tip, tv_family_news_no_data, tv_news_info;
	/**
	 * Created in onCreate before any refresh or paging runs, and every load in this screen goes
	 * through this one instance.
	 */
	private LoadData loadData;
	String playPath = "";
	String playingPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_news);
		addActToGroup("All", this);
		initView();
		setLister();
		initTopView();
		loadData = new LoadData();
		loadData.setContext(this);
		// Fills the list from the cache before the receiver is registered and before the delayed
		// server refresh below.
		loadData.loadOnlyDb(false, getParameters());
		registerMessageReceiver();
		// The refresh is posted 200 ms later rather than run inline. Setting the counter to 0
		// before broadcasting means this screen's own receiver leaves the new-posts tip hidden.
		new android.os.Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				loadData.refresh(getParameters());
				tv_family_news_tip.setVisibility(View.GONE);
				MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM = 0;
				Intent msgIntent = new Intent("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
				sendBroadcast(msgIntent);
			}
		}, 200);
	}

	/**
	 * The left icon and both title views are hidden. Only the right button stays active, and
	 * tapping it opens the add menu.
	 */
	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.GONE);
		iv_top_left2.setVisibility(View.VISIBLE);
		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.GONE);
		top_title2.setVisibility(View.GONE);

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.VISIBLE);
		iv_top_right.setImageResource(R.drawable.add_member);
		iv_top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initPopuwindow();
			}
		});
	}

	/**
	 * Loading more by pulling up is turned off and the header spinner is shown at once. onLoad
	 * stops the spinner when the first load finishes.
	 */
	private void initView() {
		list_family_news_info = (PullToRefreshListView) findViewById(R.id.list_family_news_info);
		list_family_news_info.setXListViewListener(xListViewListener);
		list_family_news_info.setPullLoadEnable(false);
		list_family_news_info.forceShowHeaderRefresh();
		// The adapter receives nHandler so that each row can post delete messages back to this
		// activity.
		familyAdapter = new FamilyNewsAdapter(this, nHandler);
		list_family_news_info.setAdapter(familyAdapter);
		familyAdapter.setAdapter(familyAdapter);
		tv_family_news_tip = (TextView) findViewById(R.id.tv_family_news_tip);
		tv_family_news_tip.setVisibility(View.GONE);
		tv_family_news_no_data = (TextView) findViewById(R.id.tv_family_news_no_data);
		tv_family_news_no_data.setVisibility(View.GONE);
		tv_news_info = (TextView) findViewById(R.id.tv_news_info);
		tv_news_info.setVisibility(View.GONE);

	}

	/**
	 * Appends and never replaces, so a refresh must clear the adapter's list first, as loadMoreDB
	 * does. If the list ends up with no items, the no-data text is shown.
	 */
	private void updateContent(List<FamilyNewsBean> beans) {
		if (familyAdapter == null) {
			familyAdapter = new FamilyNewsAdapter(this, nHandler);
			list_family_news_info.setAdapter(familyAdapter);
		}
		familyAdapter.getFDatasList().addAll(beans);
		familyAdapter.notifyDataSetChanged();
		if (familyAdapter.getCount() > 0) {
			tv_family_news_no_data.setVisibility(View.GONE);
		} else {
			tv_family_news_no_data.setVisibility(View.VISIBLE);
		}

	}

	private void setLister() {
		// Tapping the new-posts tip runs the same refresh and counter reset as onCreate, but with
		// no delay.
		tv_family_news_tip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				list_family_news_info.forceShowHeaderRefresh();
				loadData.refresh(getParameters());
				tv_family_news_tip.setVisibility(View.GONE);
				MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM = 0;
				Intent msgIntent = new Intent("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
				sendBroadcast(msgIntent);
			}
		});
		tv_news_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(NewsActivity.class);
				// The transition is applied to the parent activity, so this screen must be hosted
				// inside one.
				getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				tv_news_info.setVisibility(View.GONE);
				MessageRecieveManager.NEWS_UPDATE__NUM = 0;
				Intent msgIntent = new Intent("com.lornerel.android.NEWS_UPDATE_ACTION");
				sendBroadcast(msgIntent);
			}
		});
	}

	/**
	 * For delete messages, arg1 carries the post id and arg2 the comment id. A code with no
	 * matching case is ignored.
	 */
	Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_NEWS_COMMENT_ANIM:
				familyAdapter.notifyDataSetChanged();
				break;
			case DELETE_NEWS_COMMENT: {
				Map<String, Object> cParamMap = new HashMap<String, Object>();
				cParamMap.put("fid", msg.arg1);
				cParamMap.put("cid", msg.arg2);
				// The id values are boxed Integers, and DeleteNewsComment later casts them back to
				// Integer.
				new DeleteNewsComment().init(FamilyNewsActivity.this, cParamMap, true, "正在删除...").execute();
			}
				break;
			case DELETE_NEWS:
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("fid", msg.arg1);
				new DeleteNews().init(FamilyNewsActivity.this, paramMap, true, "正在删除...").execute();
				break;
			case LIST_FOOTER_HIDE:
				list_family_news_info.FooterHide();
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case PUSH_COMMENT:
				jiaComment(data);
				break;
			}

		}
	}

	/**
	 * A lasttime of 0 asks for the newest page. onLoadMore sends the created time of the last
	 * shown post instead.
	 */
	private Map<String, Object> getParameters() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lasttime", 0);
		return map;
	}

	private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			// Uses the same 200 ms delay and counter reset as onCreate, so a pull and the first
			// load behave alike.
			new android.os.Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					loadData.refresh(getParameters());
					tv_family_news_tip.setVisibility(View.GONE);
					MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM = 0;
					Intent msgIntent = new Intent("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
					sendBroadcast(msgIntent);
				}
			}, 200);

		}

		@Override
		public void onLoadMore() {
			new android.os.Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Map<String, Object> map = new HashMap<String, Object>();
					FamilyNewsBean last = null;
					try {
						// When the adapter is empty the index is -1. Whatever that throws is
						// swallowed, and lasttime falls back to 0, which is the same as a refresh.
						last = (FamilyNewsBean) familyAdapter.getItem(familyAdapter.getCount() - 1);
					} catch (Exception e) {
					}
					if (last != null) {
						// LoadData casts this value to Integer, so the created time must box as an
						// Integer.
						map.put("lasttime", last.getCreated_time());
					} else {
						map.put("lasttime", 0);
					}

					loadData.load(map);
				}
			}, 150);

		}
	};

	/**
	 * Stops both the header and the footer spinners and stamps the refresh time. It is called from
	 * both the success path and the finally path of a load.
	 */
	private void onLoad() {
		list_family_news_info.stopRefresh();
		list_family_news_info.stopLoadMore();
		list_family_news_info.setRefreshTime(MyDate.getDate());
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	NotificationReceiver notificationReceiver;
	/**
	 * Static, so other classes can check whether this screen is showing. It is set in onResume and
	 * cleared in onPause.
	 */
	public static boolean isForeground = false;

	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy, so each registration
	 * has a matching removal. The priority of 200 orders it among receivers of ordered broadcasts.
	 */
	public void registerMessageReceiver() {
		notificationReceiver = new NotificationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(200);
		filter.addAction("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
		filter.addAction("com.lornerel.android.FAMILY_NEWS_ADD_ACTION");
		filter.addAction("com.lornerel.android.NEWS_UPDATE_ACTION");
		registerReceiver(notificationReceiver, filter);
	}

	public class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION".equals(action)) {
				// This branch only ever shows the tip. Hiding it is left to the refresh paths,
				// which hide the view directly.
				if (MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM > 0) {
					tv_family_news_tip.setText(MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM + "条新动态");
					tv_family_news_tip.setVisibility(View.VISIBLE);
				}
			} else if ("com.lornerel.android.FAMILY_NEWS_ADD_ACTION".equals(action)) {
				// The intent's id extra defaults to 0. The post is read from the local database,
				// not from the intent, so it must already be stored there.
				int id = intent.getIntExtra("id", 0);
				FamilyNewsBean familyNewsBean = databaseapi.loadOneFamilyNews(
						userInfoManager.id, id);
				if (!Common.empty(familyNewsBean)) {
					familyAdapter.getFDatasList().add(0, familyNewsBean);
					familyAdapter.notifyDataSetChanged();
					// The newest post goes to index 0 and the list scrolls up to it. The no-data
					// text is hidden because the list now has at least one item.
					list_family_news_info.setSelection(0);
					tv_family_news_no_data.setVisibility(View.GONE);
				}

			}else if("com.lornerel.android.NEWS_UPDATE_ACTION".equals(action)){
				// Unlike the family-news branch, a count of 0 here hides the message link again.
				if (MessageRecieveManager.NEWS_UPDATE__NUM > 0) {
					tv_news_info.setVisibility(View.VISIBLE);
					tv_news_info.setText(MessageRecieveManager.NEWS_UPDATE__NUM+"条新消息");
				} else {
					tv_news_info.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Connects this screen to the shared load cycle: a server fetch keyed by lasttime, a database
	 * write when the reply is OK, and a database read that fills the adapter.
	 */
	class LoadData extends LoadDataUtil {

		@Override
		protected String runServerTask(Map<String, Object> parameters) {
			int lasttime = 0;
			// A missing lasttime means 0. A present value must be an Integer, or the cast throws.
			if (!Common.empty(parameters.get("lasttime"))) {
				lasttime = (Integer) parameters.get("lasttime");
			}

			return nnSyncApi.getposts(lasttime);
		}

		@Override
		protected void serverTaskFinally(Map<String, Object> params) {
			onLoad();
		}

		@Override
		protected boolean handleServerSuccess(JSONObject json, Map<String, Object> parameters) {
			onLoad();
			try {
				// Only a reply whose code equals ErrorCode.OK writes its data array to the
				// database. Any other code is dropped without a message here.
				if (json.getInt("code") == ErrorCode.OK) {
					int lasttime = 0;
					if (!Common.empty(parameters.get("lasttime"))) {
						lasttime = (Integer) parameters.get("lasttime");
					}
					databaseapi.updateFamilyNews(userInfoManager.id, json.getJSONArray("data"), lasttime, "news");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected boolean loadMoreDB(Map<String, Object> parameters, boolean refresh) {
			int lasttime = 0;
			if (!Common.empty(parameters.get("lasttime"))) {
				lasttime = (Integer) parameters.get("lasttime");
			}
			List<FamilyNewsBean> fdata = databaseapi.loadFamilyNews(userInfoManager.id, userInfoManager.family,
					lasttime, "news");
			list_family_news_info.listNotData(true);
			if (fdata != null) {
				// A refresh clears the old rows first so the cached page replaces them. Paging
				// leaves them in place and appends.
				if (refresh) {
					familyAdapter.getFDatasList().clear();
				}

				updateContent(fdata);
			} else if (refresh) {
				if (familyAdapter.getCount() > 0) {
					tv_family_news_no_data.setVisibility(View.GONE);
				} else {
					tv_family_news_no_data.setVisibility(View.VISIBLE);
				}
			}
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, which pairs with the registerMessageReceiver call in
		// onCreate.
		unregisterReceiver(notificationReceiver);
		super.onDestroy();
	}

	private void initPopuwindow() {
		// The menu is inflated once and the same popup is reused on later taps. Its width is half
		// the screen width plus 60 pixels.
		if (RightPopupWindow == null) {
			View mMenuView = LayoutInflater.from(this).inflate(R.layout.main_choose_popupwindow, null);
			ll_family = (LinearLayout) mMenuView.findViewById(R.id.ll_family);
			ll_push_regards = (LinearLayout) mMenuView.findViewById(R.id.ll_push_regards);
			ll_push_family_news = (LinearLayout) mMenuView.findViewById(R.id.ll_push_family_news);
			ll_add_date_tip = (LinearLayout) mMenuView.findViewById(R.id.ll_add_date_tip);
			ll_family.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("ACTION_TYPE", 3);// 邀请家人
					openActivity(AddFamilyMemberActivity.class, bundle);
					getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					RightPopupWindow.dismiss();
				}
			});
			ll_push_regards.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle pBundle = new Bundle();
					pBundle.putInt("from", PushRegardsActivity.FROM_PUSH_REGARDS);
					openActivity(PushRegardsActivity.class, pBundle);
					getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					RightPopupWindow.dismiss();
					MobclickAgent.onEvent(FamilyNewsActivity.this, "plus_add_regard");
				}
			});
			ll_push_family_news.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle pBundle = new Bundle();
					pBundle.putInt("from", PushRegardsActivity.FROM_push_news);
					openActivity(PushRegardsActivity.class, pBundle);
					getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					RightPopupWindow.dismiss();
				}
			});
			ll_add_date_tip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlike the other menu entries, this one opens its screen with a number
					// instead of a Bundle.
					openActivity(AddDateTipActivity.class, 4);
					getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					RightPopupWindow.dismiss();
				}
			});
			RightPopupWindow = new PopupWindow(mMenuView, mScreenWidth / 2 + 60, LayoutParams.WRAP_CONTENT, true);
			RightPopupWindow.setBackgroundDrawable(new BitmapDrawable());// 响应返回键必须的语句。
			RightPopupWindow.setOutsideTouchable(true);// 设置点击屏幕其它地方弹出框消失
			RightPopupWindow.setAnimationStyle(R.style.Popup_Animation_DownScale);// 设置动画
		} else {
			RightPopupWindow.getContentView();
		}

		RightPopupWindow.showAsDropDown(iv_top_right, 0, 0); // 设置弹出效果
	}

	private void jiaComment(Intent data) {
		// The temporary id is the current time in whole seconds, so 5,000 ms becomes 5. The same
		// value is used as the comment's id and its created time, and pushComment uses it later to
		// find the placeholder.
		int jiaid = (int) (new Date().getTime() / 1000);
		int fid = data.getExtras().getInt("fid", 0);
		String info = data.getExtras().getString("info", "");
		String aud = data.getExtras().getString("aud", "");
		int aud_len = data.getExtras().getInt("aud_len", 0);
		int reply_to = data.getExtras().getInt("reply_to", 0);
		String reply_to_nickname = data.getExtras().getString("reply_to_nickname", "");

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("id", jiaid);
		paramMap.put("fid", fid);
		paramMap.put("info", info);
		paramMap.put("aud", aud);
		paramMap.put("aud_len", aud_len);
		paramMap.put("reply_to", reply_to);
		FNCommentBean fncomment = new FNCommentBean();
		fncomment.setAud(aud);
		fncomment.setAud_len(aud_len);
		fncomment.setAuthor(userInfoManager.id);
		fncomment.setAuthor_avatar(userInfoManager.avatar);
		fncomment.setAuthor_nickname(userInfoManager.nickname);
		fncomment.setCreated_time(jiaid);
		fncomment.setId(jiaid);
		fncomment.setInfo(info);
		fncomment.setPost(fid);
		fncomment.setReply_to(reply_to);
		fncomment.setReply_to_nickname(reply_to_nickname);
		// The comment appears before the server call starts. The bean is also stored under "jia"
		// so the failure paths can remove this same object.
		addComment(fid, fncomment);
		paramMap.put("jia", fncomment);
		new pushComment().init(paramMap).execute();
	}

	/**
	 * Only the first post whose id matches fid is updated, and its comment list is created if
	 * empty. If no post matches, nothing is shown, but jiaComment still sends the push.
	 */
	private void addComment(int fid, FNCommentBean fncomment) {
		if (Common.empty(fncomment)) {
			return;
		}
		for (int i = 0; i < familyAdapter.getFDatasList().size(); i++) {
			if (fid == familyAdapter.getFDatasList().get(i).getId()) {
				if (Common.empty(familyAdapter.getFDatasList().get(i).getCommentBeans())) {
					familyAdapter.getFDatasList().get(i).setCommentBeans(new ArrayList<FNCommentBean>());
				}
				familyAdapter.getFDatasList().get(i).getCommentBeans().add(fncomment);
				familyAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Sends a new comment to the server. On success it stores the returned comment and swaps it in
	 * for the temporary one, and on failure it removes the temporary one.
	 */
	protected class pushComment extends AsyncHandle {

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(FamilyNewsActivity.this, "评论失败");
			familyAdapter.removeComment(paramMap.get("jia"));
		}

		@Override
		protected void handleData(JSONObject paramJSONObject, Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");

			if (retCode == ErrorCode.OK) {
				int fid = (Integer) paramMap.get("fid");
				int jiaid = (Integer) paramMap.get("id");
				// The returned comment object is wrapped in a one-element array so it can go
				// through the same database update call used for comment arrays.
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = paramJSONObject.getJSONObject("data");
				int cid = jsonObject.getInt("id");
				jsonArray.put(jsonObject);
				databaseapi.updateFNComment(userInfoManager.id, jsonArray, 12, true);
				// The comment is read back by the server's id cid, so the list holds the stored
				// copy rather than the raw JSON. If that read comes back empty, the temporary
				// comment stays in place.
				FNCommentBean fncomment = databaseapi.loadOneFNComment(userInfoManager.id, fid, cid);
				if (!Common.empty(fncomment)) {
					for (int i = 0; i < familyAdapter.getFDatasList().size(); i++) {
						if (fid == familyAdapter.getFDatasList().get(i).getId()) {
							List<FNCommentBean> commentBeans = familyAdapter.getFDatasList().get(i)
									.getCommentBeans();
							if (!Common.empty(commentBeans)) {
								for (int j = 0; j < commentBeans.size(); j++) {
									// The placeholder is found by the temporary id saved in
									// jiaComment. Only the first match is removed.
									if (jiaid == commentBeans.get(j).getId()) {
										familyAdapter.getFDatasList().get(i).getCommentBeans().remove(j);
										break;
									}
								}
							}
							// The server copy is added at the end even if no placeholder was
							// found.
							familyAdapter.getFDatasList().get(i).getCommentBeans().add(fncomment);
							familyAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else {
				Common.tip(FamilyNewsActivity.this, ErrorCode.GetErrorMsg(retCode));
				// A non-OK code gets the same cleanup as a network failure, so no placeholder is
				// left behind.
				familyAdapter.removeComment(paramMap.get("jia"));
			}
		}

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// Every parameter except the bean under "jia" is read back from the map that
			// jiaComment built.
			int fid = (Integer) paramMap.get("fid");
			String info = paramMap.get("info").toString();
			String aud = paramMap.get("aud").toString();
			int aud_len = (Integer) paramMap.get("aud_len");
			int reply_to = (Integer) paramMap.get("reply_to");

			return nnSyncApi.FNComment(fid, info, aud, aud_len, reply_to);
		}
	}

	/**
	 * 删除动态提交到服务器
	 */
	protected class DeleteNews extends AsyncHandle {

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(FamilyNewsActivity.this, "删除动态失败");
		}

		@Override
		protected void handleData(JSONObject paramJSONObject, Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");
			// The database row is deleted first. The row in the list is then marked deleted rather
			// than removed.
			if (retCode == ErrorCode.OK) {

				int fid = (Integer) paramMap.get("fid");
				databaseapi.deleteFamilyNews(userInfoManager.id, fid);
				for (int i = 0; i < familyAdapter.getCount(); i++) {
					if (familyAdapter.getFDatasList().get(i).getId() == fid) {
						familyAdapter.getFDatasList().get(i).setIsdelete(1);
						// The deleted post still counts in getCount(), so one is subtracted. For
						// example, with one post the result is 0 and the no-data text is shown.
						if ((familyAdapter.getCount() - 1) > 0) {
							tv_family_news_no_data.setVisibility(View.GONE);
						} else {
							tv_family_news_no_data.setVisibility(View.VISIBLE);
						}

						familyAdapter.notifyDataSetChanged();
						break;
					}
				}

				Common.tip(FamilyNewsActivity.this, "删除动态成功");
			} else {
				// Failures reported by the server show the message that ErrorCode maps to the
				// reply code.
				Common.tip(FamilyNewsActivity.this, ErrorCode.GetErrorMsg(retCode));
			}
		}

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String pid = paramMap.get("fid").toString();
			// The post id is sent as a string.
			return nnSyncApi.deleteFamilyNews(pid);
		}
	}

	/**
	 * 删除动态评论提交到服务器
	 */
	protected class DeleteNewsComment extends AsyncHandle {

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(FamilyNewsActivity.this, "删除评论失败");
		}

		@Override
		protected void handleData(JSONObject paramJSONObject, Map<String, Object> paramMap) throws JSONException {
			// Any exception in this block ends the handler with the failure tip.
			try {
				int retCode = paramJSONObject.getInt("code");
				if (retCode == ErrorCode.OK) {

					int fid = (Integer) paramMap.get("fid");
					int cid = (Integer) paramMap.get("cid");
					databaseapi.deleteFamilyNewsComment(userInfoManager.id, fid, cid);
					for (int i = 0; i < familyAdapter.getCount(); i++) {
						if (familyAdapter.getFDatasList().get(i).getId() == fid) {
							// Assumes the matched post has a non-null comment list. A null list
							// throws, and the catch below turns that into the failure tip.
							for (int j = 0; j < familyAdapter.getFDatasList().get(i).getCommentBeans().size(); j++) {
								if (cid == familyAdapter.getFDatasList().get(i).getCommentBeans().get(j).getId()) {
									// The comment is flagged as deleted and then removed, so any
									// other holder of the same bean still sees the flag.
									familyAdapter.getFDatasList().get(i).getCommentBeans().get(j)
											.setIsdelete(1);
									familyAdapter.getFDatasList().get(i).getCommentBeans().remove(j);
									break;
								}
							}
							familyAdapter.notifyDataSetChanged();
							break;
						}
					}

					Common.tip(FamilyNewsActivity.this, "删除评论成功");
				} else {
					// A non-OK reply shows the server's own msg text, while DeleteNews maps the
					// code through ErrorCode instead.
					Common.tip(FamilyNewsActivity.this, paramJSONObject.getString("msg"));
				}
			} catch (Exception e) {
				errorFinally(paramMap);
			}

		}

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// Both ids go to the server as strings built from the boxed Integers set in nHandler.
			String fid = paramMap.get("fid").toString();
			String cid = paramMap.get("cid").toString();
			return nnSyncApi.deleteFamilyNewsComment(fid, cid);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
		// Page tracking is paired with onPause, and the page name given here must match the one
		// passed to onPageEnd there.
		MobclickAgent.onPageStart("post_face ");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
		MobclickAgent.onPageEnd("post_face ");
		MobclickAgent.onPause(this);
	}

}
