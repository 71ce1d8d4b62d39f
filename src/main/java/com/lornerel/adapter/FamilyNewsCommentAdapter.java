/*
 * Renders the comments under one family news item and routes taps on them. The constructor copies
 * the news item's comments into fComment, and getView binds each row. Each row gets a line of the
 * form "name 回复 target: text" with a clickable span on each name, a play button that shows the
 * shared audio player's state for voice comments, and tap, long-press and play listeners. Tapping
 * someone else's comment opens the reply screen, while tapping your own comment, or long-pressing
 * any comment, opens the copy/delete menu from initChooseDialog. Deletion itself is not done here:
 * deleteComment posts a message to the handler supplied by the owning activity.
 */
package com.lornerel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornerel.R;
import com.lornerel.activity.FamilyMemberDetailActivity;
import com.lornerel.activity.FamilyNewsActivity;
import com.lornerel.activity.MyInfoEditActivity;
import com.lornerel.activity.PushCommentActivity;
import com.lornerel.bean.FNCommentBean;
import com.lornerel.bean.FamilyNewsBean;
import com.lornerel.bean.MyFamilyMemberBean;
import com.lornerel.db.MyDBUser;
import com.lornerel.dialog.SimpleListDialog;
import com.lornerel.dialog.SimpleListDialog.onSimpleListItemClickListener;
import com.lornerel.util.Common;
import com.lornerel.util.MyLinkMovementMethod;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;

import java.util.ArrayList;

