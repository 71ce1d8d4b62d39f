/*
 * Shows the signed-in user's own family news posts in a pull-to-refresh list and keeps it in step
 * with the server and the local database. onCreate has the inner LoadData helper read stored posts
 * and then ask the server for fresh ones; server rows are saved to the database and shown through
 * updateContent. The adapter is given nHandler, so deletions start there as messages that launch
 * DeleteNews or DeleteNewsComment. A comment returned from another screen is added to the list at
 * once by jiaComment, then pushComment either replaces it with the server's copy or removes it.
 * All these paths share the list returned by familyAdapter.getFDatasList() and redraw through
 * notifyDataSetChanged.
 */
package com.lornerel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lornerel.view.PullToRefreshListView.IXListViewListener;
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

public class MyFamilyNewsActivity extends BaseActivity {

	private PullToRefreshListView list_family_news_info;
	private FamilyNewsAdapter familyAdapter;

	TextView tv_family_news_tip;// 有几条新动态
	TextView tv_family_news_no_data;// 如果没有数据的提示

	TextView tv_news_info;// 通知提示
	
	private ImageView iv_top_left,iv_top_right;
	private LinearLayout iv_top_left2;
	private TextView top_title; // title
	private LinearLayout top_title2;
	
	private ImageView iv_top_right3;

	/**
	 * Built in onCreate only after the views exist, because its callbacks write to
	 * list_family_news_info, familyAdapter and tv_family_news_no_data.
	 */
	private LoadData loadData;
	
	String playPath = "";
	String playingPath = "";
	/**
	 * Values nHandler switches on as msg.what, except PUSH_COMMENT, which onActivityResult matches
	 * as a request code.
	 */
	public static final int PLAY_VOICE = 1;
	public static final int DELETE_NEWS = 2;
	public static final int LIST_FOOTER_HIDE = 3;
	public static final int LIST_NO_DATA = 4;
	public static final int PUSH_COMMENT = 5;
	public static final int DELETE_NEWS_COMMENT = 6;
	public static final int DELETE_NEWS_COMMENT_ANIM = 7;

	/**
	 * The adapter gets this handler in its constructor and posts to it. DELETE_NEWS carries the
	 * post id in arg1; DELETE_NEWS_COMMENT carries the post id in arg1 and the comment id in arg2.
	 * Both are autoboxed into the map as Integer, which is the type the delete tasks cast them
	 * back to.
	 */
	@SuppressLint("HandlerLeak")
	Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case DELETE_NEWS_COMMENT_ANIM:
				
				familyAdapter.notifyDataSetChanged();
				
				break;			
			case DELETE_NEWS:
				
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("fid", msg.arg1);
				new DeleteNews().init(MyFamilyNewsActivity.this, paramMap,
						true, "正在删除...").execute();

				break;
				
			case DELETE_NEWS_COMMENT:

				Map<String, Object> cParamMap = new HashMap<String, Object>();
				cParamMap.put("fid", msg.arg1);
				cParamMap.put("cid", msg.arg2);

				new DeleteNewsComment().init(MyFamilyNewsActivity.this,
						cParamMap, true, "正在删除...").execute();
				
				break;

			case LIST_FOOTER_HIDE:
				
				list_family_news_info.FooterHide();
				
