/*
 * Shows one family post with its comments in a pull-to-refresh list, keyed by the pid extra. On
 * create it asks LoadData for the locally stored copy, then starts a server refresh. A server
 * reply is written to the database, and loadMoreDB rebuilds the list from the stored entry. The
 * adapter sends delete requests back through nHandler, which starts DeleteNews or
 * DeleteNewsComment; each updates the database and the adapter's list once the server reports OK.
 * A comment returned from the compose screen is added to the list at once, then uploaded by
 * pushComment, which swaps it for the stored server copy or removes it on failure.
 */
package com.lornerel.activity;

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
import com.lornerel.adapter.FamilyNewsAdapter;
import com.lornerel.bean.FNCommentBean;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.LoadDataUtil;
import com.lornerel.util.MyDate;
import com.lornerel.util.PlayerManager;
import com.lornerel.view.PullToRefreshListView;
import com.lornerel.web.nnSyncApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态详情
 */
public class FamilyNewsDetailActivity extends BaseActivity{
	
	/**播放语音**/
	public static final int PLAY_VOICE = 1;
	/**删除动态**/
	public static final int DELETE_NEWS = 2;
	/**ListView 隐藏footer**/
	public static final int LIST_FOOTER_HIDE = 3;
	/**list显示没有数据**/
	public static final int LIST_NO_DATA = 4;
	/**评论提交**/
	public static final int PUSH_COMMENT = 5;
	/**删除 评论**/
	public static final int DELETE_NEWS_COMMENT = 6;
	/**详情界面删除评论后刷新**/
	public static final int DELETE_NEWS_COMMENT_ANIM = 7;
	
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private ImageView iv_top_right;
	private LinearLayout top_title2;
	private PullToRefreshListView list_family_news_info;
	
	/**
	 * Holds the posts on screen; every task below edits getFDatasList() directly and then calls
	 * notifyDataSetChanged to redraw.
	 */
	private FamilyNewsAdapter familyAdapter;
	TextView tv_family_news_no_data;
	
	/**
	 * Post id from the launching intent, left at 0 if the extra is missing; every server load and
	 * database lookup on this screen uses it.
	 */
	int pid = 0;
	private LoadData loadData;
	
