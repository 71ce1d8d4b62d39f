/*
 * Binds received greetings to list rows. Each row shows the sender's name, avatar, time, text and
 * optional audio, plus the viewer's nested reply when one exists. getView reads shared
 * PlayerManager state to choose play icons and download spinners. It wires taps that start
 * playback, open profiles, launch PushRegardsActivity to reply or re-edit, or ask to revoke a
 * reply. Revoking is only requested here: the confirm dialog posts to the host's Handler, and a
 * later redraw where the reply reports isdelete 1 animates the row and drops the reply.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.MyInfoEditActivity;
import com.lornerel.activity.PushRegardsActivity;
import com.lornerel.activity.RegardsActivity;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;
import com.lornerel.view.CircleImageView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegardsReceiveAdaper extends BaseAdapter {
	private Activity mActivity;
	/**
	 * Starts empty; callers fill it through getFDatasList and must call notifyDataSetChanged
	 * afterwards, since getCount and getView read it directly.
	 */
	private ArrayList<GreetingNewsBean> fdatas;
	private LayoutInflater inflater;
	/**
	 * Replaced by each initDialog call, so the cancel and confirm listeners dismiss whichever
	 * dialog was opened last.
	 */
	YesNoDialog2 tip;
	/**
	 * Supplied by the host activity; the only path by which a revoke confirmation leaves this
	 * adapter.
	 */
	private Handler handler;
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	public RegardsReceiveAdaper(Activity activity, Handler handler) {
		super();
		this.mActivity = activity;
		this.handler = handler;
		inflater = LayoutInflater.from(mActivity);
		fdatas = new ArrayList<GreetingNewsBean>();
	}

	@Override
	public int getCount() {
		return fdatas.size();
	}

	@Override
	public Object getItem(int position) {
		return fdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids shift when items are inserted or removed.
		return position;
	}
	/**
	 * Returns the live backing list rather than a copy, so edits by the caller change what the
	 * adapter shows.
	 */
	public ArrayList<GreetingNewsBean> getFDatasList() {
		return this.fdatas;
	}
	/**
	 * Passed to the audio player on each play tap instead of this; it stays null until setAdapter
	 * is called.
	 */
	BaseAdapter adapter;
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		ViewHolder holder = null;
		// Rows are recycled. A new row caches its child views in a ViewHolder kept as the tag, and
		// a reused row reads them back. That is why every branch below sets visibility both ways:
		// otherwise a recycled row would keep a previous item's state.
		if(view == null){
			view = inflater.inflate(R.layout.item_regardss, null);
			
			holder = new ViewHolder();
			holder.ll_itme_head =(LinearLayout) view.findViewById(R.id.ll_itme_head);
			holder.ll_itme_head_1 =(LinearLayout) view.findViewById(R.id.ll_itme_head_1);
			holder.riv_avatar_1 = (CircleImageView) view.findViewById(R.id.riv_avatar_1);
			holder.tv_user_name_1 = (TextView) view.findViewById(R.id.tv_user_name_1);
			holder.tv_time_1 = (TextView) view.findViewById(R.id.tv_time_1);
			holder.tv_info_1 = (TextView) view.findViewById(R.id.tv_info_1);
			holder.tv_is_play=(TextView) view.findViewById(R.id.tv_is_play);
			holder.pb_fn_loading_1 = (ProgressBar) view.findViewById(R.id.pb_fn_loading_1);;
			holder.tv_aud_len_1 = (TextView) view.findViewById(R.id.tv_aud_len_1);
			holder.btn_play_1 = (RelativeLayout) view.findViewById(R.id.btn_play_1);
			holder.iv_status_play_1 = (ImageView) view.findViewById(R.id.iv_status_play_1);
			holder.tv_reply_bottom = (TextView) view.findViewById(R.id.tv_reply_bottom);
			
			holder.ll_itme_head_2 =(LinearLayout) view.findViewById(R.id.ll_itme_head_2);
			holder.riv_avatar_2 = (CircleImageView) view.findViewById(R.id.riv_avatar_2);
			holder.tv_user_name_2 = (TextView) view.findViewById(R.id.tv_user_name_2);
			holder.tv_time_2 = (TextView) view.findViewById(R.id.tv_time_2);
			holder.tv_info_2 = (TextView) view.findViewById(R.id.tv_info_2);
			holder.pb_fn_loading_2 = (ProgressBar) view.findViewById(R.id.pb_fn_loading_2);;
			holder.tv_aud_len_2 = (TextView) view.findViewById(R.id.tv_aud_len_2);
			holder.btn_play_2= (RelativeLayout) view.findViewById(R.id.btn_play_2);
			holder.iv_status_play_2 = (ImageView) view.findViewById(R.id.iv_status_play_2);
			holder.tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
			holder.tv_afresh_edit = (TextView) view.findViewById(R.id.tv_afresh_edit);
			
			view.setTag(holder);
		}else{
			holder=(ViewHolder) view.getTag();
		}
		// The listeners below capture this item and position, so they are rebound on every call
		// rather than only when the row is created.
		final GreetingNewsBean  fdata=fdatas.get(position);
		
		// The inner name is preferred when non-empty; otherwise the nickname is shown.
		if(!Common.empty(fdata.getAuthor_innername())){
			holder.tv_user_name_1.setText(fdata.getAuthor_innername());
		}else{
			holder.tv_user_name_1.setText(fdata.getAuthor_nickname());
		}
		if(fdata.getAud_len() > 0){
			holder.btn_play_1.setVisibility(View.VISIBLE);
			holder.tv_aud_len_1.setText(Common.showAudLen(fdata.getAud_len()));
			// Only the row whose audio path matches the player's current path shows live state.
			// Status 1 restarts the frame animation (stop first so start runs it from the
			// beginning), status 2 shows the pause icon, and anything else shows the idle icon.
			if (PlayerManager.getAudioPlayer(mActivity).currPlayingPath.equals(fdata.getAud())) {
				if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1) {
					holder.iv_status_play_1.setBackgroundResource(R.drawable.family_status_play_anim);
					AnimationDrawable anim = (AnimationDrawable) holder.iv_status_play_1.getBackground();
					anim.stop();
					anim.start();
				} else if(PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2){
					holder.iv_status_play_1.setBackgroundResource(R.drawable.status_pause);
				}else{
					holder.iv_status_play_1.setBackgroundResource(R.drawable.play_3);
				}
			}else{
				holder.iv_status_play_1.setBackgroundResource(R.drawable.play_3);
			}
		}else{
			holder.btn_play_1.setVisibility(View.GONE);
		}
		MyApplication.finalbitmap.display(holder.riv_avatar_1, Common.getAvatarThumbs(fdata.getAuthor_avatar()));
		holder.tv_time_1.setText(Common.sgmdate3(fdata.getSent_time(), null, null));
		if(!Common.empty(fdata.getInfo())){
			holder.tv_info_1.setVisibility(View.VISIBLE);
			holder.tv_info_1.setText(fdata.getInfo());
		}else{
			holder.tv_info_1.setVisibility(View.GONE);
		}
		//更新进度条
		if(PlayerManager.getAudioPlayer(mActivity).DownloadingMap.containsKey(fdata.getAud())){
			holder.pb_fn_loading_1.setVisibility(View.VISIBLE);
		}else{
			holder.pb_fn_loading_1.setVisibility(View.GONE);
		}
		holder.btn_play_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Debounce shared through the global VAR.ExitTime, so it also throttles the
				// reply's play button. A tap at 1000 ms sets it; a tap at 1300 ms is ignored
				// because 300 is not above 500.
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					PlayerManager.getAudioPlayer(mActivity).aPlayer(adapter, fdata.getAud());
					VAR.ExitTime = System.currentTimeMillis();
					// Only the exact string "false" counts as unheard. The flag is set to "true"
					// locally before the server answers, and the redraw hides the tv_is_play
					// marker at once.
					if("false".equals(fdata.getIs_checked())){
						Map<String, Object> paramMap = new HashMap<String, Object>();
						paramMap.put("id", fdata.getId());
						new updataIsCheched().init(paramMap).execute();
						fdata.setIs_checked("true");
						notifyDataSetChanged();
					}
				}
			}
		});
		holder.riv_avatar_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					userOnc(fdata,position);
			}
		});
		//点击用户
		holder.tv_user_name_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userOnc(fdata,position);
			}
		});
		
		holder.ll_itme_head.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// The unheard marker needs both audio (length above zero) and an is_checked of "false"; a
		// text-only greeting never shows it.
		if (fdata.getAud_len() > 0 && "false".equals(fdata.getIs_checked())) {
			holder.tv_is_play.setVisibility(View.VISIBLE);
		}else{
			holder.tv_is_play.setVisibility(View.GONE);
		}
		// A present nested reply replaces the reply button with the reply block; the else branch
		// shows the button instead.
		if(!Common.empty(fdata.getGreetingNewsBean2())){//判断显示是否回复的情况
			holder.ll_itme_head_2.setVisibility(View.VISIBLE);
			holder.tv_reply_bottom.setVisibility(View.GONE);
			final GreetingNewsBean  fdata2=fdatas.get(position).getGreetingNewsBean2();
			if(!Common.empty(fdata2.getAuthor_innername())){
				holder.tv_user_name_2.setText(fdata2.getAuthor_innername());
			}else{
				holder.tv_user_name_2.setText(fdata2.getAuthor_nickname());
			}
			Date date = new Date();
			// The current time in seconds is compared against the reply's sent_time, which the
			// code treats as seconds too.
			Long curtime = date.getTime()/1000;
			// A negative difference means the reply is scheduled for later. For example, now 1000
			// and sent_time 1060 give -60, so cancel and re-edit are offered. At 1060 or after,
			// the difference is 0 or more and both buttons hide.
			Integer s = curtime.intValue()-fdata2.getSent_time(); 
			if(s<0){//发送时间未到时可撤销或重新编辑
				holder.tv_cancel.setVisibility(View.VISIBLE);
				holder.tv_afresh_edit.setVisibility(View.VISIBLE);
			}else{
				holder.tv_cancel.setVisibility(View.GONE);
				holder.tv_afresh_edit.setVisibility(View.GONE);
			}
			if(fdata2.getAud_len() > 0){
				holder.btn_play_2.setVisibility(View.VISIBLE);
				holder.tv_aud_len_2.setText(Common.showAudLen(fdata2.getAud_len()));
				if (PlayerManager.getAudioPlayer(mActivity).currPlayingPath.equals(fdata2.getAud())) {
					if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1) {
						// The reply uses its own animation and icon set, but the same status
						// 1/2/other mapping as the sender's audio.
						holder.iv_status_play_2.setBackgroundResource(R.anim.play_anim);
						AnimationDrawable anim = (AnimationDrawable) holder.iv_status_play_2.getBackground();
						anim.stop();
						anim.start();
					} else if(PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2){
						holder.iv_status_play_2.setBackgroundResource(R.drawable.status_pause2);
					}else{
						holder.iv_status_play_2.setBackgroundResource(R.drawable.play_3_w);
					}
				}else{
					holder.iv_status_play_2.setBackgroundResource(R.drawable.play_3_w);
				}
			}else{
				holder.btn_play_2.setVisibility(View.GONE);
			}
			MyApplication.finalbitmap.display(holder.riv_avatar_2, Common.getAvatarThumbs(fdata2.getAuthor_avatar()));
			holder.tv_time_2.setText(Common.sgmdate3(fdata2.getSent_time(), null, null));
			if(!Common.empty(fdata2.getInfo())){
				holder.tv_info_2.setVisibility(View.VISIBLE);
				holder.tv_info_2.setText(fdata2.getInfo());
			}else{
				holder.tv_info_2.setVisibility(View.GONE);
			}
			//更新进度条
			if(PlayerManager.getAudioPlayer(mActivity).DownloadingMap.containsKey(fdata2.getAud())){
				holder.pb_fn_loading_2.setVisibility(View.VISIBLE);
			}else{
				holder.pb_fn_loading_2.setVisibility(View.GONE);
			}
			holder.btn_play_2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same 500 ms shared debounce as the sender's play button, but no checked flag
					// is sent for the viewer's own reply.
					if (System.currentTimeMillis() - VAR.ExitTime > 500) {
						PlayerManager.getAudioPlayer(mActivity).aPlayer(adapter, fdata2.getAud());
						VAR.ExitTime = System.currentTimeMillis();
					}
				}
			});
			holder.riv_avatar_2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						userOnc(fdata2,position);
				}
			});
			//点击用户
			holder.tv_user_name_2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					userOnc(fdata2,position);
				}
			});
			holder.ll_itme_head_2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			//重新编辑
			holder.tv_afresh_edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle pBundle=new Bundle();
					// The reply bean goes to PushRegardsActivity in edit mode; the result returns
					// to the hosting activity under request code 5.
					pBundle.putSerializable("fdata", fdata2);
					pBundle.putInt("from", PushRegardsActivity.FROM_EDIT_REGARDS);
		            Intent data = new Intent(mActivity,PushRegardsActivity.class);  
		            data.putExtras(pBundle); 
					mActivity.startActivityForResult(data, 5);
				}
			});
			//删除回复
			holder.tv_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// curView, the grandparent of the cancel button, only marks that a cancel was
					// tapped; the row animated is the one bound to the revoked reply.
					curView = (View) v.getParent().getParent();
					 // Only opens the confirmation; nothing changes in the list until a redraw
					 // finds the reply marked deleted.
					 initDialog(fdata2.getId());
				}
			});
			// Runs when a redraw finds the reply flagged with isdelete 1 after some cancel tap has
			// set curView. It animates this row, and the reply is cleared only when the animation
			// ends.
			if(fdata2.getIsdelete() == 1 && curView!=null ){
				removeListItem(view,position);
			}
		}else{
			holder.ll_itme_head_2.setVisibility(View.GONE);
			holder.tv_reply_bottom.setVisibility(View.VISIBLE);
		
			holder.tv_reply_bottom.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the composer addressed to the sender, with reply_to set to this
					// greeting's id; the result returns under request code 6.
					Intent intent=new Intent(mActivity, PushRegardsActivity.class);
					intent.putExtra("avatar",fdata.getAuthor_avatar());
					intent.putExtra("uid", fdata.getAuthor());
					intent.putExtra("reply_to", fdata.getId());
					intent.putExtra("from",PushRegardsActivity.FROM_PUSH_REGARDS_CONFIRM_REPY);
					mActivity.startActivityForResult(intent,6);
					mActivity.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
					MobclickAgent.onEvent(mActivity, "reply_add_regard");
				}
			});
		}
		
		return view;
	}
	/**
	 * Compares the signed-in user's id with the author. Your own avatar or name opens your profile
	 * editor; anyone else's opens a member detail screen.
	 */
	private void userOnc(GreetingNewsBean fdata,int position) {
		if(userInfoManager.id == fdata.getAuthor()){
			Intent intent = new Intent(mActivity,
					MyInfoEditActivity.class);
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(
					R.anim.push_left_in,
					R.anim.push_left_out);
		}else{
			// Only id, nickname and avatar are copied into the member bean, so the detail screen
			// receives nothing else from this greeting.
			MyFamilyMemberBean fd=new MyFamilyMemberBean();
			fd.setId(fdata.getAuthor());
			fd.setNickname(fdata.getAuthor_nickname());
			fd.setAvatar(fdata.getAuthor_avatar());
			Intent intent = new Intent(mActivity,
					FamilyMemberDetailActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("data", fd);
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(
					R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}
	class ViewHolder{
		LinearLayout ll_itme_head,ll_itme_head_1,ll_itme_head_2;
		CircleImageView riv_avatar_1,riv_avatar_2;
		TextView tv_user_name_1,tv_time_1,tv_info_1,tv_is_play,tv_reply_bottom;
		ProgressBar pb_fn_loading_1,pb_fn_loading_2;
		TextView tv_aud_len_1,tv_aud_len_2,tv_user_name_2,tv_time_2,tv_info_2;
		RelativeLayout btn_play_1,btn_play_2;
		ImageView iv_status_play_1,iv_status_play_2;
		TextView tv_cancel,tv_afresh_edit;
	}
	//取消
		private void initDialog(final int id) {
		       tip = new YesNoDialog2(mActivity,
		                "确认要撤销吗?");
		       tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
		           @Override
		           public void onCancel() {
		               tip.dismiss();
		           }
		       });
		 
		       tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
		           @Override
		           public void onClick() {
		        	   Message msg=new Message();
		        	   msg.what=RegardsActivity.DELETE_SEND_REGARDS;
		        	   msg.arg1=id;
		        	   handler.sendMessage(msg);
		               tip.dismiss();
		           }
		       });
		       // 显示
		       tip.show();
		}
	/**
	 * Reports one greeting as heard. The id comes from the map built on the play tap, and the
	 * server call runs in runTask.
	 */
	protected class updataIsCheched extends AsyncHandle {
		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// The cast expects the value stored under "id" to be an Integer, which is what the
			// boxed int from getId gives.
			return nnSyncApi.checkRegard((Integer) paramMap.get("id"));
		}
		@Override
		protected void handleData(JSONObject json,
				Map<String, Object> paramMap) throws JSONException {
			int retCode = json.getInt("code");
			// A non-OK code shows the server's message. The local is_checked value, already set to
			// "true" on tap, is left as it is.
			if (retCode != ErrorCode.OK.intValue()) {
				Common.tip(mActivity,
						json.getString("msg"));
				return;
			}
		}
		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
		}
	}
	/**
	 * Set by a cancel tap and never cleared here, so after the first tap, any row whose reply
	 * reports isdelete 1 is animated away.
	 */
	View curView;//当前选中的view，item删除
	/**
	 * The item is looked up before the animation starts, so its reply is cleared even if rows are
	 * redrawn in the meantime.
	 */
	protected void removeListItem(final View rowView, final int positon) {
	        final GreetingNewsBean item = fdatas.get(positon);
	        Animation animation = AnimationUtils.loadAnimation(rowView.getContext(),
	                R.anim.item_anim);
	        animation.setAnimationListener(new Animation.AnimationListener() {
	 
	            @Override
	            public void onAnimationStart(Animation animation) {
	 
	            }
	 
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	 
	            }
	 
	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	// Dropping the reply and redrawing makes this row fall into the no-reply
	            	// branch, which shows the reply button again.
	            	item.setGreetingNewsBean2(null);
	                notifyDataSetChanged();
	                animation.cancel();
	            }

	        });
	        rowView.startAnimation(animation); 
	    }
}
