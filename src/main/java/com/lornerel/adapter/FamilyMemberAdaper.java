/*
 * Binds family members to an adapter whose slot 0 is an action tile and whose slot n shows member
 * n-1 of the backing list, so the count is one higher than the list size. The mode passed to the
 * constructor decides what the taps do. In mode 0, slot 0 opens AddFamilyMemberActivity, and a
 * member tap opens the user's own profile editor or that member's detail screen. In mode 1, slot 0
 * sends message 2 to the handler, and a member tap returns that member's uid and avatar to the
 * calling activity. With family permission, a long press leads through two dialogs to an
 * AsyncHandle delete task. On a success code, that task removes the member by id and refreshes the
 * view.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.AddFamilyMemberActivity;
import com.lornerel.activity.FamilyMemberActivity;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.MyInfoEditActivity;
import com.lornerel.activity.PushRegardsActivity;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.DeleteMenberDialog;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.UserInfoManager;
import com.lornerel.view.CircleImageView;
import com.lornerel.web.nnSyncApi;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberAdaper extends BaseAdapter {
	
	private Activity mActivity;
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();	
	private int ACTION_TYPE=0;//如果是0，则进行查看和编辑操作；如果是1，则进行从手机选择操作。
	
	
	int uid=0;
	
	private LayoutInflater inflater;
	
	
	/**
	 * Holds the members only. The action tile takes position 0 and is not stored here, so member
	 * index = position - 1.
	 */
	private ArrayList<MyFamilyMemberBean> fdatas;
	/**
	 * Used only in mode 1, where tapping slot 0 posts what=2.
	 */
	Handler nHandler;
	
	
	public FamilyMemberAdaper(Activity mActivity,int type, Handler handler) {
		super();
		this.mActivity = mActivity;
		this.ACTION_TYPE=type;
		this.nHandler=handler;
		inflater = LayoutInflater.from(this.mActivity);
		fdatas = new ArrayList<MyFamilyMemberBean>();
	}

	@Override
	public int getCount() {
		//第一项为添加入口，所以多1
		return fdatas.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return fdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<MyFamilyMemberBean> getFDatasList() {
		return fdatas;
	}

	/**
	 * my_family_head shows the image, while my_family_head_P carries the click and long-press
	 * listeners.
	 */
	class ViewHolder {			
		LinearLayout ll_family_item;
		CircleImageView my_family_head;
		CircleImageView my_family_head_P;
		TextView tv_nickname;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.item_family_member, null);
			holder = new ViewHolder();
			
			holder.ll_family_item=(LinearLayout) convertView.findViewById(R.id.ll_family_item);
			holder.my_family_head=(CircleImageView) convertView.findViewById(R.id.my_family_head);
			
			holder.my_family_head_P=(CircleImageView) convertView.findViewById(R.id.my_family_head_P);
			//动态设置头像高度，以便适应不同的分辨率
			int pich=BaseActivity.mScreenWidth/3-Common.dip2px(mActivity, 30.0F);			
			ViewGroup.LayoutParams params = holder.my_family_head.getLayoutParams();// 取头像控件当前的布局参数
			params.height =pich;
			params.width =pich;
			// Both head views get the same params object, so they stay the same size.
			holder.my_family_head.setLayoutParams(params);
			holder.my_family_head_P.setLayoutParams(params);
			//动态设置高度结束
			
			holder.tv_nickname=(TextView) convertView.findViewById(R.id.tv_nickname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(position==0) {
			//设置昵称字体颜色
			holder.tv_nickname.setTextColor(mActivity.getResources().getColor(R.color.col_4));
			holder.my_family_head.setImageResource(R.drawable.add_family_member);
			if(ACTION_TYPE==0)
			{
				holder.tv_nickname.setText("添加亲友");
			}
			else if(ACTION_TYPE==1)
			{
				holder.tv_nickname.setText("从手机选择");
			}
			// Cleared because a recycled view may have shown a member that had a delete
			// long-press.
			holder.my_family_head_P.setOnLongClickListener(null);
			holder.my_family_head_P.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					//0代表进入添加亲友，1代表进入通讯录
					if(ACTION_TYPE==1){
						//通讯录
						nHandler.sendEmptyMessage(2);
					}else{
						//添加亲友
						Intent intent = new Intent(mActivity,
								AddFamilyMemberActivity.class);				
						intent.putExtra("ACTION_TYPE", ACTION_TYPE);
						mActivity.startActivityForResult(intent, FamilyMemberActivity.MEMBER_ADD);
						mActivity.overridePendingTransition(
								R.anim.push_left_in,
								R.anim.push_left_out); 
						
						MobclickAgent.onEvent(mActivity, "click_add_friend");
					}
					
				}
			});
		}else{
			// Offset by one because slot 0 is the action tile.
			final MyFamilyMemberBean fdata = fdatas.get(position-1);
			
			//设置昵称字体颜色
			holder.tv_nickname.setTextColor(mActivity.getResources().getColor(R.color.col_2));
			
			// The placeholder is set first, so a recycled view does not keep showing the previous
			// member's avatar until display sets the new thumbnail.
			holder.my_family_head.setImageResource(R.drawable.head_default_translucence);
			MyApplication.finalbitmap.display(holder.my_family_head,Common.getAvatarThumbs(fdata.getAvatar()));
			//显示昵称
			if(fdata.getNickname().length()>0)
			{
				holder.tv_nickname.setText(fdata.getNickname());
			}
			else
			{
				// An empty nickname falls back to the phone number, which is concatenated with ""
				// to turn it into text.
				holder.tv_nickname.setText(fdata.getPhone()+"");
			}
						
			if(ACTION_TYPE==0)
			{
				holder.my_family_head_P.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Comparing with the logged-in user's id sends a tap on the user's own
						// entry to MyInfoEditActivity instead of the detail screen.
						if(userInfoManager.id==fdata.getId())
						{
							//进入个人编辑
							Intent intent = new Intent(mActivity,
									MyInfoEditActivity.class);								
							mActivity.startActivity(intent);
							mActivity.overridePendingTransition(
									R.anim.push_left_in,
									R.anim.push_left_out); 
						}
						else
						{
							//进入联系人详情
							Intent intent = new Intent(mActivity,
									FamilyMemberDetailActivity.class);
							// Passes the list index (position - 1), not the adapter position,
							// along with the member.
							intent.putExtra("position",position-1); 
							intent.putExtra("data", fdata); 
							mActivity.startActivityForResult(intent, FamilyMemberActivity.MEMBER_DETAIL);
							mActivity.overridePendingTransition(
									R.anim.push_left_in,
									R.anim.push_left_out);
						}
	
					}
				});
				
				//如果有权限删除成员，就启用下面的功能，否则不启用
				if(userInfoManager.family_perm==1&&userInfoManager.id!=fdata.getId()){
					// Offered only when family_perm is 1 and never on the user's own entry.
					holder.my_family_head_P.setOnLongClickListener(new View.OnLongClickListener() {	
						@Override
						public boolean onLongClick(View v) {
							DeleteMenberDialog deleteMember=new DeleteMenberDialog(mActivity);
							deleteMember.setOnMListener(new DeleteMenberDialog.onSimpleOnMListener() {								
								@Override
								public void onM() {
									// This callback only opens a second confirmation dialog.
									// Nothing is deleted yet.
									initDialog(fdata.getId(),position);
								}
							});	
							deleteMember.show();
							return true;
						}
					});
				}else{
					// Cleared so a recycled view does not keep another member's delete action.
					holder.my_family_head_P.setOnLongClickListener(null);
				}

			}
			else if(ACTION_TYPE==1)
			{
				holder.my_family_head_P.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The result carries CHOOSE_CONTACT plus the chosen member's uid and
						// avatar. The activity then finishes back to its caller.
						Intent intent=new Intent();
						intent.putExtra("from", PushRegardsActivity.CHOOSE_CONTACT);
						intent.putExtra("uid", fdata.getId());//传递出去一个好友的数据
						intent.putExtra("avatar", fdata.getAvatar());//传递出去一个好友的数据
						mActivity.setResult(Activity.RESULT_OK, intent);
						mActivity.finish();
						mActivity.overridePendingTransition(
								 R.anim.push_right_in2,
									R.anim.push_right_to2);
					}
				});

				
			}

		}
		
		holder.ll_family_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//消费item区域的点击，不做处理
			}
		});
		
		
		return convertView;
	}
	
	YesNoDialog2 tip;
	/**
	 * Both id and position go into the task's paramMap, but the task removes the member by id
	 * only.
	 */
	private void  initDialog(final int currUid,final int position){
		tip=new YesNoDialog2(mActivity, "确认删除该成员?");
		tip.setMsg2("注意: 成员被删除后, 将无法再与家庭成员互动.");
		tip.setcancelButtonText("取  消");
		tip.setConfimButtonText("删  除");	
		tip.setOnCancelListener(new YesNoDialog2.onSimpleOnCancelListener() {
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});		
		tip.setOnConfimClickListener(new YesNoDialog2.onSimpleOnClicklListener() {
			@Override
			public void onClick() {
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("currUid", currUid);
				paramMap.put("position", position);
				new deleteFamilyMenmber().init(mActivity, paramMap, true,"删除中...").execute();
				tip.dismiss();
			}
		});		
		tip.show();
	}
	//删除成员操作	
	protected class deleteFamilyMenmber extends AsyncHandle {
		@Override
		protected String runTask(Map<String, Object> paramMap) {
			// paramMap values are Objects, so the id is turned into a string and parsed back to an
			// int. The constant 1 is passed as the second argument.
			return nnSyncApi.deleteFamilyMenber(Integer.parseInt(paramMap.get("currUid")+""),1);
		}
		
		@Override
		protected void handleData(JSONObject json,Map<String, Object> paramMap) throws JSONException {
			try {
				int retCode = json.getInt("code");
				// Only ErrorCode.OK changes the list. Any other code shows the response's msg
				// text.
				if (retCode == ErrorCode.OK) {
					
					 int currUid=Integer.parseInt(paramMap.get("currUid")+"");
					//删除成功，从列表中移除该成员并刷新界面
					 for (int i = 0; i < fdatas.size(); i++) {
						if(fdatas.get(i).getId()==currUid)
						{
							//删除成员
							fdatas.remove(i);
							//刷新界面
							FamilyMemberAdaper.this.notifyDataSetChanged();
							break;
						}
					}

					Common.tip(mActivity, "删除成员成功");
				} else {
					Common.tip(mActivity, json.getString("msg"));
				}
			} catch (Exception e) {

			}
		}
		
		
		@Override
		protected void errorFinally(Map<String, Object> paramMap) {			
			// Shows a fixed failure tip with no detail from the response.
			Common.tip(mActivity, "删除成员失败");
		}
	}
	
}
