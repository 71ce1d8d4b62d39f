/*
 * Displays system notices: getView binds each SystemNewsBean in ndatas to a recycled
 * item_system_news row with its title, formatted creation time and description. Callers fill the
 * list through getDatasList and must notify the adapter themselves. Each row's container gets a
 * click listener that takes no action.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.R;
import com.lornerel.bean.SystemNewsBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;

import java.util.ArrayList;

public class SystemNewsAdaper extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Activity mActivity;
	private ArrayList<SystemNewsBean> ndatas ;
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	BaseAdapter adapter;
	
	public SystemNewsAdaper(Activity activity) {
		this.mActivity = activity;
		inflater = LayoutInflater.from(mActivity);
		ndatas = new ArrayList<SystemNewsBean>();
	}

	@Override
	public int getCount() {  
		return ndatas.size();
	}
	@Override
	public Object getItem(int position) {
		return ndatas.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns the live backing list, so changes made through it show up only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<SystemNewsBean> getDatasList() {
		return ndatas;
	}
	
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and gets its child views cached in a ViewHolder kept in its
		// tag; a recycled row reuses that holder.
		if (v == null) {
			v = inflater.inflate(R.layout.item_system_news, null);
			holder = new ViewHolder();
			holder.ll_system_news = (LinearLayout) v.findViewById(R.id.ll_system_news);
			holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
			holder.tv_info = (TextView) v.findViewById(R.id.tv_info);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Every field is set on each bind, so a recycled row never shows text left over from an
		// earlier notice.
		SystemNewsBean Ndata = ndatas.get(position);
		
		holder.tv_title.setText(Ndata.getTitle());
		holder.tv_time.setText(Common.sgmdate(Ndata.getCreated_time()));
		holder.tv_info.setText(Ndata.getDesc());
		
		
		holder.ll_system_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		return v;
		
	}
	
	class ViewHolder {
		LinearLayout ll_system_news;
		TextView tv_title;
		TextView  tv_time;
		TextView  tv_info;
	}
}
