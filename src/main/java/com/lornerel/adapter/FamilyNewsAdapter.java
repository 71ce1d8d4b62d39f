/*
 * Binds a list of family news posts to list rows. Each row shows the author, the time, the text,
 * an optional voice clip, either one picture or a grid of up to nine, and the post's comments in a
 * nested list. getView fills a recycled row through a ViewHolder, reads playback and download
 * state from the shared audio player, and sets click handlers that open other screens or start
 * playback. Deleting takes two steps: the confirm dialog only sends DELETE_NEWS to the handler
 * given at construction, and a later bind of a post whose isdelete flag is 1 animates its row out
 * and drops it from the list. Most taps go through the global VAR.ExitTime debounce.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.FamilyNewsActivity;
import com.lornerel.activity.MorePicShow;
import com.lornerel.activity.MyInfoEditActivity;
import com.lornerel.activity.OriginalImage;
import com.lornerel.activity.PushCommentActivity;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnCancelListener;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnClicklListener;
import com.lornerel.util.Common;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;
import com.lornerel.view.CircleImageView;
import com.lornerel.view.MyListView;

import java.util.ArrayList;

public class FamilyNewsAdapter extends BaseAdapter {

	/**
	 * The activity used to inflate rows, start every other screen and host the delete dialog;
	 * comment screens are started for a result, so those results come back to this activity.
	 */
	private Activity mActivity;
	private LayoutInflater inflater;
	/**
	 * Backing list, created empty in the constructor and handed out by reference through
	 * getFDatasList; the positions passed to getView, the dialog and removeListItem are indexes
	 * into it.
	 */
	private ArrayList<FamilyNewsBean> fdatas;
	/**
	 * Outer adapter supplied by setAdapter; it is passed to each row's comment adapter at bind
	 * time and to the audio player at tap time, and it is null until setAdapter is called.
	 */
	private BaseAdapter adapter;
	/**
	 * Receives DELETE_NEWS from the confirm dialog and is also given to every row's comment
	 * adapter.
	 */
	private Handler handler;
	/**
	 * Logged-in user record; its id is compared with each post's author, and a family_perm of 1
	 * lets the user delete posts written by others.
	 */
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	
	public FamilyNewsAdapter(Activity activity, Handler h) {
		mActivity = activity;
		handler = h;
		inflater = LayoutInflater.from(mActivity);
		fdatas = new ArrayList<FamilyNewsBean>();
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
		// The position doubles as the id, so ids shift whenever an item before it is removed.
		return position;
	}
	
	public ArrayList<FamilyNewsBean> getFDatasList(){
		// Returns the live list, not a copy, so a caller's additions or removals appear only after
		// notifyDataSetChanged runs on this adapter.
		return this.fdatas;
	}

	/** 未发出的本地临时评论从各条动态的评论中撤下 */
	public void removeComment(Object comment) {
		// Removes the same object from every post; remove on a list that lacks it changes nothing,
		// and posts whose comment list Common.empty reports as empty are skipped.
		for (FamilyNewsBean fdata : fdatas) {
			if (!Common.empty(fdata.getCommentBeans())) {
				fdata.getCommentBeans().remove(comment);
			}
		}
		notifyDataSetChanged();
	}

	public void setAdapter(BaseAdapter adapter) {
		// Comment adapters of rows bound before this call keep the old reference until those rows
		// are bound again, while the play button reads the field when it is tapped.
		this.adapter = adapter;
		
	}

	/**
	 * Caches the views of one row so a recycled row is filled without repeated findViewById calls;
	 * it is stored as the row view's tag.
	 */
	class ViewHolder {
		LinearLayout ll_itme_head;
		CircleImageView riv_avatar;
		TextView tv_user_name;
		TextView tv_time;
		TextView tv_aud_len;
		RelativeLayout btn_play;
		ImageView iv_status_play;
		TextView tv_family_news_info;
		TextView tv_delete;
		TextView tv_comment;
		MyListView list_fn_comment_content;
		ImageView crv_family_pic;
		ProgressBar pb_fn_loading;
		
		/**
		 * The grid is three rows of three cells, and whole rows are shown or hidden depending on
		 * the picture count.
		 */
		LinearLayout ll_family_pic;
		LinearLayout ll_family_pic1_3;
		LinearLayout ll_family_pic4_6;
		LinearLayout ll_family_pic7_9;

		ImageView crv_family_pic1;
		ImageView crv_family_pic2;
		ImageView crv_family_pic3;
		ImageView crv_family_pic4;
		
		ImageView crv_family_pic5;
		ImageView crv_family_pic6;
		ImageView crv_family_pic7;
		ImageView crv_family_pic8;
		ImageView crv_family_pic9;
		
		TextView tv_comment_bottom;
	}
	
	/**
	 * Shared by every row; once a delete tap sets it, nothing here clears it, so every later bind
	 * of a flagged post starts the removal animation.
	 */
	View curView;
	/**
	 * Holds the latest confirm dialog so its listeners can dismiss it; each delete tap replaces it
	 * with a new dialog.
	 */
	YesNoDialog2 tip;
	
	/**
	 * Creates or reuses a row, then binds each part of it from the post at position. Because rows
	 * are recycled, each branch sets visibility both ways so nothing carries over from the post
	 * the row showed before. Listeners are set again on every call and capture this position and
	 * post.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.family_news_item, null);
			holder = new ViewHolder();
			
			holder.ll_itme_head = (LinearLayout) convertView.findViewById(R.id.ll_itme_head);
			holder.riv_avatar = (CircleImageView) convertView.findViewById(R.id.riv_avatar);
			holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_aud_len = (TextView) convertView.findViewById(R.id.tv_aud_len);
			holder.btn_play = (RelativeLayout) convertView.findViewById(R.id.btn_play);
			holder.iv_status_play = (ImageView) convertView.findViewById(R.id.iv_status_play);
			holder.tv_family_news_info = (TextView) convertView.findViewById(R.id.tv_family_news_info);
			holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.crv_family_pic = (ImageView) convertView.findViewById(R.id.crv_family_pic);
			
			// Keeps the single picture between 40% and 60% of the screen width on each side; on a
			// screen 1080 px wide that is 432 to 648 px.
			int max = (int) (BaseActivity.mScreenWidth*0.6);
			holder.crv_family_pic.setMaxWidth(max);
			holder.crv_family_pic.setMaxHeight(max);
			
			int min = (int) (BaseActivity.mScreenWidth*0.4);
			holder.crv_family_pic.setMinimumHeight(min);
			holder.crv_family_pic.setMinimumWidth(min);
			
			holder.list_fn_comment_content = (MyListView) convertView.findViewById(R.id.list_fn_comment_content);
			holder.tv_comment_bottom = (TextView) convertView.findViewById(R.id.tv_comment_bottom);
			holder.pb_fn_loading = (ProgressBar) convertView.findViewById(R.id.pb_fn_loading);
			
			//------9图----
			holder.ll_family_pic = (LinearLayout) convertView.findViewById(R.id.ll_family_pic);
			holder.ll_family_pic1_3 = (LinearLayout) convertView.findViewById(R.id.ll_family_pic1_3);
			holder.ll_family_pic4_6 = (LinearLayout) convertView.findViewById(R.id.ll_family_pic4_6);
			holder.ll_family_pic7_9 = (LinearLayout) convertView.findViewById(R.id.ll_family_pic7_9);
			
			holder.crv_family_pic1 = (ImageView) convertView.findViewById(R.id.crv_family_pic1);
			holder.crv_family_pic2 = (ImageView) convertView.findViewById(R.id.crv_family_pic2);
			holder.crv_family_pic3 = (ImageView) convertView.findViewById(R.id.crv_family_pic3);
			holder.crv_family_pic4 = (ImageView) convertView.findViewById(R.id.crv_family_pic4);
			holder.crv_family_pic5 = (ImageView) convertView.findViewById(R.id.crv_family_pic5);
			holder.crv_family_pic6 = (ImageView) convertView.findViewById(R.id.crv_family_pic6);
			holder.crv_family_pic7 = (ImageView) convertView.findViewById(R.id.crv_family_pic7);
			holder.crv_family_pic8 = (ImageView) convertView.findViewById(R.id.crv_family_pic8);
			holder.crv_family_pic9 = (ImageView) convertView.findViewById(R.id.crv_family_pic9);
			
			
			// Grid cell side is the screen width minus 64dp, split in three: with a width of 1080
			// and a density of 3, 64dp is 192 px, so each cell is (1080 - 192) / 3 = 296 px.
			int pich = (BaseActivity.mScreenWidth-Common.dip2px(mActivity, 64))/3;
			LayoutParams params = holder.crv_family_pic1.getLayoutParams();
			params.height= pich;
	        params.width = pich;
	        holder.crv_family_pic1.setLayoutParams(params);
	        
			// Cells 4 and 7 share pic1's LayoutParams object and the other cells share pic2's;
			// both hold the same size, so the sharing gives every cell an equal square.
			LayoutParams params2 = holder.crv_family_pic2.getLayoutParams();
			params2.height= pich;
	        params2.width = pich;
	        holder.crv_family_pic2.setLayoutParams(params2);
	        holder.crv_family_pic3.setLayoutParams(params2);

	        holder.crv_family_pic4.setLayoutParams(params);
	        holder.crv_family_pic5.setLayoutParams(params2);
	        holder.crv_family_pic6.setLayoutParams(params2);

	        holder.crv_family_pic7.setLayoutParams(params);
	        holder.crv_family_pic8.setLayoutParams(params2);
	        holder.crv_family_pic9.setLayoutParams(params2);
	        
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final FamilyNewsBean fdata = fdatas.get(position);
		
		// A new comment adapter is made on every bind, so the nested list always shows this post's
		// comments even in a recycled row.
		FamilyNewsCommentAdapter FNCommentAdapter = new FamilyNewsCommentAdapter(mActivity, handler, fdata);
		holder.list_fn_comment_content.setAdapter(FNCommentAdapter);
		FNCommentAdapter.setAdapter(adapter);
		
		// Any exception while reading the comments, such as a null comment list on size(), is
		// handled as zero comments, with the list and the bottom comment button hidden.
		try {
			if(fdata.getCommentBeans().size() > 0){
				holder.tv_comment.setText("评论 "+fdata.getCommentBeans().size());
				holder.list_fn_comment_content.setVisibility(View.VISIBLE);
				holder.tv_comment_bottom.setVisibility(View.VISIBLE);
			}else{
				holder.tv_comment.setText("评论 0");
				holder.list_fn_comment_content.setVisibility(View.GONE);
				holder.tv_comment_bottom.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			holder.tv_comment.setText("评论 0");
			holder.list_fn_comment_content.setVisibility(View.GONE);
			holder.tv_comment_bottom.setVisibility(View.GONE);
		}
		
		// Delete is hidden unless the user wrote the post or has family_perm 1; INVISIBLE keeps
		// its space, so the row layout does not shift.
		if(userInfoManager.id != fdata.getAuthor() && userInfoManager.family_perm != 1) {
			holder.tv_delete.setVisibility(View.INVISIBLE);
		}else {
			holder.tv_delete.setVisibility(View.VISIBLE);
		}
		
		holder.tv_user_name.setText(fdata.getAuthor_nickname());
		holder.tv_aud_len.setText(Common.showAudLen(fdata.getAud_len()));
		
		if(!Common.empty(fdata.getAud())) {
			holder.btn_play.setVisibility(View.VISIBLE);
			// The icon follows the shared player only while it holds this post's clip: status 1
			// shows the running animation, 2 the pause icon, and any other value the idle play
			// icon.
			if(PlayerManager.getAudioPlayer(mActivity).currPlayingPath.equals(fdata.getAud())) {
				if(PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1) {
					holder.iv_status_play.setBackgroundResource(R.drawable.family_status_play_anim);
					AnimationDrawable anim = (AnimationDrawable) holder.iv_status_play.getBackground();
					// Stopping first makes start run the frame animation again from its first
					// frame, even when a recycled row's drawable was already running.
					anim.stop();
					anim.start();
				}else if(PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2){ 
					holder.iv_status_play.setBackgroundResource(R.drawable.status_pause);
				}else{
					holder.iv_status_play.setBackgroundResource(R.drawable.play_3);
				}
			}else{
				holder.iv_status_play.setBackgroundResource(R.drawable.play_3);
			}
			
		}else {
			holder.btn_play.setVisibility(View.GONE);
		}
		
		// The spinner follows the player's map of clips being downloaded, keyed by clip path; the
		// check also runs for posts that have no clip.
		if(PlayerManager.getAudioPlayer(mActivity).DownloadingMap.containsKey(fdata.getAud())){
			holder.pb_fn_loading.setVisibility(View.VISIBLE);
		}else{
			holder.pb_fn_loading.setVisibility(View.GONE);
		}
		
		holder.tv_time.setText(Common.sgmdate(fdata.getCreated_time()));
		MyApplication.finalbitmap.display(holder.riv_avatar, Common.getAvatarThumbs(fdata.getAuthor_avatar()));
		if(!Common.empty(fdata.getInfo())){
			holder.tv_family_news_info.setVisibility(View.VISIBLE);
			holder.tv_family_news_info.setText(fdata.getInfo());
		}else{
			holder.tv_family_news_info.setVisibility(View.GONE);
		}
		
		//------- On Click-----
		holder.crv_family_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap counts only if more than 500 ms have passed since the last accepted tap on
				// any control using VAR.ExitTime: after a tap at t=1000, a tap at 1400 is ignored
				// and one at 1501 goes through.
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					Intent i = new Intent(mActivity, OriginalImage.class);
					i.putExtra("display", Common.getPublicImagesSmallUrl(fdata.getPic()));
					i.putExtra("OriginalImageUrl", Common.getPublicImagesBigUrl(fdata.getPic()));
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.btn_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					// Passes the outer adapter to the player along with the clip path; the
					// playback state read above comes from this same player.
					PlayerManager.getAudioPlayer(mActivity).aPlayer(adapter, fdata.getAud());
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		// Avatar and name taps are not debounced; on the user's own posts they open the profile
		// editor, and on others a member detail screen.
		holder.riv_avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfoManager.id == fdata.getAuthor()){
					Intent intent = new Intent(mActivity, MyInfoEditActivity.class);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}else{
					// The member bean carries only the id, family, nickname and avatar taken from
					// the post.
					MyFamilyMemberBean fd = new MyFamilyMemberBean();
					fd.setId(fdata.getAuthor());
					fd.setFamily(fdata.getFamily());
					fd.setNickname(fdata.getAuthor_nickname());
					fd.setAvatar(fdata.getAuthor_avatar());
					
					Intent intent = new Intent(mActivity, FamilyMemberDetailActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("data", fd);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		holder.tv_user_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfoManager.id == fdata.getAuthor()){
					Intent intent = new Intent(mActivity, MyInfoEditActivity.class);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}else{
					MyFamilyMemberBean fd = new MyFamilyMemberBean();
					fd.setId(fdata.getAuthor());
					fd.setFamily(fdata.getFamily());
					fd.setNickname(fdata.getAuthor_nickname());
					fd.setAvatar(fdata.getAuthor_avatar());
					
					Intent intent = new Intent(mActivity, FamilyMemberDetailActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("data", fd);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		holder.tv_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The row root is taken as three parents above the delete button, so this depends
				// on the nesting in family_news_item. curView is one field for the whole adapter
				// and only marks that a delete was tapped.
				curView = (View) v.getParent().getParent().getParent();
				// The post id and position passed to the dialog are the ones captured when this
				// row was last bound.
				initDialog(fdata.getId(), position);
			}
		});
		
		// Having a listener, even an empty one, makes the header clickable, so taps on it are
		// handled there and do nothing.
		holder.ll_itme_head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		holder.tv_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					// Both comment controls open the composer for this post's id, and the result
					// returns to the activity under PUSH_COMMENT.
					Intent intent = new Intent(mActivity, PushCommentActivity.class);
					intent.putExtra("fid", fdata.getId());
	            	mActivity.startActivityForResult(intent, FamilyNewsActivity.PUSH_COMMENT);
					VAR.ExitTime = System.currentTimeMillis();
				}
				
			}
		});
		holder.tv_comment_bottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					Intent intent = new Intent(mActivity, PushCommentActivity.class);
					intent.putExtra("fid", fdata.getId());
	            	mActivity.startActivityForResult(intent, FamilyNewsActivity.PUSH_COMMENT);
					VAR.ExitTime = System.currentTimeMillis();
				}
				
			}
		});
		
		// A post flagged as deleted starts its exit animation here, and the rest of the row is
		// still bound below while the animation plays.
		if(fdata.getIsdelete() == 1 && curView != null){
			removeListItem(convertView,position);
		}
		
		// A count of 0 hides both picture areas, 1 uses the single large view, and any higher
		// count uses the grid.
		if(fdata.getPic_num() == 0){//9图
			holder.crv_family_pic.setVisibility(View.GONE);
			holder.ll_family_pic.setVisibility(View.GONE);
        }else if(fdata.getPic_num() == 1){
        	holder.crv_family_pic.setVisibility(View.VISIBLE);
 			holder.ll_family_pic.setVisibility(View.GONE);
 			
 			MyApplication.finalbitmap.display(holder.crv_family_pic, Common.getPublicImagesSmallUrl(fdata.getPic()));
        }else{
    		holder.crv_family_pic.setVisibility(View.GONE);
 			holder.ll_family_pic.setVisibility(View.VISIBLE);
 			
 			// Every row and cell of the grid is hidden first, because a recycled row may still
 			// show cells from a post with more pictures.
 			holder.ll_family_pic1_3.setVisibility(View.GONE);
			holder.ll_family_pic4_6.setVisibility(View.GONE);
			holder.ll_family_pic7_9.setVisibility(View.GONE);
			
			holder.crv_family_pic1.setVisibility(View.GONE);
			holder.crv_family_pic2.setVisibility(View.GONE);
			holder.crv_family_pic3.setVisibility(View.GONE);
			
			holder.crv_family_pic4.setVisibility(View.GONE);
			holder.crv_family_pic5.setVisibility(View.GONE);
			holder.crv_family_pic6.setVisibility(View.GONE);
			
			holder.crv_family_pic7.setVisibility(View.GONE);
			holder.crv_family_pic8.setVisibility(View.GONE);
			holder.crv_family_pic9.setVisibility(View.GONE);
			
			// Rows open by count: 2 pictures open the first row only, 5 the first two, 8 all
			// three, and a count above 9 opens none.
			if(fdata.getPic_num()<=3){
				holder.ll_family_pic1_3.setVisibility(View.VISIBLE);
			}else if(fdata.getPic_num()<=6){
				holder.ll_family_pic1_3.setVisibility(View.VISIBLE);
				holder.ll_family_pic4_6.setVisibility(View.VISIBLE);
			}else if(fdata.getPic_num()<=9){
				holder.ll_family_pic1_3.setVisibility(View.VISIBLE);
				holder.ll_family_pic4_6.setVisibility(View.VISIBLE);
				holder.ll_family_pic7_9.setVisibility(View.VISIBLE);
			}
			
			// Cuts the last four characters off the stored path to build the names of the other
			// pictures: for "a/b.jpg" the base is "a/b", so the third picture is "a/b_2.jpg".
			String picPath = fdata.getPic().substring(0, fdata.getPic().length()-4);;
			for(int i=0;i<fdata.getPic_num();i++){
				// The first picture uses the stored path unchanged, and picture n (n of 2 or more)
				// uses suffix _(n-1); a loop index past 8 falls to default and shows nothing.
				if(i == 0){
					holder.crv_family_pic1.setVisibility(View.VISIBLE);
					MyApplication.finalbitmap.display(holder.crv_family_pic1, Common.getPublicImagesSmallUrl(fdata.getPic()));
				}else{
					switch (i+1) {
					case 2:
						holder.crv_family_pic2.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic2, Common.getPublicImagesSmallUrl(picPath+"_1.jpg"));
						break;
					case 3:
						holder.crv_family_pic3.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic3, Common.getPublicImagesSmallUrl(picPath+"_2.jpg"));
						break;
					case 4:
						holder.crv_family_pic4.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic4, Common.getPublicImagesSmallUrl(picPath+"_3.jpg"));
						break;
					case 5:
						holder.crv_family_pic5.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic5, Common.getPublicImagesSmallUrl(picPath+"_4.jpg"));
						break;
					case 6:
						holder.crv_family_pic6.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic6, Common.getPublicImagesSmallUrl(picPath+"_5.jpg"));
						break;
					case 7:
						holder.crv_family_pic7.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic7, Common.getPublicImagesSmallUrl(picPath+"_6.jpg"));
						break;
					case 8:
						holder.crv_family_pic8.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic8, Common.getPublicImagesSmallUrl(picPath+"_7.jpg"));
						break;
					case 9:
						holder.crv_family_pic9.setVisibility(View.VISIBLE);
						MyApplication.finalbitmap.display(holder.crv_family_pic9, Common.getPublicImagesSmallUrl(picPath+"_8.jpg"));
						break;
					default:
						break;
					}
				}
			}
        }
			
		// Each grid cell opens the gallery at its own zero-based index, from 0 for the first cell
		// to 8 for the ninth, and passes the stored path and the picture count.
		holder.crv_family_pic1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 0;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 1;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 2;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 3;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 4;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 5;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 6;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 7;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		
		holder.crv_family_pic9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					int curpic = 8;
					Intent i = new Intent(mActivity, MorePicShow.class);
					i.putExtra("display", fdata.getPic());
					i.putExtra("picnum", fdata.getPic_num());
					i.putExtra("curpic", curpic);
					mActivity.startActivity(i);
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Shows a yes/no dialog; confirming only sends DELETE_NEWS with the post id in arg1 and its
	 * position in arg2, and the list is left unchanged here.
	 */
	private void initDialog(final int id, final int position){
		tip = new YesNoDialog2(mActivity, "确认要删除吗?");
		tip.setOnCancelListener(new onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		
		tip.setOnConfimClickListener(new onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				Message msg = new Message();
				msg.what = FamilyNewsActivity.DELETE_NEWS;
				msg.arg1 = id;
				msg.arg2 = position;
				handler.sendMessage(msg);
				
				tip.dismiss();
			}
		});
		
		tip.show();
	}
	
	/**
	 * Plays item_anim on the row and only then removes the item that was at that index when the
	 * animation began. notifyDataSetChanged follows so the list redraws without that row.
	 */
	protected void removeListItem(final View rowView, final int positon) {
		// Because the post is removed by object, a second animation for the same post, started by
		// a rebind while the first is still running, finds the post already gone and removes
		// nothing else.
		final FamilyNewsBean item = fdatas.get(positon);
		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(), R.anim.item_anim);

		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				fdatas.remove(item);
				notifyDataSetChanged();

				animation.cancel();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		// The animation runs on the row view passed in, which is the one currently bound to this
		// position.
		rowView.startAnimation(animation);
	}
	
}
