/*
 * Shows a list of NewssBean message entries. Each row has a sender avatar and name, content, time
 * and an unread badge, and rows are recycled through a ViewHolder kept in the view's tag. The
 * message type string drives both look and behaviour. "S" rows get a fixed icon and label, and "R"
 * rows also show a second avatar that opens the sender's member page. A header tap opens a screen
 * chosen by type and then clears all of the app's notifications.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.DateTipActivity;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.RegardsActivity;
import com.lornerel.activity.SystemNewsActivity;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.bean.NewssBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;
import com.lornerel.view.CircleImageView;

import java.util.ArrayList;

//"新消息"适配器
public class NewssAdaper extends BaseAdapter {

	/**
	 * Backing list, created empty; getNDatasList returns it as-is, so callers change it in place.
	 */
	private ArrayList<NewssBean> ndatas;
	private LayoutInflater inflater;
	private Activity mActivity;
	BaseAdapter adapter;

	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();

	public NewssAdaper(Activity activity) {
		this.mActivity = activity;
		this.inflater = LayoutInflater.from(mActivity);
		this.ndatas = new ArrayList<NewssBean>();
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

	public ArrayList<NewssBean> getNDatasList() {
		return ndatas;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		final ViewHolder holder;
		// With no view to recycle, the layout is inflated and its child views are cached in the
		// holder once; recycled views read the holder back from the tag.
		if (v == null) {
			v = inflater.inflate(R.layout.item_newss, null);
			holder = new ViewHolder();
			holder.ll_item_head = (LinearLayout) v
					.findViewById(R.id.ll_item_head);
			holder.riv_avatar = (CircleImageView) v
					.findViewById(R.id.riv_avatar);
			holder.riv_avatar_p = (CircleImageView) v
					.findViewById(R.id.riv_avatar_p);
			holder.tv_name = (TextView) v.findViewById(R.id.tv_name);
			holder.tv_news_info = (TextView) v.findViewById(R.id.tv_news_info);
			holder.tv_news_count = (TextView) v
					.findViewById(R.id.tv_news_count);
			holder.tv_news_time = (TextView) v.findViewById(R.id.tv_news_time);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final NewssBean Ndata = ndatas.get(position);

		// Type "S" swaps the sender's avatar and name for a fixed icon and label; every other type
		// loads the sender's avatar thumbnail.
		if ("S".equals(Ndata.getMsg_type())) {

			holder.riv_avatar.setImageResource(R.drawable.system_message);
			holder.tv_name.setText("系统消息");
		} else {
			
			holder.tv_name.setText(Ndata.getSender_nickname());
			MyApplication.finalbitmap.display(holder.riv_avatar,
					Common.getAvatarThumbs(Ndata.getSender_avatar()));
		}
		holder.tv_news_info.setText(Ndata.getItem_content());
		holder.tv_news_time.setText(Common.sgmdate(Ndata.getItem_time()));

		// Counts above 99 are capped, so 150 shows as 99; a zero or negative count hides the
		// badge.
		if (Ndata.getMsg_count() > 0) {
			int msgcount = Ndata.getMsg_count();
			if (msgcount > 99) {
				msgcount = 99;
			}
			holder.tv_news_count.setVisibility(View.VISIBLE);
			holder.tv_news_count.setText(msgcount + "");
		} else {
			holder.tv_news_count.setVisibility(View.GONE);
		}

		holder.ll_item_head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same 500 ms tap guard as the other adapter, shared through VAR.ExitTime.
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {

					// Each known type opens its own screen with the sender under the id extra. Any
					// other type opens nothing but still reaches the notification clearing below.
					if ("R".equals(Ndata.getMsg_type())) {
						Intent intent = new Intent(mActivity,
								RegardsActivity.class);
						intent.putExtra("id", Ndata.getSender());
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else if ("T".equals(Ndata.getMsg_type())) {
						Intent intent = new Intent(mActivity,
								DateTipActivity.class);
						intent.putExtra("id", Ndata.getSender());
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					} else if ("S".equals(Ndata.getMsg_type())) {
						Intent intent = new Intent(mActivity,
								SystemNewsActivity.class);
						intent.putExtra("id", Ndata.getSender());
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
					// Runs after whichever branch was taken, so every accepted header tap clears
					// the notifications the app has posted.
					NotificationManager notiManager = (NotificationManager) mActivity
							.getSystemService(mActivity.NOTIFICATION_SERVICE);
					notiManager.cancelAll();
					VAR.ExitTime = System.currentTimeMillis();
				}

			}
		});

		// The second avatar and the name are visible only for "R" rows, so for "S" rows the label
		// set above is hidden.
		if("R".equals(Ndata.getMsg_type())){
			holder.riv_avatar_p.setVisibility(View.VISIBLE);
			holder.tv_name.setVisibility(View.VISIBLE);
			// position is declared final in the signature so this listener can pass it on to
			// userOnc.
			holder.riv_avatar_p.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					userOnc(Ndata, position);
				}
			});
		}else{
			holder.riv_avatar_p.setVisibility(View.GONE);
			holder.tv_name.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Builds a member bean from the sender's id, nickname and avatar and sends it with the row
	 * position to the member detail screen. The bean must be Serializable or Parcelable for
	 * putExtra to accept it.
	 */
	private void userOnc(NewssBean fdata,int position) {
		MyFamilyMemberBean fd = new MyFamilyMemberBean();
		fd.setId(fdata.getSender());
		fd.setNickname(fdata.getSender_nickname());
		fd.setAvatar(fdata.getSender_avatar());
		Intent intent = new Intent(mActivity, FamilyMemberDetailActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("data", fd);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Caches one row's child views for recycled rows.
	 */
	class ViewHolder {
		LinearLayout ll_item_head;
		CircleImageView riv_avatar;
		CircleImageView riv_avatar_p;
		TextView tv_name;
		TextView tv_news_info;
		TextView tv_news_count;
		TextView tv_news_time;

	}



}
