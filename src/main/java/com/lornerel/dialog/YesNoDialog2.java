/*
 * Yes/no prompt from the yes_no_dialog2 layout. Beyond the title and message, it adds a second
 * message line that starts hidden and a cancel button that can be hidden along with line_1.
 * Constructors store the optional message and title and call init, which finds the views, hides
 * the second line and applies any non-empty text. setMsg2 reveals the second line with its text,
 * and setHideCancel leaves only the confirm button. Taps go to the two nested listeners without
 * closing the dialog.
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
public class YesNoDialog2 extends BaseDialog implements View.OnClickListener {

	private static YesNoDialog2 tipDialog;

	private HandyTextView ht_title, ht_content,ht_content2;
	private String mContent, mTitle;

	private TextView cancel;
	private Button confim;
	private View line_1;
	
	private onSimpleOnClicklListener mOnClickListener;

	private onSimpleOnCancelListener mOnCancelListener;

	public YesNoDialog2(Context context) {
		super(context);
		init();
	}

	public YesNoDialog2(Context context, String msg) {
		super(context);
		mContent = msg;
		init();
	}

	public YesNoDialog2(Context context, String msg, String title) {
		super(context);
		mContent = msg;
		mTitle = title;
		init();
	}

	private void init() {
		setContentView(R.layout.yes_no_dialog2);
		ht_title = (HandyTextView) findViewById(R.id.tv_message_title);
		ht_content = (HandyTextView) findViewById(R.id.tv_message_content);
		ht_content2 = (HandyTextView) findViewById(R.id.tv_message_conten2);
		// The line stays hidden until setMsg2 is called, so a dialog with one message shows no
		// empty extra line.
		ht_content2.setVisibility(View.GONE);
		cancel = (TextView) findViewById(R.id.btn_cancel);
		line_1 = findViewById(R.id.line_1) ;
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
	
	/**
	 * Hides line_1 together with the cancel button. No method here makes either visible again, so
	 * this lasts for the dialog's life.
	 */
	public void setHideCancel(){
		cancel.setVisibility(View.GONE);
		line_1.setVisibility(View.GONE);
	}
	
	public void setcancelButtonText(String confimString) {
		cancel.setText(confimString);
	}
	public void setConfimButtonText(String confimString) {
		confim.setText(confimString);
	}

	public void setMsg(String msg) {
		this.mContent = msg;
		ht_content.setText(mContent);
	}

	/**
	 * Unlike setMsg, this keeps no copy of the text in a field; it only makes the second line
	 * visible and sets its text.
	 */
	public void setMsg2(String msg) {
		ht_content2.setVisibility(View.VISIBLE);
		ht_content2.setText(msg);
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
	 * Both listeners are called directly, so they must be set before the user taps.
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
