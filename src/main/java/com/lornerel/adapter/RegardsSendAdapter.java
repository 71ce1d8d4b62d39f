/*
 * Backs a list of sent greetings: getView binds each GreetingNewsBean in fdatas to a recycled row,
 * showing receiver name, audio length, send time, optional text and a playback icon read from the
 * shared PlayerManager audio player. Rows whose send time is still ahead get cancel and re-edit
 * actions. Cancel opens a confirm dialog that posts a message to the activity's handler instead of
 * touching the list itself. A later getView call animates the flagged row out and drops its bean.
 * setAdapter supplies the adapter that play taps hand to the player.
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
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.R;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.MyInfoEditActivity;
import com.lornerel.activity.PushRegardsActivity;
import com.lornerel.activity.RegardsSendActivity;
import com.lornerel.bean.GreetingNewsBean;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.Common;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;

import java.util.ArrayList;
import java.util.Date;

public class RegardsSendAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * Owned here and handed out by getFDatasList; callers change it directly, so they must call
	 * notifyDataSetChanged afterwards for rows to match.
	 */
	private ArrayList<GreetingNewsBean> fdatas ;
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	/**
	 * Passed to the audio player on each play tap; null until setAdapter is called.
	 */
	BaseAdapter adapter;
	/**
	 * Holds the animation of the most recently bound playing row; opdl starts whichever drawable
	 * is stored here when it fires.
	 */
	AnimationDrawable ad;
	private Handler handler;
	
	public RegardsSendAdapter(Activity activity,Handler mHandler) {
		this.mActivity = activity;
		this.handler = mHandler;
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
		return position;
	}
	public ArrayList<GreetingNewsBean> getFDatasList() {
		return fdatas;
	}
	
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
	}
	
	
	/**
	 * Starts the play animation on the next pre-draw pass rather than during binding, removes
	 * itself so it runs once, and returns true so the frame still draws.
	 */
	ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			ad.start();
			mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
			return true;
		}
	};


	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and gets its child views cached in a ViewHolder; a recycled
		// row reads that holder back from its tag.
		if (v == null) {
			v = inflater.inflate(R.layout.regards_send_itme, null);
			holder = new ViewHolder();
		    holder.ll_itme_head    = (LinearLayout)v.findViewById(R.id.ll_itme_head);
			holder.tv_greeting_send_user_name    = (TextView)v.findViewById(R.id.tv_greeting_send_user_name);
			holder.tv_greeting_send_time    = (TextView)v.findViewById(R.id.tv_greeting_send_time);
			holder.tv_greeting_send_info    = (TextView)v.findViewById(R.id.tv_greeting_send_info);
			holder.tv_aud_len    = (TextView)v.findViewById(R.id.tv_aud_len);
			holder.btn_play    = (RelativeLayout)v.findViewById(R.id.btn_play);
			holder.iv_status_play    = (ImageView)v.findViewById(R.id.iv_status_play);
			holder.pb_fn_loading    = (ProgressBar)v.findViewById(R.id.pb_fn_loading);
			holder.tv_cancel   = (TextView)v.findViewById(R.id.tv_cancel);
			holder.tv_afresh_edit   = (TextView)v.findViewById(R.id.tv_afresh_edit);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		
		final GreetingNewsBean fdata = fdatas.get(position);	
		
		
		
		holder.tv_greeting_send_user_name.setText(fdata.getReceiver_nickname());
		holder.tv_aud_len.setText(Common.showAudLen(fdata.getAud_len()));
				
		// Current time in epoch seconds, the unit getSent_time is compared in; e.g. curtime 1000
		// and sent_time 1060 give time -60.
		int curtime = (int) (new Date().getTime()/1000);
		int time = curtime-fdata.getSent_time();
		
		// A negative difference means the send time has not arrived yet, so the greeting can still
		// be cancelled or re-edited; zero or a past time hides both actions.
		if (time < 0) {
			holder.tv_cancel.setVisibility(View.VISIBLE);
			holder.tv_afresh_edit.setVisibility(View.VISIBLE);
        } else {
        	holder.tv_cancel.setVisibility(View.GONE);
        	holder.tv_afresh_edit.setVisibility(View.GONE);
		}
		
		
		// Only rows with audio get a play button; the icon follows the shared player only when its
		// current path equals this row's audio, otherwise it resets to play_3.
		if (fdata.getAud_len() > 0) {
			holder.btn_play.setVisibility(View.VISIBLE);
			if (PlayerManager.getAudioPlayer(mActivity).currPlayingPath.equals(fdata.getAud())) {
				// isPlayStatus 1 shows the animated drawable, 2 the pause icon, anything else
				// play_3; each branch sets the background so a recycled row never keeps an old
				// icon.
				if(PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1){
					holder.iv_status_play.setBackgroundResource(R.drawable.family_status_play_anim);
					ad = (AnimationDrawable) holder.iv_status_play.getBackground();
					holder.iv_status_play.getViewTreeObserver().addOnPreDrawListener(opdl);
				}else if(PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2){
					holder.iv_status_play.setBackgroundResource(R.drawable.status_pause);
				}else {
					holder.iv_status_play.setBackgroundResource(R.drawable.play_3);
				}
			} else {
				holder.iv_status_play.setBackgroundResource(R.drawable.play_3);
			}
		} else {
			holder.btn_play.setVisibility(View.GONE);
		}
		
		
		// sgmdate3 receives the header layout and time view along with the timestamp, not just the
		// value to format.
		holder.tv_greeting_send_time.setText(Common.sgmdate3(fdata.getSent_time(),holder.ll_itme_head,holder.tv_greeting_send_time));
		
		if(!Common.empty(fdata.getInfo())){
			holder.tv_greeting_send_info.setVisibility(View.VISIBLE);
			holder.tv_greeting_send_info.setText(fdata.getInfo());
		}else{
			holder.tv_greeting_send_info.setVisibility(View.GONE);
		}
		
		
		/**
		 * 设置缓冲进度
		 */
		if(PlayerManager.getAudioPlayer(mActivity).DownloadingMap.containsKey(fdata.getAud())){
			// The spinner is shown while the player's DownloadingMap holds this row's audio path.
			holder.pb_fn_loading.setVisibility(View.VISIBLE);
		}else{
			holder.pb_fn_loading.setVisibility(View.GONE);
		}
		
		
		holder.btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps within 500 ms of the last accepted one, timed with the global
				// VAR.ExitTime; e.g. a second tap 300 ms later does nothing.
				if ((System.currentTimeMillis() - VAR.ExitTime) > 500) {
					PlayerManager.getAudioPlayer(mActivity).aPlayer(adapter, fdata.getAud());
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		
		holder.tv_greeting_send_user_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The receiver's own profile editor opens when the receiver is the signed-in user;
				// otherwise a member detail screen gets a bean built from only the receiver id and
				// nickname.
				if (userInfoManager.id == fdata.getReceiver()) {
					Intent intent = new Intent(mActivity, MyInfoEditActivity.class);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					
				} else {
					MyFamilyMemberBean fd = new MyFamilyMemberBean();
					fd.setId(fdata.getReceiver());
					fd.setNickname(fdata.getReceiver_nickname());
					Intent intent = new Intent(mActivity,FamilyMemberDetailActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("data", fd);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}			
			}
		});
		
		
		holder.ll_itme_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		holder.tv_afresh_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Bundle pBundle = new Bundle();
				 pBundle.putSerializable("fdata", fdata);
				 pBundle.putInt("from", PushRegardsActivity.FROM_EDIT_REGARDS);
	             Intent data = new Intent(mActivity, PushRegardsActivity.class);
	             data.putExtras(pBundle);
	             // The activity gets the result under EDIT_SEND_REGARDS; the bean and the
	             // FROM_EDIT_REGARDS mode travel in the bundle.
	             mActivity.startActivityForResult(data,RegardsSendActivity.EDIT_SEND_REGARDS);
			}
		});
		
		holder.tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the cancel view sits two levels below the row view; it only marks that
				// a cancel was tapped.
				curView = (View) v.getParent().getParent();
				// The greeting id and row position go to the dialog, which forwards them in its
				// message.
				initDialog(fdata.getId(),position);
			}
		});
		
		// Removal runs during a later bind, once the bean is flagged isdelete == 1, and it
		// animates the row bound to that bean.
		if (fdata.getIsdelete() == 1 && curView != null) {
			removeListItem(v, position);
		}
		
		return v;
	}

	
	YesNoDialog2 tip;
	View curView;
	/**
	 * Builds a fresh dialog on each tap; confirming sends what=DELETE_SEND_REGARDS, arg1=greeting
	 * id, arg2=position to the handler, and either button dismisses it.
	 */
	private void initDialog(final int id,final int position) {
		tip = new YesNoDialog2(mActivity, "确认要撤销吗?");
		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});

		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				Message msg = new Message();
				msg.what = RegardsSendActivity.DELETE_SEND_REGARDS;
				msg.arg1 = id;
				msg.arg2 = position;
				handler.sendMessage(msg);
				tip.dismiss();
			}
		});
		tip.show();
	}
	
	
	/**
	 * Captures the bean before animating so the removal drops that object even if positions change
	 * during the animation; once item_anim ends the bean leaves fdatas and the list refreshes.
	 */
	protected void removeListItem(View rowView, final int positon) {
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
				fdatas.remove(item);
				notifyDataSetChanged();
				animation.cancel();
			}
		});
		rowView.startAnimation(animation);
	}

	
	
	/**
	 * Caches a row's child views so rebinding skips repeated findViewById lookups.
	 */
	class ViewHolder {
		TextView  tv_greeting_send_user_name;
		TextView  tv_greeting_send_time;
		TextView  tv_greeting_send_info;
		RelativeLayout btn_play;
		ImageView iv_status_play;
		ProgressBar pb_fn_loading;
		LinearLayout ll_itme_head;
		TextView  tv_aud_len;
		TextView  tv_cancel;
		TextView  tv_afresh_edit;
	}
	
}
