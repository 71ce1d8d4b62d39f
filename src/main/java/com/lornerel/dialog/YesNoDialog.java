/*
 * Yes/no prompt on the same confim_addorcanlce layout: a title, a message, a cancel text view and
 * a confirm button, each button routed to its own nested listener interface. A message or title
 * given to a constructor is stored first, then applied in init after the views are found, provided
 * Common.empty reports it non-empty. The dialog does not close on either tap, so the listeners
 * decide when to call dismiss, which reaches the parent only while the dialog is showing.
 */
package com.lornerel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornerel.R;
import com.lornerel.util.Common;
import com.lornerel.view.HandyTextView;

/**
 * 提示对话框
 * 
 */
public class YesNoDialog extends BaseDialog implements View.OnClickListener {

	private static YesNoDialog tipDialog;

	private HandyTextView ht_title, ht_content;
	private String mContent, mTitle;

	private TextView cancel;
	private Button confim;
	
	private onSimpleOnClicklListener mOnClickListener;

	private onSimpleOnCancelListener mOnCancelListener;

	public YesNoDialog(Context context) {
		super(context);
		init();
	}

	public YesNoDialog(Context context, String msg) {
		super(context);
		mContent = msg;
		init();
	}

	public YesNoDialog(Context context, String msg, String title) {
		super(context);
		mContent = msg;
		mTitle = title;
		init();
	}

	/**
	 * The views must be found before setMsg and setTitle run, because both write straight into the
	 * text views.
	 */
	private void init() {
		setContentView(R.layout.confim_addorcanlce);
		ht_title = (HandyTextView) findViewById(R.id.tv_message_title);
		ht_content = (HandyTextView) findViewById(R.id.tv_message_content);
		cancel = (TextView) findViewById(R.id.btn_cancel);
		confim = (Button) findViewById(R.id.btn_confim);
		cancel.setOnClickListener(this);
		confim.setOnClickListener(this);

		if (!Common.empty(mContent)) {
			setMsg(mContent);
		}
		if (!Common.empty(mTitle)) {
			setTitle(mTitle);
		}
	}

	public void setConfimButtonText(String confimString) {
		confim.setText(confimString);
	}

	public void setMsg(String msg) {
		this.mContent = msg;
		ht_content.setText(mContent);
	}

	public void setTitle(String title) {
		this.mTitle = title;
		ht_title.setText(mTitle);
	}

	public void setCancelBackgound(int res) {
		cancel.setBackgroundResource(res);
	}

	public void setConfimBackgound(int res) {
		confim.setBackgroundResource(res);
	}

	public void setOnConfimClickListener(onSimpleOnClicklListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public void setOnCancelListener(onSimpleOnCancelListener onCancelListener) {
		mOnCancelListener = onCancelListener;
	}

	/**
	 * init registers this listener only on btn_cancel and btn_confim. Each button's listener must
	 * be set before its tap, since it is called directly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			mOnCancelListener.onCancel();
			break;
		case R.id.btn_confim:
			mOnClickListener.onClick();
			break;
		default:
			break;
		}
	}

	@Override
	public void dismiss() {
		if (this.isShowing()) {
			super.dismiss();
		}
	}

	public interface onSimpleOnClicklListener {
		public void onClick();
	}

	public interface onSimpleOnCancelListener {
		public void onCancel();
	}

}
