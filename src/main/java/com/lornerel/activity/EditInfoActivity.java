/*
 * Edits one profile value chosen by the "type" extra (nickname, 称呼 or birthday), starting from the
 * "currentData" extra. onCreate must find the content views before setLister wires bt_save, and
 * initTopView must run before initData because initData writes the title into top_title. Saving
 * validates the input (three number fields for a birthday, Common.checkName otherwise); a
 * non-empty value that differs from currentData goes back to the caller as the "rdata" extra with
 * RESULT_OK, otherwise the activity finishes without setting a result. SubmitData turns a server
 * response code into a toast tip.
 */
package com.lornerel.activity;

import android.content.Intent;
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
import com.lornerel.util.VAR;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑信息
 * 
 */
public class EditInfoActivity extends BaseActivity {
	private ImageView iv_top_left;
	private LinearLayout iv_top_left2;
	private TextView top_title;

	private LinearLayout top_title2;
	private ImageView iv_top_right;

	private EditText et_content;
	private Button bt_save;
	/**
	 * Matched against VAR.EDIT_NICKNAME, EDIT_INNERNAME and EDIT_BIRTH; any other value leaves
	 * both inputs as the layout sets them, and saving then goes through the name check.
	 */
	int type = 0;
	/**
	 * The save handler compares its exact text with the new value to decide whether anything is
	 * returned.
	 */
	String currentData = "";
	// 出生
	LinearLayout ll_edt_birth;
	private EditText edt_year;
	private EditText edt_month;
	private EditText edt_day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info);
		initView();
		setLister();
		initTopView();
		initData();
	}

	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left2.setVisibility(View.GONE);

		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		// Cleared here; initData sets the real title for the known types.
		top_title.setText("");
		
		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.GONE);
		iv_top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();

			}
		});

	}

	private void initView() {
		et_content = (EditText) findViewById(R.id.et_content);
		bt_save = (Button) findViewById(R.id.bt_save);

		// 出生
		ll_edt_birth = (LinearLayout) findViewById(R.id.ll_edt_birth);
		edt_year = (EditText) findViewById(R.id.edt_year);
		edt_month = (EditText) findViewById(R.id.edt_month);
		edt_day = (EditText) findViewById(R.id.edt_day);

	}

	private void initData() {
		// The caller must supply the extras; "type" and "currentData" are read with no fallback.
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");
		currentData = bundle.getString("currentData");

		switch (type) {
		case VAR.EDIT_NICKNAME:
			top_title.setText("修改昵称");
			et_content.setVisibility(View.VISIBLE);
			ll_edt_birth.setVisibility(View.GONE);
			et_content.setText(currentData);
			break;
		case VAR.EDIT_INNERNAME:
			top_title.setText("修改称呼");
			et_content.setVisibility(View.VISIBLE);
			ll_edt_birth.setVisibility(View.GONE);
			et_content.setText(currentData);
			break;
		case VAR.EDIT_BIRTH:
			top_title.setText("修改生日");
			et_content.setVisibility(View.GONE);
			ll_edt_birth.setVisibility(View.VISIBLE);
			try {
				if (!Common.empty(currentData)) {
					// Expects "year-month-day", e.g. "1990-5-12" fills 1990, 5 and 12; with fewer
					// than three parts the exception is swallowed and the fields already filled
					// keep their text.
					String[] birthDate = currentData.split("-");
					edt_year.setText(birthDate[0]);
					edt_month.setText(birthDate[1]);
					edt_day.setText(birthDate[2]);
				}
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}

		// 设置光标位置
		et_content.setSelection(et_content.getText().length());
	}

	private void setLister() {
		bt_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_content.getText().toString().trim();

				if (type == VAR.EDIT_BIRTH) {
					// 修改生日
					String year = edt_year.getText().toString().trim();
					// The birthday rules are: year exactly 4 characters, month non-empty and from
					// 1 to 12, day non-empty and from 1 to 31. The limits are checked only after
					// both values are parsed.
					if (year.length() != 4) {
						Common.tip(EditInfoActivity.this, "请输入正确的年");
						return;
					}
					String month = edt_month.getText().toString().trim();
					if (month.length() < 1) {
						Common.tip(EditInfoActivity.this, "请输入正确的月份");
						return;
					}
					int m = Integer.parseInt(month);
					String day = edt_day.getText().toString().trim();
					if (day.length() < 1) {
						Common.tip(EditInfoActivity.this, "请输入正确的日");
						return;
					}
					int d = Integer.parseInt(day);

					if (m < 1 || m > 12) {
						Common.tip(EditInfoActivity.this, "请输入正确的月份");
						return;
					}

					if (d < 1 || d > 31) {
						Common.tip(EditInfoActivity.this, "请输入正确的日");
						return;
					}

					// Rebuilt from the parsed ints, so leading zeros drop: "1990", "05", "07"
					// become "1990-5-7", which no longer equals a currentData of "1990-05-07" and
					// is therefore returned.
					content = year + "-" + m + "-" + d;
				} else {
					content = et_content.getText().toString().trim();
					// A result of -1 or -2 rejects the name with a tip; any other value accepts
					// it.
					int er = Common.checkName(content);
					switch (er) {
					case -1:
						Common.tip(EditInfoActivity.this, "名字只能是汉字、数字、字母组合");
						return;
					case -2:
						Common.tip(EditInfoActivity.this, "姓名长度不符合要求");
						return;
					}
				}

				// Empty or unchanged content only finishes, so the caller gets the default
				// RESULT_CANCELED and no "rdata".
				if (!Common.empty(content)
						&& !currentData.equals(content)) {
					// 返回修改的信息
					Intent intent = new Intent();
					intent.putExtra("rdata", content);
					setResult(RESULT_OK, intent);
					myfinish();
				} else {
					myfinish();
				}
			}

		});
	}

	private final MyTextWatcher textWatcher = new MyTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String content = et_content.getText().toString().trim();
			Common.empty(content);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};

	/**
	 * 提交资料
	 */
	protected class SubmitData extends AsyncHandle {

		@Override
		protected String runTask(Map<String, Object> request) {
			return "";
		}

		@Override
		protected void handleData(JSONObject response,
				Map<String, Object> request) throws JSONException {
			// getInt throws JSONException when "code" is absent, and handleData passes it on as
			// declared.
			int code = response.getInt("code");
			if (code == ErrorCode.OK) {
				Common.tip(EditInfoActivity.this, "上传资料成功");
				myfinish();
			} else {
				Common.tip(EditInfoActivity.this, ErrorCode.GetErrorMsg(code));
			}
		}

		@Override
		protected void errorFinally(Map<String, Object> request) {
			// Only shows a failure tip and does not finish, so the user stays on the edit screen.
			Common.tip(EditInfoActivity.this, "上传资料失败");
		}

	}
}
