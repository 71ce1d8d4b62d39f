/*
 * Confirm/cancel prompt built from the confim_addorcanlce layout, with a title, a message, a
 * cancel text view and a confirm button. Constructors store the optional message and title and
 * then call init, which looks up the views before applying any non-empty text, so setMsg and
 * setTitle work both during and after construction. Each button's tap goes to its own nested
 * listener interface. Neither tap closes the dialog, and dismiss ignores calls while the dialog is
 * hidden.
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
public class TipDialog extends BaseDialog implements View.OnClickListener {

	private static TipDialog tipDialog;

	private HandyTextView ht_title, ht_content;
	private String mContent, mTitle;

	private TextView cancel;
	private Button confim;
	
	private onSimpleOnClicklListener mOnClickListener;

	private onSimpleOnCancelListener mOnCancelListener;

	public TipDialog(Context context) {
		super(context);
		init();
	}

	public TipDialog(Context context, String msg) {
		super(context);
		mContent = msg;
		init();
	}

	public TipDialog(Context context, String msg, String title) {
		super(context);
		mContent = msg;
		mTitle = title;
		init();
	}

	private void init() {
		setContentView(R.layout.confim_addorcanlce);
		ht_title = (HandyTextView) findViewById(R.id.tv_message_title);
		ht_content = (HandyTextView) findViewById(R.id.tv_message_content);
		cancel = (TextView) findViewById(R.id.btn_cancel);
		confim = (Button) findViewById(R.id.btn_confim);
		cancel.setOnClickListener(this);
		confim.setOnClickListener(this);

		// Common.empty decides which texts are applied; a skipped text keeps whatever the layout
		// defines.
		if (!Common.empty(mContent)) {
			setMsg(mContent);
		}
		if (!Common.empty(mTitle)) {
			setTitle(mTitle);
		}
	}

	/**
	 * These setters act on views looked up in init, so they can be used as soon as a constructor
	 * returns.
	 */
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
	 * Both listeners are called without checks, so they must be set before the dialog is shown.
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
