/*
 * Lets the user crop and rotate an image for a new profile picture. init() decodes the file named
 * by the "path" extra, sized using the screen dimensions, and resetImageView hands it to a
 * CropImage bound to the CropImageView and to the progress handler. The side buttons rotate
 * through CropImage, and the confirm icon saves the crop at quality 100 into the temp folder and
 * returns its path as the "path" result extra. A missing or unreadable image ends the screen with
 * RESULT_CANCELED.
 */
package com.lornerel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.util.BitmapUtil;
import com.lornerel.util.Common;
import com.lornerel.view.CropImage;
import com.lornerel.view.CropImageView;

/**
 * 更改头像图片裁剪
 * 
 */
public class ImageFilterCropActivity extends BaseActivity {
	private CropImageView mDisplay;// 显示图片
	private CropImage mCropImage;// 功能类

	private ProgressBar mProgressBar;// 进度条
	private Bitmap mBitmap;
	private String mPath;

	private LinearLayout mLeft;
	private LinearLayout mRight;

	/**
	 * SHOW_PROGRESS and REMOVE_PROGRESS are the what values handled by handler, which is given to
	 * CropImage in resetImageView.
	 */
	public static final int SHOW_PROGRESS = 0;
	public static final int REMOVE_PROGRESS = 1;
	private ImageView iv_top_left; // 返回
	private LinearLayout iv_top_left2;
	private ImageView iv_top_right; // 确定
	private TextView top_title;
	private LinearLayout top_title2;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case REMOVE_PROGRESS:
				// Removing pending SHOW_PROGRESS messages keeps a delayed show from making the bar
				// visible again after it was hidden.
				handler.removeMessages(SHOW_PROGRESS);
				mProgressBar.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagefilter_cut);
		addActToGroup("ALL", this);
		findViewById();
		setListener();
		init();
		initTopView();

	}



	/**
	 * 初始化bar上的控件
	 */
	private void initTopView() {
		iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
		iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left.setImageResource(R.drawable.cancel);
		iv_top_left2.setVisibility(View.GONE);
		top_title = (TextView) findViewById(R.id.top_title);
		top_title2 = (LinearLayout) findViewById(R.id.top_title2);
		top_title.setVisibility(View.VISIBLE);
		top_title2.setVisibility(View.GONE);
		top_title.setText("修改头像");

		iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
		iv_top_right.setVisibility(View.VISIBLE);
		iv_top_right.setImageResource(R.drawable.yes);

		iv_top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myfinish();
			}
		});

		iv_top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If saveBmp returns null, the result is still RESULT_OK but carries no "path"
				// extra, so callers must check for the extra before using it.
				String path = BitmapUtil.saveBmp(mCropImage.cropAndSave(),
						MyApplication.FILE_PATH_TEMP,
						USER_HEAD_IMAGE_DEFAULT, 100);
				// 返回裁剪后图片的保存路径
				Intent intent = new Intent();
				if (path != null) {
					intent.putExtra("path", path);
				}
				setResult(RESULT_OK, intent);
				myfinish();
			}
		});
	}

	private void findViewById() {
		mDisplay = (CropImageView) findViewById(R.id.imagefilter_crop_display);
		mProgressBar = (ProgressBar) findViewById(R.id.imagefilter_crop_progressbar);
		mLeft = (LinearLayout) findViewById(R.id.imagefilter_crop_left);
		mRight = (LinearLayout) findViewById(R.id.imagefilter_crop_right);

	}

	private void setListener() {
		mLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Left passes 270 and right 90 degrees, the two quarter turns in opposite
				// directions.
				mCropImage.startRotate(270f);

			}
		});

		mRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCropImage.startRotate(90f);

			}
		});

	}

	private void init() {
		mPath = getIntent().getStringExtra("path");
		try {
			mBitmap = BitmapUtil.createBitmap(mPath, mScreenHeight,
					mScreenWidth);
			// Both a null bitmap and an exception end the screen with RESULT_CANCELED, so the
			// caller gets no path in either case.
			if (mBitmap == null) {
				Common.tip(ImageFilterCropActivity.this, "图片为空");
				setResult(RESULT_CANCELED);
				myfinish();
				return;
			}

			// resetImageView runs only once a bitmap exists; it creates mCropImage, which the
			// rotate and confirm listeners use.
			resetImageView(mBitmap);
		} catch (Exception e) {
			Common.tip(ImageFilterCropActivity.this, "图片有误");
			setResult(RESULT_CANCELED);
			myfinish();
			return;
		}
	}

	private void resetImageView(Bitmap b) {
		mDisplay.clear();
		mDisplay.setImageBitmap(b);
		mDisplay.setImageBitmapResetBase(b, true);
		// A new CropImage is built for every bitmap shown, wired to mDisplay and the progress
		// handler, and crop(b) then starts cropping on that bitmap.
		mCropImage = new CropImage(this, mDisplay, handler);
		mCropImage.crop(b);
	}

}
