/*
 * Shows date reminders as list rows, each with a title, a month/day date, a days-left badge, an
 * unread marker and a greeting button. Rows are bound from an in-memory list that getFDatasList
 * exposes. Row taps and the long-press edit/delete menu open AddDateTipActivity or post Message
 * codes to the Handler given at construction. Deletion takes two steps. Confirming the dialog only
 * sends DELETE_TIP with the reminder id. An entry leaves the list only when a bind finds its
 * isdelete flag equal to 1, plays the removal animation and removes the entry when the animation
 * ends.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.R;
import com.lornerel.activity.AddDateTipActivity;
import com.lornerel.activity.DateTipActivity;
import com.lornerel.activity.PushRegardsActivity;
import com.lornerel.bean.RegardsTipBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.SimpleListDialog;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;
import com.lornerel.view.CircleImageView;

import java.util.ArrayList;
import java.util.Date;

public class DateTipAdapter extends BaseAdapter {
	
	private Activity mActivity;
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();	
	
	private LayoutInflater inflater;
	
	
	/**
	 * Backing list, which starts empty. getFDatasList hands out this same instance, so entries
	 * added through it appear once notifyDataSetChanged runs.
	 */
	private ArrayList<RegardsTipBean> fdatas;
	/**
	 * Only receives messages from this adapter: TIP_CHECK and DELETE_TIP, each with the reminder
	 * id in arg1.
	 */
	private Handler handler;
	
	
	public DateTipAdapter(Activity mActivity, Handler handler) {
		super();
		this.mActivity = mActivity;
		this.handler=handler;
		inflater = LayoutInflater.from(this.mActivity);
		fdatas = new ArrayList<RegardsTipBean>();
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

	public ArrayList<RegardsTipBean> getFDatasList() {
		return fdatas;
	}

	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {			
		LinearLayout ll_item_head;
		TextView tv_tip_title;//提醒主题
		TextView tv_tip_date,tv_tip_date_num,tv_tip_date_num_tip1,tv_tip_date_num_tip2;//提醒时间	
		Button bt_tip_send_greeting;
		CircleImageView riv_is_triggered_tip;//提醒是否响应
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.regards_tip_itme, null);
			holder = new ViewHolder();
			
			
			holder.ll_item_head = (LinearLayout) convertView.findViewById(R.id.ll_item_head);
			holder.tv_tip_title=(TextView) convertView.findViewById(R.id.tv_tip_title);//提醒主题
			holder.tv_tip_date=(TextView) convertView.findViewById(R.id.tv_tip_date);//提醒时间
			holder.tv_tip_date_num=(TextView) convertView.findViewById(R.id.tv_tip_date_num);
			holder.tv_tip_date_num_tip1=(TextView) convertView.findViewById(R.id.tv_tip_date_num_tip1);
			holder.tv_tip_date_num_tip2=(TextView) convertView.findViewById(R.id.tv_tip_date_num_tip2);
			holder.bt_tip_send_greeting=(Button) convertView.findViewById(R.id.bt_tip_send_greeting);
			
			holder.riv_is_triggered_tip=(CircleImageView) convertView.findViewById(R.id.riv_is_triggered_tip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RegardsTipBean fdata = fdatas.get(position);
		
		
		holder.tv_tip_title.setText(fdata.getTitle());//设置提醒主题
		// The formatted date is split on '/' into month and day, so the string must contain at
		// least one '/'. For example, 3/15 becomes 3月15日.
		String sgM= Common.sgmdateMD(fdata.getSpec_date());//获取"月/日"格式的提醒日期以便下一步处理
		holder.tv_tip_date.setText(sgM.split("/")[0]+"月"+sgM.split("/")[1]+"日");//提醒日期
		
		
		// Whole days left: the difference in seconds between spec_date and now (converted through
		// Common's helpers and parsed as an int), divided by 86400 and truncated toward zero. For
		// example, 216000 seconds ahead gives 2 and shows 后, while 43200 seconds ahead or any past
		// date gives 0 or less and shows 今.
		int timeday=(fdata.getSpec_date()-Integer.parseInt(Common.getChangeTime(Common.sgmdate3((int) (new Date().getTime()/1000))))) /  (24 * 3600);//提醒剩余天数
		// Visibility and colour are reset on every bind because a recycled row may still carry the
		// numeric-count state of another item.
		holder.tv_tip_date_num_tip1.setVisibility(View.GONE);
		holder.tv_tip_date_num_tip2.setVisibility(View.VISIBLE);
		holder.tv_tip_date_num.setTextColor(mActivity.getResources().getColor(R.color.col_f));//设置默认的日期提醒字体颜色
		if(timeday<=0)
		{
			holder.tv_tip_date_num.setText("今");
		}
		else if(timeday==1)
		{
			holder.tv_tip_date_num.setText("明");
		}
		else if(timeday==2)
		{
			holder.tv_tip_date_num.setText("后");
		}
		else
		{
			// Only counts above two show a number, together with the extra label and the col_e
			// colour.
			holder.tv_tip_date_num.setText(timeday+"");
			holder.tv_tip_date_num_tip1.setVisibility(View.VISIBLE);
			holder.tv_tip_date_num.setTextColor(mActivity.getResources().getColor(R.color.col_e));
		}
		// is_checked is compared as a string, so null or any value other than "false" hides the
		// marker.
		if (fdata.getIs_triggered()==1 && "false".equals(fdata.getIs_checked())) {//提醒已经被触发切没有被进入查看
			holder.riv_is_triggered_tip.setVisibility(View.VISIBLE);
		}else {
			holder.riv_is_triggered_tip.setVisibility(View.GONE);
		}
		
		// Listeners are replaced on each bind, so the closures capture this row's fdata and
		// position rather than those of the item the recycled view showed before.
		holder.bt_tip_send_greeting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击跳转到发送问候页面.
				Intent intent = new Intent(mActivity,
						PushRegardsActivity.class);				
				intent.putExtra("from", PushRegardsActivity.FROM_PUSH_REGARDS);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(
						R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		
		
		holder.ll_item_head.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//长按弹出编辑/删除菜单
				initChooseDialog(fdata,position);
				return true;
			}				
		});	
		holder.ll_item_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击item进入编辑提醒
				
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("fdata", fdata);
				// from=2 marks an open by tapping the row. The long-press edit path passes 1 with
				// the same request code.
				pBundle.putInt("from", 2);
				Intent data = new Intent(mActivity, AddDateTipActivity.class);
				data.putExtras(pBundle);
				mActivity.startActivityForResult(data, DateTipActivity.EDIT_TIP);
				
				// TIP_CHECK is sent right after the editor is started, whether or not the edit is
				// later saved.
				Message message=new Message();
				message.arg1=fdata.getId();
				message.what=DateTipActivity.TIP_CHECK;
				handler.sendMessage(message);
				
				
			}
		});
		// The removal animation runs on bind; the entry at the position captured here leaves
		// fdatas only when it ends.
		if(fdata.getIsdelete()==1)
		{
			removeListItem(convertView, position);
		}
		return convertView;
	}

	//编辑/删除菜单
	SimpleListDialog listDialog;
	/**
	 * Menu order matters: index 0 is edit and index 1 is delete in the onItemClick switch.
	 */
	private String[] item = {"编辑", "删除"};
	private void initChooseDialog(final RegardsTipBean fdata,final int listPostion ) {

		// Kept in a field so the item listener can dismiss it. Each long press replaces it with a
		// new dialog.
		listDialog = new SimpleListDialog(mActivity);
		listDialog.setAdapter(new ListDialogAdapter(mActivity, item));

		listDialog.serOnSimpleListItemClikListener(new SimpleListDialog.onSimpleListItemClickListener() {
			
			@Override
			public void onItemClick(int postion) {
				listDialog.dismiss();
				switch (postion) {
				case 0:// 编辑
					//传递到addDate去编辑
					Bundle pBundle = new Bundle();
					pBundle.putSerializable("fdata", fdata);
					pBundle.putInt("from", 1);
					Intent data = new Intent(mActivity, AddDateTipActivity.class);
					data.putExtras(pBundle);
					mActivity.startActivityForResult(data, DateTipActivity.EDIT_TIP);
					
					Message message=new Message();
					message.arg1=fdata.getId();
					message.what=DateTipActivity.TIP_CHECK;
					handler.sendMessage(message);

					break;
				case 1:// 删除
					// The position captured at bind time is passed along, but only the id reaches
					// the handler.
					DeleteDialog(fdata.getId(),listPostion);
					break;
				default:
					break;
				}
			}
		});

		listDialog.show();
	}
	//删除方法
	YesNoDialog2 tip;
	/**
	 * Confirming does not touch fdatas. It only posts DELETE_TIP with the id in arg1, so removal
	 * is left to the handler and to a later bind that sees isdelete equal to 1.
	 */
	private void  DeleteDialog(final int cid,final int position){
		tip=new YesNoDialog2(mActivity, "确认要删除吗?");		
		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		
		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				
               //按确定后删除效果，然后操作删除
				Message msg=new Message();
				msg.what=DateTipActivity.DELETE_TIP;
				msg.arg1=cid;
				handler.sendMessage(msg);
				tip.dismiss();
			}
		});		
		tip.show();
	}
	
	//删除item的动画
	protected void removeListItem(final View rowView,final int positon) {
		// The entry is fetched now, while the position still matches it. At the end of the
		// animation the first element equal to it is removed by object, not by index.
		final RegardsTipBean item = fdatas.get(positon);
		Animation animation = AnimationUtils.loadAnimation(
		rowView.getContext(), R.anim.item_anim);
		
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
				// Rebinds the remaining rows so the removed entry disappears from the list.
				notifyDataSetChanged();
				animation.cancel();
			}
		});
		rowView.startAnimation(animation);
		
	}
	
}
