/*
 * Lists family members in one of two modes chosen by ACTION_TYPE at construction. In mode 0 a row
 * opens the member's detail screen, or the profile editor for the signed-in user, and its button
 * places a call. A user with family_perm 1 can also long-press another member to confirm deletion,
 * which runs through the deleteFamilyMenmber task. In mode 1 the list is a picker: a tap stores
 * the member id in uid, returns it with the avatar as the activity result, and finishes the
 * activity. The list starts empty and is filled by callers through getFDatasList.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.MyFamilyMemberActivity;
import com.lornerel.activity.MyInfoEditActivity;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.DeleteMenberDialog;
import com.lornerel.dialog.DeleteMenberDialog.onSimpleOnMListener;
import com.lornerel.dialog.YesNoDialog2;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnCancelListener;
import com.lornerel.dialog.YesNoDialog2.onSimpleOnClicklListener;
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

/**
 * 我的家庭成员适配器
 */
public class MyFamilyMemberAdaper extends BaseAdapter{
	
	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * Starts empty; callers fill it through getFDatasList and then refresh the adapter.
	 */
	private ArrayList<MyFamilyMemberBean> fdatas;
	
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	/**
	 * 0 selects browse/call mode and 1 selects contact-picker mode; any other value leaves rows
	 * without listeners.
	 */
	private int ACTION_TYPE = 0;
	
