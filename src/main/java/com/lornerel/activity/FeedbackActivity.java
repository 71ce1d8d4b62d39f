/*
 * Lets the user type feedback and submit it to the server. The submit button trims the text,
 * stores it in content and, when it has at least five characters, starts SubmitFeedback with a
 * progress dialog; runTask reads that shared content field rather than a parameter map. An OK
 * reply shows a tip and closes the screen, while any other code shows the mapped error and leaves
 * the text for another try.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.util.AsyncHandle;
import com.lornerel.util.Common;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.MyTextWatcher;
import com.lornerel.web.nnSyncApi;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity{
	
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;
	private ImageView iv_top_right;
	private LinearLayout top_title2;
	private EditText et_feedback_content;
	private Button bt_feedback_submit;
	
	/**
	 * Assigned only by the submit click and read by SubmitFeedback.runTask, so it holds the text
	 * as it was when submit was pressed.
	 */
	String content = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// initView runs before setLister, which attaches the click listener to the button found
		// there.
		initView();
		setLister();
		initTopView ();
	}
	
	private void initTopView () {
		
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);
		
		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("反馈");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		
		iv_top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}
	
	private void initView () {
		et_feedback_content = (EditText) findViewById(R.id.et_feedback_content);
		bt_feedback_submit = (Button) findViewById(R.id.bt_feedback_submit);
		et_feedback_content.addTextChangedListener(textWatcher);
	}
	
	private void setLister () {
		bt_feedback_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				content = et_feedback_content.getText().toString().trim();
				// Length is counted after trim, so "  abc  " counts as 3 and is rejected.
				if (content.length()<5) {
					Common.tip(FeedbackActivity.this, "反馈信息不能少于5个字");
				} else {
					// No parameter map is passed because the text reaches the task through the
					// content field.
					new SubmitFeedback().init(FeedbackActivity.this, null, true, "提交中...").execute();
				}
			}
		});
	}
	
	
	
	private MyTextWatcher textWatcher = new MyTextWatcher() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
		}
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			Common.empty(et_feedback_content.getText().toString().trim());
		}
	};
	
	
	
	/**
	 * 意见反馈
	 *
	 */
	protected class SubmitFeedback extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> paramMap) {
			return nnSyncApi.feedbacks(content);
		}

		@Override
		protected void handleData(JSONObject paramJSONObject,
				Map<String, Object> paramMap) throws JSONException {
			int retCode = paramJSONObject.getInt("code");
			if (retCode == ErrorCode.OK) {
				Common.tip(FeedbackActivity.this, "提交反馈意见成功");
				myfinish();
			} else {
				Common.tip(FeedbackActivity.this, ErrorCode.GetErrorMsg(retCode));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> paramMap) {
			Common.tip(FeedbackActivity.this, "提交反馈意见失败");

		}

	}
}