	/**
	 * Receives messages from FamilyNewsAdapter, which is given this handler in initView; only the
	 * what codes in the switch are acted on, and any other code is ignored.
	 */
	Handler nHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LIST_FOOTER_HIDE:
				list_family_news_info.FooterHide();
				break;
			case DELETE_NEWS:
				// arg1 carries the post id; it is boxed as an Integer so DeleteNews.handleData can
				// cast it back.
				Map<String,Object> paramMap = new HashMap<String, Object>();
				paramMap.put("fid", msg.arg1);
				new DeleteNews().init(FamilyNewsDetailActivity.this,paramMap, true, "正在删除...").execute();
				break;
			case DELETE_NEWS_COMMENT:
				Map<String,Object> cParamMap = new HashMap<String, Object>();
				// arg1 is the post id and arg2 the comment id, both boxed as Integers for the
				// casts in DeleteNewsComment.handleData.
				cParamMap.put("fid", msg.arg1);
				cParamMap.put("cid", msg.arg2);
				new DeleteNewsComment().init(FamilyNewsDetailActivity.this,cParamMap, true, "正在删除...").execute();
				break;
			case DELETE_NEWS_COMMENT_ANIM:
				familyAdapter.notifyDataSetChanged();
				break;
			}
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_news);
		// initView runs before LoadData is created because the LoadData callbacks use the list
		// view and adapter set up there.
		initView();
		setLister();
		initTopView ();
		try {
			pid = getIntent().getIntExtra("pid", 0);
		} catch (Exception e) {
		}
		
		loadData = new LoadData();	
		loadData.setContext(this);
		// The local database copy is requested before the server refresh is started.
		loadData.loadOnlyDb(false, getParameters());
		loadData.refresh(getParameters());
	}
	
	/**
	 * Adapts LoadDataUtil to this single post: the server task fetches the post by pid, and the
	 * database side reads that one post back.
	 */
	class LoadData extends LoadDataUtil  {
		@Override
		protected String runServerTask(Map<String, Object> parameters) {			
			return nnSyncApi.getOnePosts(pid);
		}


		@Override
		protected boolean handleServerSuccess(JSONObject json, Map<String, Object> parameters) {
			// Resets the refresh header first; pull-to-refresh is then switched off, so after the
			// first server answer the user cannot pull to reload again.
			onLoad();
			list_family_news_info.setPullRefreshEnable(false);
			try {
				if (json.getInt("code")==ErrorCode.OK) {
					// The single post object is wrapped in a one-element array because
					// updateFamilyNews takes a JSONArray.
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(json.getJSONObject("data"));
					databaseapi.updateFamilyNews(userInfoManager.id, jsonArray, 10, "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void serverTaskFinally( Map<String, Object> params) {			
			onLoad();
		}
		
		@Override
		protected boolean loadMoreDB(Map<String, Object> parameters,boolean refresh) {
			int lasttime = 0;
			if (!Common.empty(parameters.get("lasttime"))) {
				lasttime = (Integer)parameters.get("lasttime");
			}
			// Reads the one post for the current user and pid; when it is missing the list is left
			// as it was, otherwise the list is cleared first so the post is not added twice.
			FamilyNewsBean fdata = databaseapi.loadOneFamilyNews(userInfoManager.id,pid);
			if (fdata!=null) {
				familyAdapter.getFDatasList().clear();
				updateContent(fdata);
			}
			return false;
		}			
	}
	
	private void initTopView () {
		
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);
		
		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("动态详情");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_right.setImageResource(R.drawable.more);
		
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pauses audio from the shared player before leaving, so a voice clip does not
				// keep playing after the screen closes.
				PlayerManager.getAudioPlayer(FamilyNewsDetailActivity.this).playerPause();
				myfinish();
			}
		});
	}
	
	private void initView () {
		
		list_family_news_info = (PullToRefreshListView) findViewById(R.id.list_family_news_info);
		list_family_news_info.setXListViewListener(xListViewListener);
		// Load-more is off because the screen shows a single post; only pull-to-refresh is used,
		// until the first server reply turns that off too.
		list_family_news_info.setPullLoadEnable(false);
		list_family_news_info.listNotData(false);
		familyAdapter = new FamilyNewsAdapter(FamilyNewsDetailActivity.this, nHandler);
		list_family_news_info.setAdapter(familyAdapter);
		
		familyAdapter.setAdapter(familyAdapter);
		
		tv_family_news_no_data = (TextView) findViewById(R.id.tv_family_news_no_data);
		// The no-data text starts visible and is hidden by updateContent once the list has an
		// item.
		tv_family_news_no_data.setVisibility(View.VISIBLE);
		
		TextView tv_news_info = (TextView) findViewById(R.id.tv_news_info);
		tv_news_info.setVisibility(View.GONE);
		TextView tv_family_news_tip = (TextView) findViewById(R.id.tv_family_news_tip);
		tv_family_news_tip.setVisibility(View.GONE);
	}
	
	/**
	 * Appends one post to the adapter and sets the no-data text from the resulting count; callers
	 * that want a single entry must clear the list first, as loadMoreDB does.
	 */
	private void updateContent(FamilyNewsBean beans) {
		// Recreates the adapter only when it is null; initView sets it in the usual path.
		if (familyAdapter==null) {
			familyAdapter = new FamilyNewsAdapter(FamilyNewsDetailActivity.this, nHandler);
			list_family_news_info.setAdapter(familyAdapter);
		}
		familyAdapter.getFDatasList().add(beans);
		familyAdapter.notifyDataSetChanged();
		if (familyAdapter.getCount()>0) {
			tv_family_news_no_data.setVisibility(View.GONE);
		} else {
			tv_family_news_no_data.setVisibility(View.VISIBLE);
		}
	}
	
	private void setLister () {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed comment screens add nothing.
		if (RESULT_OK==resultCode) {
			switch (requestCode) {
			case PUSH_COMMENT:
				jiaComment(data);
				break;
			}
		}
	}
	
	
	/**
	 * 加载信息获取参数
	 */

	private Map<String, Object> getParameters() {
		// Every refresh starts from lasttime 0.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lasttime", 0);
		return map;
	}
	
	/**
	 * 刷新完成后，调用此方法，将组件还原
	 */
	private void onLoad() {
		list_family_news_info.stopRefresh();
		list_family_news_info.stopLoadMore();
		list_family_news_info.setRefreshTime(MyDate.getDate());
	}
	
	/**
	 * 评论提交
	 * @param data
	 */
	private void jiaComment (Intent data) {
		// The current Unix time in seconds is both the temporary comment id and its created time;
		// for example 5,000 ms gives 5. Two comments sent within the same second share one id, and
		// pushComment swaps out the first it finds.
		int jiaid = (int)(new Date().getTime()/1000);
		// Each value is read from the result intent's extras with a default, so a missing field
		// becomes 0 or an empty string.
		int fid = data.getExtras().getInt("fid", 0);
		String info = data.getExtras().getString("info", "");
		String aud = data.getExtras().getString("aud", "");
		int aud_len = data.getExtras().getInt("aud_len", 0);
		int reply_to = data.getExtras().getInt("reply_to", 0);
		String reply_to_nickname = data.getExtras().getString("reply_to_nickname", "");
		// paramMap carries what pushComment.runTask sends to the server; reply_to_nickname is only
		// stored on the local bean.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("id", jiaid);
		paramMap.put("fid", fid);
		paramMap.put("info", info);
		paramMap.put("aud", aud);
		paramMap.put("aud_len", aud_len);
		paramMap.put("reply_to", reply_to);
		// Builds the placeholder comment from the current user so the list can show author, avatar
		// and nickname before the server replies.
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
		
		// The comment is shown at once, before pushComment runs. A failed upload takes it out of
		// the list again.
		addComment(fid, fncomment);
		// The placeholder bean itself travels in the map under jia so both failure paths of
		// pushComment can pass this object to removeComment.
		paramMap.put("jia", fncomment);
		new pushComment().init(paramMap).execute();
	}
	
	/**
	 * 将本地临时评论加入对应动态
	 */
	private void addComment (int fid,FNCommentBean fncomment) {
		// Finds the post whose id equals fid, creates its comment list when it is empty, and
		// appends the comment; if no post matches, nothing is added.
		if (!Common.empty(fncomment)) {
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
	}

	
	

	
	/**
	 * Pull-to-refresh re-runs the server load after a 500 ms delay; load-more asks for entries
	 * from the last list item's created time after 150 ms.
	 */
	private PullToRefreshListView.IXListViewListener xListViewListener = new PullToRefreshListView.IXListViewListener() {

		@Override
		public void onRefresh() {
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
					Map<String, Object> map = new HashMap<String, Object>();
					FamilyNewsBean last = null;
					try {
						// With an empty list the index is -1; if the lookup throws, the exception
						// is swallowed, last stays null and lasttime falls back to 0.
						last = (FamilyNewsBean) familyAdapter.getItem(familyAdapter.getCount()-1);
					} catch (Exception e) {
					}
					if(last != null){
						map.put("lasttime", last.getCreated_time());
					}else{
						map.put("lasttime", 0);
					}
					loadData.load(map);
				}
			}, 150);
		}

	};
	
	/**
	 * Uploads a comment queued by jiaComment and reconciles its placeholder with the server
	 * result.
	 */
	protected class pushComment extends AsyncHandle{

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// The casts rely on jiaComment having stored boxed Integers and non-null Strings under
			// these keys.
			int fid = (Integer) paramMap.get("fid");
			String info = paramMap.get("info").toString();
			String aud = paramMap.get("aud").toString();
			int aud_len = (Integer) paramMap.get("aud_len");
			int reply_to = (Integer) paramMap.get("reply_to");
			return nnSyncApi.FNComment(fid, info, aud, aud_len, reply_to);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");
			if (retCode == ErrorCode.OK) {
				int fid = (Integer) paramMap.get("fid");
				int jiaid = (Integer) paramMap.get("id");
				// The returned comment is saved to the database and read back by its server id
				// cid, so the list shows the stored version rather than the raw JSON.
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = paramJSONObject.getJSONObject("data");
				int cid = jsonObject.getInt("id");
				jsonArray.put(jsonObject);
				databaseapi.updateFNComment(userInfoManager.id, jsonArray, 12, true);
				FNCommentBean fncomment = databaseapi.loadOneFNComment(userInfoManager.id, fid, cid);
				if (!Common.empty(fncomment)) {
					// In the post with id fid, the placeholder whose id equals the temporary jiaid
					// is removed and the stored comment appended, e.g. placeholder 5 is replaced
					// by the comment with the server's cid.
					for (int i = 0; i < familyAdapter.getFDatasList().size(); i++) {
						if (fid == familyAdapter.getFDatasList().get(i).getId()) {
							List<FNCommentBean> commentBeans = familyAdapter.getFDatasList().get(i).getCommentBeans();
							if (!Common.empty(commentBeans)) {
								for (int j = 0; j < commentBeans.size(); j++) {
									if (jiaid == commentBeans.get(j).getId()) {
										familyAdapter.getFDatasList().get(i).getCommentBeans().remove(j);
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
				// A non-OK code shows the mapped message and drops the placeholder, so the comment
				// shown early disappears again.
				Common.tip(FamilyNewsDetailActivity.this, ErrorCode.GetErrorMsg(retCode));
				familyAdapter.removeComment(paramMap.get("jia"));
			}
		
			
		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			// The error path drops the placeholder too, the same as the non-OK branch.
			Common.tip(FamilyNewsDetailActivity.this, "评论失败");
			familyAdapter.removeComment(paramMap.get("jia"));
		}
	}
	
	/**
	 *  删除家庭动态
	 *
	 */
	protected class DeleteNews extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// The post id is sent as a string; handleData casts the same map value back to
			// Integer.
			String pid = paramMap.get("fid").toString();
			return nnSyncApi.deleteFamilyNews(pid);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");
			if (retCode == ErrorCode.OK) {
				int fid = (Integer) paramMap.get("fid");
				// The local row is deleted first; in the list the post is only flagged with
				// isdelete 1 rather than removed, so the list keeps its size.
				databaseapi.deleteFamilyNews(userInfoManager.id, fid);
				for (int i = 0; i < familyAdapter.getCount(); i++) {
					if (familyAdapter.getFDatasList().get(i).getId() == fid) {
						familyAdapter.getFDatasList().get(i).setIsdelete(1);
						// This checks whether any item remains besides the one deleted, once the
						// server has deleted it.
						if (familyAdapter.getCount()-1 > 0) {
							tv_family_news_no_data.setVisibility(View.GONE);
						} else {
							tv_family_news_no_data.setVisibility(View.VISIBLE);
						}
						familyAdapter.notifyDataSetChanged();
						break;
					}
				}
				Common.tip(FamilyNewsDetailActivity.this, "删除动态成功");
			} else {
				Common.tip(FamilyNewsDetailActivity.this, ErrorCode.GetErrorMsg(retCode));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(FamilyNewsDetailActivity.this, "删除动态失败");

		}

	}
	
	/**
	 * 删除评论
	 *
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
				// Any exception here, including a failed cast or a missing comment list, is routed
				// to errorFinally, so the user sees the generic failure tip.
				try {
					int retCode = paramJSONObject.getInt("code");
					if (retCode == ErrorCode.OK) {
						int fid = (Integer) paramMap.get("fid");
						int cid = (Integer) paramMap.get("cid");
						
						databaseapi.deleteFamilyNewsComment(userInfoManager.id, fid, cid);
						for (int i = 0; i < familyAdapter.getCount(); i++) {
							if (familyAdapter.getFDatasList().get(i).getId() == fid) {
								// Walks the post's comments for cid, flags the match deleted and
								// removes it; the redraw happens once the post is found even if no
								// comment matched.
								for (int j = 0; j < familyAdapter.getFDatasList().get(i).getCommentBeans().size(); j++) {
									if (cid == familyAdapter.getFDatasList().get(i).getCommentBeans().get(j).getId()) {
										familyAdapter.getFDatasList().get(i).getCommentBeans().get(j).setIsdelete(1);
										familyAdapter.getFDatasList().get(i).getCommentBeans().remove(j);
										break;
									}
								}
								familyAdapter.notifyDataSetChanged();
								break;
							}
						}
						Common.tip(FamilyNewsDetailActivity.this, "删除评论成功");
					} else {
						// A failure code shows the server's msg text here, not the ErrorCode
						// mapping used by the other tasks.
						Common.tip(FamilyNewsDetailActivity.this, paramJSONObject.getString("msg"));
					}
				} catch (Exception e) {
					errorFinally(paramMap);
				}
			}

			@Override
			protected void errorFinally(Map<String, Object> paramMap) {
				Common.tip(FamilyNewsDetailActivity.this, "删除评论失败");

			}

	}
	
	@Override
	public void onBackPressed() {
		// myfinish runs before the default back handling; audio is not paused on this path, unlike
		// the top-left button.
		myfinish();
		super.onBackPressed();
	}
}
