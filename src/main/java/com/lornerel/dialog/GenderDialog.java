/*
 * Two-choice picker that marks the current option with a check image and reports a tap to one of
 * two separate listeners. init compares the value passed to the constructor with "M" and "F" to
 * set the two images' visibility. onClick calls the listeners directly and then dismisses, so both
 * listeners must be set before the user taps.
 */
package com.lornerel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornerel.R;

/**
 * 操作选择框
 * 
 */
public class GenderDialog extends BaseDialog implements View.OnClickListener {

	private RelativeLayout ll_man;
	private RelativeLayout ll_woman;
	private onSimpleOnManListener mOnManListener;
	private onSimpleOnWomanListener mOnWomanListener;
	ImageView iv_man;
	ImageView iv_woman;
	String currentData = "";
	public GenderDialog(Context context,String data) {
		super(context);
		currentData = data;
		init();
	}

	private void init() {
		setContentView(R.layout.dialog_gender);
		ll_man = (RelativeLayout) findViewById(R.id.ll_man);
		ll_woman = (RelativeLayout) findViewById(R.id.ll_woman);
		ll_man.setOnClickListener(this);
		ll_woman.setOnClickListener(this);
		iv_man = (ImageView) findViewById(R.id.iv_man);
		iv_woman = (ImageView) findViewById(R.id.iv_woman);
		// Only exactly "M" or "F" marks an image; any other value, including null or empty, shows
		// neither. For example, "m" shows none, because equals is case-sensitive.
		if("M".equals(currentData)){
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.INVISIBLE);
		}else if("F".equals(currentData)){
			iv_man.setVisibility(View.INVISIBLE);
			iv_woman.setVisibility(View.VISIBLE);
		}else{
			iv_man.setVisibility(View.INVISIBLE);
			iv_woman.setVisibility(View.INVISIBLE);
		}
	}

	public void setOnManListener(onSimpleOnManListener onMListener) {
		mOnManListener = onMListener;
	}
	public void setOnWoManlListener(onSimpleOnWomanListener onWListener) {
		mOnWomanListener = onWListener;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// The images are updated before the listener runs and the dialog closes, so the mark
		// matches the choice if the same dialog is shown again.
		case R.id.ll_man:
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.INVISIBLE);
			mOnManListener.onMan();
			dismiss();
			break;
		case R.id.ll_woman:
			iv_man.setVisibility(View.INVISIBLE);
			iv_woman.setVisibility(View.VISIBLE);
			mOnWomanListener.onWoman();
			dismiss();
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

	public interface onSimpleOnManListener {
		public void onMan();
	}
	
	public interface onSimpleOnWomanListener {
		public void onWoman();
	}
	
}