public class FamilyNewsCommentAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	private Activity mActivity;
	private Handler handler; 
	/**
	 * The adapter's own list, separate from the news bean's list, though both hold the same
	 * comment beans; getFDatasList hands it out for callers to change.
	 */
	private ArrayList<FNCommentBean> fComment;
	
	/**
	 * News item the comments belong to; its id goes into reply intents and delete messages.
	 */
	FamilyNewsBean fdata;
	
	/**
	 * Signed-in user; its id is compared with comment authors to decide between the reply screen
	 * and the copy/delete menu.
	 */
	protected MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();
	
	/**
	 * Menu variants for initChooseDialog: item is copy then delete, item2 is copy only, item3 is
	 * delete only; the click handler maps positions against these orders.
	 */
	private String[] item = new String[]{"复制","删除"};
	private String[] item2 = new String[]{"复制"};
	private String[] item3 = new String[]{"删除"};
	
	SimpleListDialog listDialog;
	/**
	 * Adapter handed to the audio player when playback starts from a row's play button; it stays
	 * null until setAdapter is called.
	 */
	BaseAdapter adapter;
	View curView;
	
	/**
	 * Animation of the most recently bound playing row, shared with opdl, which starts it just
	 * before the next draw.
	 */
	AnimationDrawable ad;
	/**
	 * Copies the comments only when the bean's list is non-empty, so an empty or missing list
	 * leaves fComment empty rather than failing.
	 */
	public FamilyNewsCommentAdapter(Activity activity, Handler handler, FamilyNewsBean fdata) {
		mActivity = activity;
		this.handler = handler;
		this.fdata = fdata;
		inflater = LayoutInflater.from(mActivity);		
		fComment = new ArrayList<FNCommentBean>(); 
		if (!Common.empty(fdata.getCommentBeans())) {
			fComment.addAll(fdata.getCommentBeans());
		}
	}

	@Override
	public int getCount() {
		return fComment.size();
	}

	@Override
	public Object getItem(int position) {
		return fComment.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns the live list, not a copy, so callers that add or remove comments must call
	 * notifyDataSetChanged themselves.
	 */
	public ArrayList<FNCommentBean> getFDatasList(){
		return fComment;
	}
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// The name view is hidden once, when the row is inflated, because the author's name is
		// written into the info text instead.
		if (view == null) {
			view = inflater.inflate(R.layout.family_news_comment_item, null);
			holder = new ViewHolder();
			holder.ll_fn_comment_item = (LinearLayout) view.findViewById(R.id.ll_fn_comment_item);
			holder.tv_fn_comment_name = (TextView)view.findViewById(R.id.tv_fn_comment_name);	
			holder.tv_fn_comment_info = (TextView)view.findViewById(R.id.tv_fn_comment_info);
			holder.tv_aud_len = (TextView) view.findViewById(R.id.tv_aud_len);
			holder.btn_play = (RelativeLayout) view.findViewById(R.id.btn_play);
			holder.iv_status_play = (ImageView) view.findViewById(R.id.iv_status_play);
			
			holder.tv_fn_comment_name.setVisibility(View.GONE);
			holder.pb_fn_loading = (ProgressBar) view.findViewById(R.id.pb_fn_loading);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		
		final FNCommentBean cdata = fComment.get(position);
		// A non-empty audio path marks a voice comment; only then is the play button shown, with
		// the length formatted by Common.showAudLen.
		if (!Common.empty(cdata.getAud())) {
			holder.btn_play.setVisibility(View.VISIBLE);
			holder.tv_aud_len.setText(Common.showAudLen(cdata.getAud_len()));
			// The playing icon only reflects player state when this comment's path is the one the
			// shared player holds; status 1 shows the animated drawable, 2 the pause drawable, and
			// anything else the static icon.
			if (PlayerManager.getAudioPlayer(mActivity).currPlayingPath.equals(cdata.getAud())) {
				if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1) {
					holder.iv_status_play.setBackgroundResource(R.anim.family_status_play_comment_anim);
					// The animation is started from opdl, just before the next draw, rather than
					// here, because the drawable is only fetched from the background at this
					// point.
					ad = (AnimationDrawable) holder.iv_status_play.getBackground();
					holder.iv_status_play.getViewTreeObserver().addOnPreDrawListener(opdl);
				}else if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2) {
					holder.iv_status_play.setBackgroundResource(R.drawable.status_pause_comment);
				}else {
					holder.iv_status_play.setBackgroundResource(R.drawable.play_comment_3);
				}
			}else{
				holder.iv_status_play.setBackgroundResource(R.drawable.play_comment_3);
			}
		}else{
			holder.btn_play.setVisibility(View.GONE);
		}
		
		// A spinner is shown while the player's DownloadingMap has an entry keyed by this
		// comment's audio path.
		if (PlayerManager.getAudioPlayer(mActivity).DownloadingMap.containsKey(cdata.getAud())) {
			holder.pb_fn_loading.setVisibility(View.VISIBLE);
		} else {
			holder.pb_fn_loading.setVisibility(View.GONE);
		}
		
		String info = "";
		String aname = "";
		String replyName = "";
		String replyToName = "";
		// Nicknames longer than five characters are cut to five plus "..", so "Alexandra" becomes
		// "Alexa..", 7 characters; the spans below are measured on these shortened strings.
		if (cdata.getReply_to() > 0) {
			if (cdata.getAuthor_nickname().length() > 5) {
				replyName = cdata.getAuthor_nickname().substring(0,5)+"..";
			}else {
				replyName = cdata.getAuthor_nickname();
			}
			if (cdata.getReply_to_nickname().length() > 5) {
				replyToName = cdata.getReply_to_nickname().substring(0,5)+"..";
			}else {
				replyToName = cdata.getReply_to_nickname();
			}
			
			info = replyName + "回复" + replyToName + ": " + cdata.getInfo();
		}else {
			if (cdata.getAuthor_nickname().length() > 5) {
				aname = cdata.getAuthor_nickname().substring(0,5)+"..";
			}else {
				aname = cdata.getAuthor_nickname();
			}
			info = aname + ": " + cdata.getInfo();
		}
		SpannableString spannableString = new SpannableString(info);
		if (cdata.getReply_to() > 0) {
			// Span ranges follow the built text: with replyName "Alexa.." (length 7) the author
			// span covers 0 to 7, the two-character 回复 covers 7 to 9, and the target span starts
			// at 9. The spans still carry the full nicknames and ids for navigation.
			spannableString.setSpan(new tagClickSpan(cdata.getAuthor(), cdata.getAuthor_nickname()), 0, replyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new tagClickSpan(cdata.getReply_to(), cdata.getReply_to_nickname()), replyName.length()+2, replyName.length()+2+replyToName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			spannableString.setSpan(new tagClickSpan(cdata.getAuthor(), cdata.getAuthor_nickname()), 0, aname.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A movement method is required for the ClickableSpans to receive taps; it is given the
		// row layout as its argument.
		holder.tv_fn_comment_info.setMovementMethod(new MyLinkMovementMethod(holder.ll_fn_comment_item));
		holder.tv_fn_comment_info.setText(spannableString);
		
		holder.btn_play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// VAR.ExitTime is a global timestamp shared across screens; a tap within 500 ms of
				// the last recorded action is ignored.
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					PlayerManager.getAudioPlayer(FamilyNewsCommentAdapter.this.mActivity).aPlayer(adapter, cdata.getAud());
					VAR.ExitTime = System.currentTimeMillis();
				}
			}
		});
		holder.ll_fn_comment_item.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - VAR.ExitTime > 500) {
					// Tapping your own comment opens the menu instead of a reply screen; the reply
					// screen is opened for result with FamilyNewsActivity.PUSH_COMMENT so the
					// activity can handle the posted reply.
					if (userInfoManager.id == cdata.getAuthor()) {
						curView = v;
						initChooseDialog(cdata, position);
					}else{
						Intent intent = new Intent(mActivity, PushCommentActivity.class);
						intent.putExtra("fid", fdata.getId());
						intent.putExtra("reply_to", cdata.getAuthor());
						intent.putExtra("reply_to_nickname", cdata.getAuthor_nickname());
						mActivity.startActivityForResult(intent, FamilyNewsActivity.PUSH_COMMENT);
						VAR.ExitTime = System.currentTimeMillis();
					}
				}
			}
		});
		// Long press opens the menu for any comment without the 500 ms check; returning true stops
		// the normal click from also firing.
		holder.ll_fn_comment_item.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				curView = v;
				initChooseDialog(cdata, position);
				return true;
			}
		});
		if(cdata.getIsdelete() == 1){
			removeListItem(view, position);
		}
		return view;
	}
	
	/**
	 * Picks the menu from authorship and content. Your own text comment offers copy and delete,
	 * and your own voice comment, which has empty info, offers delete only. Another user's text
	 * comment offers copy only. Another user's voice comment returns before any dialog is shown.
	 */
	private void initChooseDialog(final FNCommentBean fdata, final int listPostion) {
		listDialog = new SimpleListDialog(mActivity);
		if (userInfoManager.id == fdata.getAuthor()) {
			if (fdata.getInfo().length() > 0) {
				listDialog.setAdapter(new ListDialogAdapter(mActivity, item));
			}else{
				listDialog.setAdapter(new ListDialogAdapter(mActivity, item3));
			}
		}else{
			if (fdata.getInfo().length() <=0) {//语音
				return;
			}
			listDialog.setAdapter(new ListDialogAdapter(mActivity, item2));
		}
		
		listDialog.serOnSimpleListItemClikListener(new onSimpleListItemClickListener() {
			
			@Override
			public void onItemClick(int postion) {
				listDialog.dismiss();
				switch (postion) {
				case 0:
					// Position 0 means copy when the comment has text. For a voice comment the
					// menu is item3, whose only entry, at position 0, is delete.
					if (fdata.getInfo().length() > 0) {
						Common.copy(fdata.getInfo(), mActivity);
					}else{
						deleteComment(fdata.getId(), listPostion);
					}
					break;
				case 1:
					deleteComment(fdata.getId(), listPostion);
					break;
				default:
					break;
				}
			}
		});
		listDialog.show();
	}
	
	/**
	 * Sends the news id in arg1 and the comment id in arg2 with what set to DELETE_NEWS_COMMENT;
	 * the handler's owner performs the delete and updates the list.
	 */
	private void deleteComment(int cid, int position) {
		Message msg = new Message();
		msg.what = FamilyNewsActivity.DELETE_NEWS_COMMENT;
		msg.arg1 = fdata.getId();
		msg.arg2 = cid;
		handler.sendMessage(msg);
	}
	
	protected void removeListItem(View rowView, final int positon) {
	}

	/**
	 * One-shot listener that starts the shared animation ad and then unregisters itself; returning
	 * true lets the draw proceed.
	 */
	ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener(){
        @Override
        public boolean onPreDraw() {
                  ad.start();
                  mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                  return true;
        }
	};

	class ViewHolder{
		LinearLayout ll_fn_comment_item;
		TextView tv_fn_comment_name;
		TextView tv_fn_comment_info;
		
		TextView tv_aud_len;
		RelativeLayout btn_play;
		ImageView iv_status_play;
		ProgressBar pb_fn_loading;
	}
	/**
	 * Clickable nickname span: it opens the profile editor when its id is the signed-in user's,
	 * and otherwise the member detail screen with a bean holding only that id and nickname.
	 */
	class tagClickSpan extends ClickableSpan{
		int id = 0;
		String name = "";
		public tagClickSpan(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		@Override
		public void onClick(View widget) {
			if (widget instanceof TextView) {
				// Any exception from starting the activity is caught and ignored, so a failed tap
				// does nothing.
				try {
					if (userInfoManager.id == this.id) {
						Intent intent = new Intent(mActivity, MyInfoEditActivity.class);
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else{
						MyFamilyMemberBean fd = new MyFamilyMemberBean();
						fd.setId(id);
						fd.setNickname(name);
						Intent intent = new Intent(mActivity, FamilyMemberDetailActivity.class);
						intent.putExtra("data", fd);
						mActivity.startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * Drops the default link underline and draws the name in a fixed opaque blue.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(0xFF076BAE);
		}
	}
}
