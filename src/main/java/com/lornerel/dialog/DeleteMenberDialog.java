/*
 * Single-action dialog from dialog_delete: a tap on btn_delete_member calls the registered
 * onSimpleOnMListener and then dismisses the dialog. onClick calls the listener directly, so
 * setOnMListener must be called before the user taps.
 */
package com.lornerel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lornerel.R;

/**
 *删除对话框
 * 
 */
public class DeleteMenberDialog extends BaseDialog implements
		View.OnClickListener {

	private TextView btn_delete_member;
	private onSimpleOnMListener mOnMListener;

	public DeleteMenberDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		setContentView(R.layout.dialog_delete);
		btn_delete_member = (TextView) findViewById(R.id.btn_delete_member);
		btn_delete_member.setOnClickListener(this);
	}

	public void setOnMListener(onSimpleOnMListener onMListener) {
		mOnMListener = onMListener;
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete_member:
			mOnMListener.onM();
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * The isShowing check makes a second dismiss, or one made before show, do nothing.
	 */
	@Override
	public void dismiss() {
		if (this.isShowing()) {
			super.dismiss();
		}
	}

	public interface onSimpleOnMListener {
		public void onM();
	}
	
}
