/*
 * Three-choice prompt built on BaseDialog that shows a title and a message and routes taps on
 * cancel, confirm and a "neglect" area to one IClickCallback. Constructors store the message and
 * title before init, which inflates check_version_dialog, looks up the views, makes the window
 * background transparent and then applies any non-empty text through setMsg and setTitle. onClick
 * calls the callback directly, so setClickCallback has to be called before the dialog is shown.
 */
package com.lornerel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornerel.R;
import com.lornerel.util.Common;
import com.lornerel.view.HandyTextView;

/**
 * 提示对话框
 * 
 */
public class CheckVersionDialog extends BaseDialog implements
		View.OnClickListener {

	private HandyTextView ht_title, ht_content;
	private String mContent, mTitle;
	private Button cancel, confim;
	private RelativeLayout rl_neglect;
	private ImageView iv_neglect;
	private IClickCallback iClickCallback;
	Context mContext;

	/**
	 * Each method matches one clickable view: onConfirm for btn_confim, onNeglect for rl_neglect
	 * and onCancel for btn_cancel.
	 */
	public interface IClickCallback {
		public void onConfirm();

		public void onNeglect();

		public void onCancel();
	}

	public CheckVersionDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CheckVersionDialog(Context context, String msg) {
		super(context);
		mContext = context;
		mContent = msg;
		init();
	}

	public CheckVersionDialog(Context context, String msg, String title) {
		super(context);
		mContext = context;
		mContent = msg;
		mTitle = title;
		init();
	}

	private void init() {
		setContentView(R.layout.check_version_dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		ht_title = (HandyTextView) findViewById(R.id.tv_message_title);
		ht_content = (HandyTextView) findViewById(R.id.tv_message_content);
		rl_neglect = (RelativeLayout) findViewById(R.id.rl_neglect);
		iv_neglect = (ImageView) findViewById(R.id.iv_neglect);
		cancel = (Button) findViewById(R.id.btn_cancel);
		confim = (Button) findViewById(R.id.btn_confim);
		rl_neglect.setOnClickListener(this);
		cancel.setOnClickListener(this);
		confim.setOnClickListener(this);

		// The views are looked up above because setMsg and setTitle write straight into ht_content
		// and ht_title. Common.empty decides whether to skip a text, and a skipped one keeps
		// whatever the layout supplies.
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

	public void setNeglectBackgound(boolean isNeglect) {

	}

	public void setClickCallback(IClickCallback clickCallback) {
		iClickCallback = clickCallback;
	}

	/**
	 * No branch dismisses the dialog, so closing it after a choice is left to the callback.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			iClickCallback.onCancel();
			break;
		case R.id.rl_neglect:
			iClickCallback.onNeglect();
			break;
		case R.id.btn_confim:
			iClickCallback.onConfirm();
			break;
		default:
			break;
		}
	}

	/**
	 * The isShowing guard lets callers dismiss repeatedly, or before show, without reaching the
	 * parent dismiss.
	 */
	@Override
	public void dismiss() {
		if (isShowing()) {
			super.dismiss();
		}
	}
}
