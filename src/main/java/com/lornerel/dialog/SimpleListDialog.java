/*
 * List dialog that shows a caller-supplied BaseAdapter in simple_list and forwards a row tap, as
 * its position, to onSimpleListItemClickListener. Cancel reuses TipDialog's
 * onSimpleOnCancelListener type. The adapter is kept in mAdapter so notifyDataSetChanged can
 * refresh the list after the caller changes the data. Neither an item tap nor cancel dismisses the
 * dialog.
 */
package com.lornerel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornerel.R;
import com.lornerel.view.HandyTextView;

/**
 * 简约列表
 * 
 */
public class SimpleListDialog extends BaseDialog implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView list;

	private TextView cancel;

	private HandyTextView title;
	private onSimpleListItemClickListener monSimpleListItemClickListener;

	private TipDialog.onSimpleOnCancelListener mOnCancelListener;

	private BaseAdapter mAdapter;

	public SimpleListDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		setContentView(R.layout.simplelist);
		cancel = (TextView) findViewById(R.id.btn_cancel);
		title = (HandyTextView) findViewById(R.id.tv_message_title);
		list = (ListView) findViewById(R.id.simple_list);
		list.setOnItemClickListener(this);
		cancel.setOnClickListener(this);

	}

	/**
	 * A null adapter is stored but not set on the list, so the list keeps any adapter it already
	 * had.
	 */
	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		if (adapter != null) {
			list.setAdapter(mAdapter);
		}

	}

	public void notifyDataSetChanged() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	public void serOnSimpleListItemClikListener(
			onSimpleListItemClickListener onSimpleListItemClickListener) {
		this.monSimpleListItemClickListener = onSimpleListItemClickListener;
	}

	public void setOnCancelListener(
			TipDialog.onSimpleOnCancelListener onCancelListener) {
		mOnCancelListener = onCancelListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// The cancel listener is called directly, so it must be set before the tap; the dialog
			// stays open unless the listener closes it.
			mOnCancelListener.onCancel();

			break;

		default:
			break;
		}
	}





	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Taps made before a listener is set are ignored; position is the row index the ListView
		// reports.
		if (monSimpleListItemClickListener!=null) {
			monSimpleListItemClickListener.onItemClick(position);
		}
		
	}
	
	public interface onSimpleListItemClickListener {
		public void onItemClick(int position);
	}

	

}
