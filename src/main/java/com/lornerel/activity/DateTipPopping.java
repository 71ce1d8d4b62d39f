/*
 * Shows a date reminder popup built from the launching intent's title, content, sender id and
 * date, with a day count until that date and its month and day. onCreate reads the extras, fills
 * the views, wires the two buttons and queues a TIP_HIDE message on nHandler that closes the popup
 * after 60 seconds. Cancel, confirm and the timeout each destroy the "datetip" activity group and
 * finish; confirm first opens DateTipActivity with the sender id. onDestroy removes a
 * still-pending TIP_HIDE message.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.util.Common;
import com.lornerel.view.HandyTextView;

import java.util.Date;

public class DateTipPopping extends BaseActivity {

	/**
	 * The message code nHandler acts on; onCreate sends it delayed.
	 */
	public static final int TIP_HIDE = 1;// 隐藏

	HandyTextView tv_message_title;
	HandyTextView tv_message_content;

	Button btn_cancel;
	Button btn_confim;

	String title = "";
	String content = "";
	int sender = 0;
	String item_time = "";// 约会时间

	TextView tv_tip_date;// 提示约会时间
	TextView tv_tip_date_num_tip1;
	TextView tv_tip_date_num;// 时间
	TextView tv_tip_date_num_tip2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_tip_toast);
		// Registered under "datetip" so every close path can end the whole group through
		// destroyGroup("datetip").
		addActToGroup("datetip", DateTipPopping.this);
		try {
			title = getIntent().getStringExtra("title");
			content = getIntent().getStringExtra("content");
			sender = getIntent().getIntExtra("id", 0);
			item_time = Common.getChangeTime(getIntent().getStringExtra(
					"item_time"));
		} catch (Exception e) {
			title = "";
			content = "";
			// "0" keeps the Integer.parseInt calls in initView from failing on this path.
			item_time = "0";
		}

		initView();
		setLister();

		// 60000 ms is 60 seconds, after which handleMessage closes the popup.
		nHandler.sendEmptyMessageDelayed(TIP_HIDE, 60000);
	}

	private void initView() {
		tv_message_title = (HandyTextView) findViewById(R.id.tv_message_title);
		tv_message_content = (HandyTextView) findViewById(R.id.tv_message_content);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_confim = (Button) findViewById(R.id.btn_confim);

		tv_message_title.setText(title + "");
		tv_message_content.setText(content + "");

		tv_tip_date = (TextView) findViewById(R.id.tv_tip_date);
		tv_tip_date_num_tip1 = (TextView) findViewById(R.id.tv_tip_date_num_tip1);
		tv_tip_date_num = (TextView) findViewById(R.id.tv_tip_date_num);
		tv_tip_date_num_tip2 = (TextView) findViewById(R.id.tv_tip_date_num_tip2);

		Date d = new Date();
		int today = Integer.parseInt(Common.getChangeTime(Common
				.sgmdate3((int) (d.getTime() / 1000))));
		int datetime = Integer.parseInt(item_time);
		// Integer division by 86400 truncates toward zero: a difference of 172800 gives 2 ("后"),
		// while 86399 gives 0 and any negative difference gives 0 or less, both shown as "今".
		int day = (datetime - today) / (3600 * 24);

		// Defaults for the word cases; only the numeric branch below shows tip1 and switches the
		// colour to col_e.
		tv_tip_date_num_tip1.setVisibility(View.GONE);
		tv_tip_date_num_tip2.setVisibility(View.VISIBLE);
		tv_tip_date_num.setTextColor(getResources().getColor(R.color.col_f));
		if (day <= 0) {
			tv_tip_date_num.setText("今");
		} else if (day == 1) {
			tv_tip_date_num.setText("明");
		} else if (day == 2) {
			tv_tip_date_num.setText("后");
		} else {
			tv_tip_date_num.setText(day + "");
			tv_tip_date_num_tip1.setVisibility(View.VISIBLE);
			tv_tip_date_num.setTextColor(getResources().getColor(R.color.col_e));
		}

		// The first two "/"-separated pieces of sgmdateMD's text are shown as month and day.
		String Specdate = Common.sgmdateMD(Integer.parseInt(item_time));
		tv_tip_date.setText(Specdate.split("/")[0] + "月"
				+ Specdate.split("/")[1] + "日");
	}

	private void setLister() {
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				DateTipPopping.destroyGroup("datetip");
				myfinish();
			}
		});

		btn_confim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putInt("id", sender);
				openActivity(DateTipActivity.class, bundle);
				DateTipPopping.destroyGroup("datetip");
				myfinish();
			}
		});

	}

	Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TIP_HIDE:
				DateTipPopping.destroyGroup("datetip");
				myfinish();
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Drops a queued TIP_HIDE so the handler does not call myfinish after the activity is
		// destroyed.
		nHandler.removeMessages(TIP_HIDE);
		super.onDestroy();
	}
}
