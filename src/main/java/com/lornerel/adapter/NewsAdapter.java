/*
 * Binds a list of NewsBean entries to list rows. Each row shows the author's avatar, name and
 * time, the entry's own comment as text or as a playable audio clip, and a preview of the post it
 * belongs to. Rows are recycled through a ViewHolder kept in the view's tag. Play icons follow the
 * shared player returned by PlayerManager.getAudioPlayer. A tap on the play control hands the clip
 * path to that player and redraws every row, and a tap on the header opens the post's detail
 * screen.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.FamilyNewsDetailActivity;
import com.lornerel.bean.NewsBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.util.Common;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;
import com.lornerel.view.CircleImageView;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

	/**
	 * Backing list, created empty in the constructor; getCount, getItem and getView all read it by
	 * position.
	 */
	private ArrayList<NewsBean> ndatas;
	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * Animation of the most recently bound matching row; getView sets it and opdl starts it later,
	 * so only one row's animation is held at a time.
	 */
	AnimationDrawable ad;
	/**
	 * Adapter handed to the audio player on each play tap; it stays null until setAdapter is
	 * called.
	 */
	BaseAdapter adapter;
	View curView;

	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();

	public NewsAdapter(Activity activity) {
		this.mActivity = activity;
		this.inflater = LayoutInflater.from(mActivity);
		this.ndatas = new ArrayList<NewsBean>();
	}

	@Override
	public int getCount() {
		return this.ndatas.size();
	}

	@Override
	public Object getItem(int position) {
		return this.ndatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the backing list itself, so callers fill or clear it in place and the rows change
	 * once the adapter is redrawn.
	 */
	public ArrayList<NewsBean> getNDatasList() {
		return ndatas;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		final ViewHolder holder;
		// With no view to recycle, the layout is inflated and its child views are looked up once
		// and cached in the holder; recycled views get their holder back from the tag.
		if (v == null) {
			v = inflater.inflate(R.layout.news_item, null);
			holder = new ViewHolder();
			holder.ll_item_head = (LinearLayout) v
					.findViewById(R.id.ll_item_head);
			holder.riv_avatar = (CircleImageView) v
					.findViewById(R.id.riv_avatar);
			holder.tv_user_name = (TextView) v.findViewById(R.id.tv_user_name);
			holder.tv_news_info = (TextView) v.findViewById(R.id.tv_news_info);
			holder.ll_news_aud = (LinearLayout) v
					.findViewById(R.id.ll_news_aud);
			holder.tv_aud_len = (TextView) v.findViewById(R.id.tv_aud_len);
			holder.btn_play = (RelativeLayout) v.findViewById(R.id.btn_play);
			holder.iv_status_play = (ImageView) v
					.findViewById(R.id.iv_status_play);
			holder.pb_aud_loading = (ProgressBar) v
					.findViewById(R.id.pb_aud_loading);
			holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
			holder.tv_news_parent_info = (TextView) v
					.findViewById(R.id.tv_news_parent_info);
			holder.iv_news_parent_pic = (ImageView) v
					.findViewById(R.id.iv_news_parent_pic);
			holder.iv_news_parent_aud = (ImageView) v
					.findViewById(R.id.iv_news_parent_aud);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final NewsBean Ndata = ndatas.get(position);

		MyApplication.finalbitmap.display(holder.riv_avatar,
				Common.getAvatarThumbs(Ndata.getAuthor_avatar()));
		holder.tv_user_name.setText(Ndata.getAuthor_nickname());
		// A non-empty text comment hides the audio block; otherwise the row is shown as an audio
		// comment with its length.
		if (!Common.empty(Ndata.getCmt_info())) {
			holder.tv_news_info.setText(Ndata.getCmt_info());
			holder.tv_news_info.setVisibility(View.VISIBLE);
			holder.ll_news_aud.setVisibility(View.GONE);
		} else {
			holder.tv_aud_len.setText(Common.showAudLen(Ndata.getCmt_aud_len()));
			holder.tv_news_info.setVisibility(View.GONE);
			holder.ll_news_aud.setVisibility(View.VISIBLE);
			// Only the row whose clip path equals the player's current path gets a non-default
			// icon: isPlayStatus 1 selects the animated background, 2 the pause image, and any
			// other value the idle image.
			if (PlayerManager.getAudioPlayer(mActivity).currPlayingPath
					.equals(Ndata.getCmt_aud())) {
				if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1) {
					holder.iv_status_play
							.setBackgroundResource(R.anim.family_status_play_comment_anim);
					// The animation is not started here but from opdl just before the next draw,
					// once the view is laid out.
					ad = (AnimationDrawable) holder.iv_status_play
							.getBackground();
					holder.iv_status_play.getViewTreeObserver()
							.addOnPreDrawListener(opdl);
				} else if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2) {
					holder.iv_status_play
							.setBackgroundResource(R.drawable.status_pause_comment);
				} else {
					holder.iv_status_play
							.setBackgroundResource(R.drawable.play_comment_3);
				}
			} else {
				holder.iv_status_play
						.setBackgroundResource(R.drawable.play_comment_3);
			}
		}
		// Checked for every row, text or audio: if the clip path is a key in the player's download
		// map, the spinner shows.
		if (PlayerManager.getAudioPlayer(mActivity).DownloadingMap
				.containsKey(Ndata.getCmt_aud())) {
			holder.pb_aud_loading.setVisibility(View.VISIBLE);
		} else {
			holder.pb_aud_loading.setVisibility(View.GONE);
		}
		holder.tv_time.setText(Common.sgmdate(Ndata.getCreated_time()));

		// The post preview takes one form in order: picture if present, else text, else the audio
		// icon. A post with both a picture and text shows only the picture.
		if (!Common.empty(Ndata.getPost_pic())) {
			holder.iv_news_parent_pic.setVisibility(View.VISIBLE);
			holder.tv_news_parent_info.setVisibility(View.GONE);
			holder.iv_news_parent_aud.setVisibility(View.GONE);
			MyApplication.finalbitmap.display(holder.iv_news_parent_pic,
					Common.getPublicImagesSmallUrl(Ndata.getPost_pic()));
		} else if (!Common.empty(Ndata.getPost_info())) {
			holder.tv_news_parent_info.setText(Ndata.getPost_info());
			holder.iv_news_parent_pic.setVisibility(View.GONE);
			holder.tv_news_parent_info.setVisibility(View.VISIBLE);
			holder.iv_news_parent_aud.setVisibility(View.GONE);
		} else {
			holder.iv_news_parent_pic.setVisibility(View.GONE);
			holder.tv_news_parent_info.setVisibility(View.GONE);
			holder.iv_news_parent_aud.setVisibility(View.VISIBLE);
		}

		holder.btn_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps less than 500 ms after the last accepted tap, tracked in the shared
				// VAR.ExitTime, are ignored; the time is updated only when a tap goes through.
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {

					PlayerManager.getAudioPlayer(mActivity).aPlayer(adapter,
							Ndata.getCmt_aud());
					// Redraws all rows so each play icon is recomputed from the player's new
					// state.
					NewsAdapter.this.notifyDataSetChanged();

					VAR.ExitTime = System.currentTimeMillis();
				}

			}
		});

		holder.ll_item_head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {

					Intent intent = new Intent(mActivity,
							FamilyNewsDetailActivity.class);
					intent.putExtra("pid", Ndata.getPost());
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					VAR.ExitTime = System.currentTimeMillis();
				}

			}
		});

		return v;
	}

	/**
	 * Caches one row's child views so recycled rows skip the lookups.
	 */
	class ViewHolder {
		LinearLayout ll_item_head;
		CircleImageView riv_avatar;
		TextView tv_user_name;
		TextView tv_news_info;
		LinearLayout ll_news_aud;
		TextView tv_aud_len;
		RelativeLayout btn_play;
		ImageView iv_status_play;
		ProgressBar pb_aud_loading;
		TextView tv_time;
		TextView tv_news_parent_info;
		ImageView iv_news_parent_pic;
		ImageView iv_news_parent_aud;

	}

	/**
	 * Starts the animation held in ad when drawing is about to happen, then removes this listener
	 * from the decor view's observer; returning true lets the draw proceed.
	 */
	ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw() {
			ad.start();
			mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
			return true;
		}
	};

}