				break;

			}
		}

	};

	/**
	 * The order matters: initView must run before setLister, which attaches listeners to views
	 * that initView looks up. Both parameter maps use lasttime 0, so the first display and the
	 * first server request cover the whole list.
	 */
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
		loadData.loadOnlyDb(false, getParameters());
		loadData.refresh(getParameters());
	}

	/**
	 * Shows the plain back icon and text title and hides their alternate layouts. The iv_top_right
	 * icon is given an image but stays hidden, and only iv_top_right3 opens NewsActivity, with
	 * news_type 2.
	 */
	private void initTopView(){
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);  

		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		
		top_title.setText("我的动态");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_right.setImageResource(R.drawable.all_comment_news_tip);		

		iv_top_right3 = (ImageView) findViewById(R.id.iv_top_right3);
		iv_top_right3.setVisibility(View.VISIBLE);
		
		iv_top_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
		
		iv_top_right3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("news_type", 2);
				openActivity(NewsActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);				
			}
		});
	}


	/**
	 * Paging from the footer starts switched off. The no-data hint is hidden until updateContent
	 * or a load result checks the adapter count.
	 */
	private void initView() {
		list_family_news_info = (PullToRefreshListView) findViewById(R.id.list_family_news_info);
		list_family_news_info.setXListViewListener(xListViewListener);
		list_family_news_info.setPullLoadEnable(false);
		familyAdapter = new FamilyNewsAdapter(this, nHandler);
		list_family_news_info.setAdapter(familyAdapter);
		familyAdapter.setAdapter(familyAdapter);

		tv_family_news_tip = (TextView) findViewById(R.id.tv_family_news_tip);
		tv_family_news_tip.setVisibility(View.GONE);
		// tv_family_news_no_data
		tv_family_news_no_data = (TextView) findViewById(R.id.tv_family_news_no_data);
		tv_family_news_no_data.setVisibility(View.GONE);
		tv_family_news_no_data.setHint("暂无动态.");

		// tv_news_info
		tv_news_info = (TextView) findViewById(R.id.tv_news_info);
		tv_news_info.setVisibility(View.GONE);

	}

	/**
	 * Appends to the adapter's list and never replaces it, so a refresh only replaces rows because
	 * loadMoreDB clears the list first. The empty-data hint follows the count after the append: an
	 * empty batch on an empty list shows it.
	 */
	private void updateContent(List<FamilyNewsBean> beans) {
		if (familyAdapter == null) {
			familyAdapter = new FamilyNewsAdapter(this, nHandler);
			list_family_news_info.setAdapter(familyAdapter);
		}
		familyAdapter.getFDatasList().addAll(beans);
		familyAdapter.notifyDataSetChanged();
		if (familyAdapter.getCount() > 0)
			tv_family_news_no_data.setVisibility(View.GONE);
		else
			tv_family_news_no_data.setVisibility(View.VISIBLE);
	}

	/**
	 * Tapping the new-posts tip does the same as a pull-down: it starts a full refresh, hides the
	 * tip, zeroes the shared counter and broadcasts so other listeners clear their badge. Tapping
	 * the notice tip opens NewsActivity and resets a different counter and broadcast action.
	 */
	private void setLister() {
		tv_family_news_tip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				list_family_news_info.forceShowHeaderRefresh();
				
				loadData.refresh(getParameters());

				tv_family_news_tip.setVisibility(View.GONE);
				MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM = 0;

				// 发送广播, 清除提示
				Intent msgIntent = new Intent(
						"com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
				sendBroadcast(msgIntent);
			}
		});

		tv_news_info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				openActivity(NewsActivity.class);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);				
				
				tv_news_info.setVisibility(View.GONE);

				MessageRecieveManager.NEWS_UPDATE__NUM = 0;

				// 发送广播, 清除提示
				Intent msgIntent = new Intent("com.lornerel.android.NEWS_UPDATE_ACTION");
				sendBroadcast(msgIntent);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result with the PUSH_COMMENT request code is handled; cancelled
		// results and other codes are ignored.
		if (Activity.RESULT_OK == resultCode) {

			switch (requestCode) {

			case PUSH_COMMENT:
				jiaComment(data);
				break;

			}

		}

	}

	/**
	 * A new map on each call, so callers cannot share or change each other's parameters. lasttime
	 * 0 is also the value onLoadMore falls back to when the list has no last item.
	 */
	private Map<String, Object> getParameters() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("lasttime", 0);
		return map;
	}

	class LoadData extends LoadDataUtil {

		@Override
		protected boolean loadMoreDB(Map<String, Object> parameters,
				boolean refresh) {

			// The emptiness check stops a missing key from reaching the cast. A value that is
			// present must be an Integer, or the cast throws.
			int lasttime = 0;
			if (!Common.empty(parameters.get("lasttime"))) {
				lasttime = (Integer) parameters.get("lasttime");
			}

			List<FamilyNewsBean> fdata = databaseapi.loadFamilyNews(
					userInfoManager.id, userInfoManager.family, lasttime, "my");
			list_family_news_info.listNotData(true);
			if (fdata != null) {
				// With refresh set, the stored rows replace the displayed ones. Without it they
				// are appended after the current rows.
				if (refresh) {
					familyAdapter.getFDatasList().clear();
				}
				updateContent(fdata);
			} else {
				// When the database returns null the current rows stay, and only the empty-data
				// hint is updated to match the count.
				if (refresh) {
					if (familyAdapter.getCount() > 0)
						tv_family_news_no_data.setVisibility(View.GONE);
					else
						tv_family_news_no_data.setVisibility(View.VISIBLE);

				}
			}

			return false;
		}

		@Override
		protected String runServerTask(Map<String, Object> parameters) {
			int lasttime = 0;
			if (!Common.empty(parameters.get("lasttime"))) {
				lasttime = (Integer) parameters.get("lasttime");
			}

			// Same lasttime rule as loadMoreDB, so the server and the database are queried with
			// the same starting point.
			return nnSyncApi.getMyPosts(lasttime);
		}

		@Override
		protected boolean handleServerSuccess(JSONObject json,
				Map<String, Object> parameters) {
			// Stops the refresh spinners before parsing, so a JSON error cannot leave them
			// running. serverTaskFinally calls onLoad again, which only repeats the same stops.
			onLoad();

			try {
				// A JSONException from reading code or data is only printed, so a malformed
				// response leaves the database unchanged.
				int code = json.getInt("code");

				if (code == ErrorCode.OK) {
					int lasttime = 0;
					if (!Common.empty(parameters.get("lasttime"))) {
						lasttime = (Integer) parameters.get("lasttime");
					}

					// Stores the server rows under the "my" tag, the same tag loadMoreDB reads
					// with. The adapter itself is not changed here.
					databaseapi.updateFamilyNews(userInfoManager.id,
							json.getJSONArray("data"), lasttime, "my");

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void serverTaskFinally(Map<String, Object> params) {
			onLoad();
		}

	}

	/**
	 * Ends both the header and footer indicators, since either a refresh or a load-more may be
	 * running, and stamps the header with the current time.
	 */
	private void onLoad() {
		list_family_news_info.stopRefresh();
		list_family_news_info.stopLoadMore();
		list_family_news_info.setRefreshTime(MyDate.getDate());
	}

	/**
	 * The list calls these methods on pull-down and on paging; each schedules its work on a fresh
	 * Handler after a short delay.
	 */
	private IXListViewListener xListViewListener = new IXListViewListener() {

		@Override
		public void onRefresh() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					// Refresh always starts from lasttime 0 and also clears the new-posts badge,
					// the same way as tapping the tip.
					loadData.refresh(getParameters());
					tv_family_news_tip.setVisibility(View.GONE);
					MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM = 0;

					// 发送广播, 清除提示
					Intent msgIntent = new Intent(
							"com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION");
					sendBroadcast(msgIntent);
				}
			}, 200);
		}

		@Override
		public void onLoadMore() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					Map<String, Object> map = new HashMap<String, Object>();

					FamilyNewsBean fnb = null;
					try {
						
						// For a list of 5 posts this asks for item 4. With an empty list it asks
						// for index -1; the exception is caught, fnb stays null, and paging starts
						// from lasttime 0.
						fnb = (FamilyNewsBean) familyAdapter.getItem(familyAdapter.getCount()-1);
						
					} catch (Exception e) {
						// no last item: start from the beginning
					}

					if (fnb != null)
						map.put("lasttime", fnb.getCreated_time());
					else
						map.put("lasttime", 0);

					loadData.load(map);
				}
			}, 150);
		}
	};

	@Override
	public void onBackPressed() {
		myfinish();
	}

	/**
	 * Deletes one comment on the server, then from the database and from the displayed post. Ids
	 * go to the server as strings but are cast back to Integer afterwards.
	 */
	protected class DeleteNewsComment extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String fid = paramMap.get("fid").toString();
			String cid = paramMap.get("cid").toString();

			return nnSyncApi.deleteFamilyNewsComment(fid, cid);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {

			// The broad catch also covers failed casts and missing posts. Any of these shows the
			// same failure tip through errorFinally.
			try {
				int retCode = paramJSONObject.getInt("code");

				if (retCode == ErrorCode.OK) {

					int fid = (Integer) paramMap.get("fid");
					int cid = (Integer) paramMap.get("cid");

					databaseapi.deleteFamilyNewsComment(userInfoManager.id,
							fid, cid);

					// Finds the post by fid and then the comment by cid. The comment is flagged
					// and also removed from the list, so it disappears at once.
					for (int i = 0; i < familyAdapter.getCount(); i++) {

						if (familyAdapter.getFDatasList().get(i).getId() == fid) {

							for (int j = 0; j < familyAdapter.getFDatasList()
									.get(i).getCommentBeans().size(); j++) {

								if (cid == familyAdapter.getFDatasList().get(i)
										.getCommentBeans().get(j).getId()) {

									familyAdapter.getFDatasList().get(i)
											.getCommentBeans().get(j)
											.setIsdelete(1);

									familyAdapter.getFDatasList().get(i)
											.getCommentBeans().remove(j);

									break;
								}
							}

							familyAdapter.notifyDataSetChanged();

							break;
						}

					}

					Common.tip(MyFamilyNewsActivity.this, "删除评论成功");

				} else {
					// For a non-OK code the server's own msg text is shown, unlike DeleteNews,
					// which maps the code through ErrorCode.
					Common.tip(MyFamilyNewsActivity.this,
							paramJSONObject.getString("msg"));
				}

			} catch (Exception e) {
				errorFinally(paramMap);
			}

		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(MyFamilyNewsActivity.this, "删除评论失败");
		}

	}

	/**
	 * Deletes a whole post. On success the post is only flagged with isdelete 1 and stays in the
	 * adapter list.
	 */
	protected class DeleteNews extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			String pid = paramMap.get("fid").toString();
			return nnSyncApi.deleteFamilyNews(pid);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {

			int retCode = paramJSONObject.getInt("code");

			if (retCode == ErrorCode.OK) {

				int fid = (Integer) paramMap.get("fid");

				databaseapi.deleteFamilyNews(userInfoManager.id, fid);
				for (int i = 0; i < familyAdapter.getCount(); i++) {

					if (familyAdapter.getFDatasList().get(i).getId() == fid) {

						familyAdapter.getFDatasList().get(i).setIsdelete(1);

						// The count still includes the flagged post, so one is subtracted. With
						// one post left, 1 - 1 = 0, and the no-data hint is shown.
						if (familyAdapter.getCount() - 1 > 0)
							tv_family_news_no_data.setVisibility(View.GONE);
						else
							tv_family_news_no_data.setVisibility(View.VISIBLE);

						familyAdapter.notifyDataSetChanged();

						break;
					}
				}

				Common.tip(MyFamilyNewsActivity.this, "删除动态成功");

			} else {
				Common.tip(MyFamilyNewsActivity.this,
						ErrorCode.GetErrorMsg(retCode));
			}

		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(MyFamilyNewsActivity.this, "删除动态失败");
		}

	}

	/**
	 * Sends a new comment built by jiaComment. fid, aud_len and reply_to must be Integer values in
	 * the map, which jiaComment ensures by storing ints.
	 */
	protected class pushComment extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {

			int fid = (Integer) paramMap.get("fid");
			String info = paramMap.get("info").toString();
			String aud = paramMap.get("aud").toString();
			int aud_len = (Integer) paramMap.get("aud_len");
			int reply_to = (Integer) paramMap.get("reply_to");

			return nnSyncApi.FNComment(fid, info, aud, aud_len, reply_to);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {

			int retCode = paramJSONObject.getInt("code");

			if (retCode == ErrorCode.OK) {

				int fid = (Integer) paramMap.get("fid");
				int jiaid = (Integer) paramMap.get("id");
				// The server's comment object is wrapped in a one-element array so it can go
				// through the same database update used for lists. It is then read back by its
				// server id, so the list holds the stored form.
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = paramJSONObject.getJSONObject("data");
				int cid = jsonObject.getInt("id");
				jsonArray.put(jsonObject);
				databaseapi.updateFNComment(userInfoManager.id, jsonArray, 12,
						true);

				FNCommentBean fncomment = databaseapi.loadOneFNComment(
						userInfoManager.id, fid, cid);
				if (!Common.empty(fncomment)) {

					for (int i = 0; i < familyAdapter.getFDatasList().size(); i++) {

						if (fid == familyAdapter.getFDatasList().get(i).getId()) {

							// replace the temporary local comment with the server's one
							List<FNCommentBean> commentBeans = familyAdapter
									.getFDatasList().get(i).getCommentBeans();
							if (!Common.empty(commentBeans)) {
								for (int j = 0; j < commentBeans.size(); j++) {
									// The provisional copy is found by its temporary id, which is
									// a time in seconds. If two comments were sent within the same
									// second, the first match is the one removed.
									if (jiaid == commentBeans.get(j).getId()) {
										familyAdapter.getFDatasList().get(i)
												.getCommentBeans().remove(j);
										break;
									}
								}
							}

							familyAdapter.getFDatasList().get(i).getCommentBeans().add(fncomment);
							familyAdapter.notifyDataSetChanged();

							break;
						}
					}

				}

			} else {
				Common.tip(MyFamilyNewsActivity.this,
						ErrorCode.GetErrorMsg(retCode));
				// On a non-OK code the provisional comment is removed by its object reference,
				// kept in the map under "jia".
				familyAdapter.removeComment(paramMap.get("jia"));
			}

		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(MyFamilyNewsActivity.this, "评论失败");
			familyAdapter.removeComment(paramMap.get("jia"));
		}

	}

	/**
	 * The temporary id is the current time in seconds since the epoch and also serves as the
	 * creation time. For example, 1,700,000,000,000 ms gives 1,700,000,000. Server ids later
	 * replace it.
	 */
	private void jiaComment(Intent data) {

		int jiaid = (int) (new Date().getTime() / 1000);
		final int fid = data.getExtras().getInt("fid", 0);
		String info = data.getExtras().getString("info", "");
		String aud = data.getExtras().getString("aud", "");
		int aud_len = data.getExtras().getInt("aud_len", 0);
		int reply_to = data.getExtras().getInt("reply_to", 0);
		String reply_to_nickname = data.getExtras().getString(
				"reply_to_nickname", "");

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

		// The comment is shown locally before the request starts, so it appears at once. The
		// network call swaps it for the server copy, or takes it out again when it fails.
		addComment(fid, fncomment);
		// Stored after addComment so both failure paths remove the exact object that was added to
		// the list.
		paramMap.put("jia", fncomment);

		new pushComment().init(paramMap).execute();
	}

	/**
	 * Creates the post's comment list when it is empty. If no displayed post has this fid, nothing
	 * is shown, but jiaComment still sends the request.
	 */
	private void addComment(int fid, FNCommentBean fncomment) {

		if (!Common.empty(fncomment)) {

			for (int i = 0; i < familyAdapter.getFDatasList().size(); i++) {

				if (fid == familyAdapter.getFDatasList().get(i).getId()) {

					if (Common.empty(familyAdapter.getFDatasList().get(i)
							.getCommentBeans()))
						familyAdapter.getFDatasList().get(i)
								.setCommentBeans(new ArrayList<FNCommentBean>());

					familyAdapter.getFDatasList().get(i).getCommentBeans()
							.add(fncomment);
					familyAdapter.notifyDataSetChanged();

					break;
				}
			}

		}

	}

	/**
	 * Umeng page tracking for "mypost_face" is opened here and closed in onPause, so the two calls
	 * stay paired with the activity lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("mypost_face");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("mypost_face");
		MobclickAgent.onPause(this);
	}

}