	public MyFamilyMemberAdaper(Activity activity, int ACTION_TYPE) {
		mActivity = activity;
		this.ACTION_TYPE = ACTION_TYPE;
		inflater = LayoutInflater.from(mActivity);		
		fdatas = new ArrayList<MyFamilyMemberBean>(); 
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
	/**
	 * Returns the live list, so changes made by callers show up after notifyDataSetChanged.
	 */
	public ArrayList<MyFamilyMemberBean> getFDatasList(){
		return fdatas;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.family_member_item, null);
			holder = new ViewHolder();
			holder.ll_family_item = (LinearLayout) view.findViewById(R.id.ll_family_item);
			holder.my_family_head = (CircleImageView) view.findViewById(R.id.my_family_head);
			holder.tv_innername = (TextView) view.findViewById(R.id.tv_innername);
			holder.tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
			holder.tv_birth = (TextView)view.findViewById(R.id.tv_birth);
			holder.tv_phone = (TextView)view.findViewById(R.id.tv_phone);
			holder.bt_call_tel = (Button) view.findViewById(R.id.bt_call_tel);
			// The button background is chosen once per inflated view; in mode 1 it is replaced on
			// every bind to show the current selection.
			if (ACTION_TYPE == 0) {
				holder.bt_call_tel.setBackgroundResource(R.drawable.btn_call_bg);
			}else{
				holder.bt_call_tel.setBackgroundResource(R.drawable.choose_contact);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		final MyFamilyMemberBean fdata = fdatas.get(position);
		holder.tv_innername.setText(fdata.getInnername());
		
		// The avatar is loaded through the application's shared bitmap loader using the thumbnail
		// URL from Common.getAvatarThumbs.
		MyApplication.finalbitmap.display(holder.my_family_head, Common.getAvatarThumbs(fdata.getAvatar()));
		
		holder.tv_nickname.setText(fdata.getNickname());
		holder.tv_birth.setText(fdata.getBirth());
		holder.tv_phone.setText(fdata.getPhone());
		
		if (ACTION_TYPE == 0) {
			holder.ll_family_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (userInfoManager.id == fdata.getId()) {
						Intent intent = new Intent(mActivity, MyInfoEditActivity.class);
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else{
						Intent intent = new Intent(mActivity, FamilyMemberDetailActivity.class);
						intent.putExtra("position",position);
						intent.putExtra("data", fdata);
						mActivity.startActivityForResult(intent, MyFamilyMemberActivity.MEMBER_DETAIL);
						mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			});
			holder.bt_call_tel.setOnClickListener(new OnClickListener() {
						
				@Override
				public void onClick(View v) {
					// ACTION_CALL dials the number directly, which on Android needs the CALL_PHONE
					// permission; each call is also logged as the "make_call" analytics event.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + fdata.getPhone()));
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					MobclickAgent.onEvent(mActivity, "make_call");
				} 
			});
			// The delete option is offered only to users with family_perm 1, and never on their
			// own row.
			if (userInfoManager.family_perm == 1 && userInfoManager.id != fdata.getId()) {
				holder.ll_family_item.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						
						DeleteMenberDialog deleteMember = new DeleteMenberDialog(mActivity);
						deleteMember.setOnMListener(new onSimpleOnMListener() {
							
							@Override
							public void onM() {
								initDialog(fdata.getId(), position);
							}
						});
						deleteMember.show();
						return true;
					}
				});
			}else{
				// Clears the long-press listener explicitly, because a recycled row may still
				// carry one bound for another member.
				holder.ll_family_item.setOnLongClickListener(null);
			}
		}else if(ACTION_TYPE == 1){
			// In picker mode the button shows the selected drawable for the row whose id equals
			// uid, so after a tap only that row is highlighted.
			if (uid == fdata.getId()) {
				holder.bt_call_tel.setBackgroundResource(R.drawable.choose_contact_p);
			}else{
				holder.bt_call_tel.setBackgroundResource(R.drawable.choose_contact);
			}
			holder.ll_family_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Stores the choice and refreshes the rows, then returns from=1, the uid and
					// the avatar to the caller as RESULT_OK before finishing.
					uid = fdata.getId();
					notifyDataSetChanged();
					Intent intent = new Intent();
					int from = 1;
					intent.putExtra("from", from);
					intent.putExtra("uid", uid);
					intent.putExtra("avatar", fdata.getAvatar());
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
					mActivity.overridePendingTransition(R.anim.push_right_in2, R.anim.push_right_to2);
				}
			});
		}
		return view;
	}
	
	/**
	 * Member id chosen in picker mode; 0 until a row is tapped.
	 */
	int uid = 0;
	YesNoDialog2 tip;
	/**
	 * Builds the confirmation dialog. Cancel only closes it, while confirm starts the delete task
	 * with the member id and position under a "删除中..." progress message and then closes it.
	 */
	private void initDialog(final int currUid, final int position) {
		tip = new YesNoDialog2(mActivity, "确认删除该成员?");
		tip.setMsg2("注意: 成员被删除后, 将无法再与家庭成员互动.");
		tip.setcancelButtonText("取  消");
		tip.setConfimButtonText("删  除");
		tip.setOnCancelListener(new onSimpleOnCancelListener() {
			
			@Override
			public void onCancel() {
				tip.dismiss();
			}
		});
		tip.setOnConfimClickListener(new onSimpleOnClicklListener() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("currUid", currUid);
				params.put("position", position);
				new deleteFamilyMenmber().init(mActivity, params, true, "删除中...").execute();
				tip.dismiss();
			}
		});
		tip.show();
		
	}
	
	/**
	 * 删除家庭成员任务类
	 */
	protected class deleteFamilyMenmber extends AsyncHandle{

		@Override
		protected String runTask(Map<String, Object> params) {
			// Requests deletion of the member id; the id comes back out of the params map by
			// converting the boxed value to a string and parsing it.
			return nnSyncApi.deleteFamilyMenber(Integer.parseInt(params.get("currUid") + ""), 1);
		}

		@Override
		protected void handleData(JSONObject json, Map<String, Object> params) throws JSONException {
			// When the code is ErrorCode.OK, the first row whose id matches is removed and the
			// list refreshed. Matching by id rather than the stored position keeps the right
			// member even if the list shifted meanwhile. Otherwise the server's msg is shown as a
			// tip, and parse errors are swallowed.
			int retCode = 0;
            try {
				retCode = json.getInt("code");
				if (retCode == ErrorCode.OK) {
					int currUid = Integer.parseInt(params.get("currUid")+"");
					for (int i = 0; i < fdatas.size(); i++) {
						if (fdatas.get(i).getId() == currUid) {
							fdatas.remove(i);
							notifyDataSetChanged();
							break;
						}
					}
					Common.tip(mActivity, "删除成员成功");
				}else{
					Common.tip(mActivity, json.getString("msg"));
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> params) {
			Common.tip(mActivity, "删除成员失败");
		}
	}


	class ViewHolder{
		LinearLayout ll_family_item;
		CircleImageView my_family_head;
		TextView tv_innername;
		TextView tv_nickname;
		TextView tv_birth;
		TextView tv_phone;
		Button bt_call_tel;
	}
	private String[] items = new String[]{"删除该成员"};
}
