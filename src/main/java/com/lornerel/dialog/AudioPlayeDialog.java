/*
 * Dialog that shows the dialog_audio_playe layout and lets callers register confirm and cancel
 * callbacks through its nested interfaces. Each constructor stores the optional message and title,
 * then calls init, which only sets the content view. onClick has an empty body, so this class
 * never invokes the stored listeners.
 */
package com.lornerel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.lornerel.R;

public class AudioPlayeDialog extends Dialog implements View.OnClickListener {

	private static AudioPlayeDialog tipDialog;

	private String mContent;

	private String mTitle;

	private onSimpleOnClicklListener mOnClickListener;

	private onSimpleOnCancelListener mOnCancelListener;

	public AudioPlayeDialog(Context context) {
		super(context);
		init();
	}

	public AudioPlayeDialog(Context context, String msg) {
		super(context);
		mContent = msg;
		init();
	}

	public AudioPlayeDialog(Context context, String msg, String title) {
		super(context);
		mContent = msg;
		mTitle = title;
		init();
	}

	/**
	 * All three constructors share this method, so the layout is set once, after any message and
	 * title fields are assigned.
	 */
	private void init() {
		setContentView(R.layout.dialog_audio_playe);
	}

	public void setOnConfimClickListener(
			onSimpleOnClicklListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	
	public void setOnCancelListener(
			onSimpleOnCancelListener onCancelListener) {
		mOnCancelListener = onCancelListener;
	}

	

	@Override
	public void onClick(View v) {
	}

	

	public interface onSimpleOnClicklListener {
		public void onClick();
	}
	
	public interface onSimpleOnCancelListener {
		public void onCancel();
	}

}
