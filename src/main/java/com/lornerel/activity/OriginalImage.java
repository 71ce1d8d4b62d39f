/*
 * Shows one image full screen with zoom through PhotoViewAttacher, and a single tap closes the
 * screen. initView reads the intent extras first and picks the source: a non-empty "imgurl" extra
 * is decoded as a local file, while an "OriginalImageUrl" extra is treated as a remote address.
 * For a remote image, a temp cache file named by the MD5 of the address plus its extension is
 * decoded if it exists. Otherwise downloadImage fetches it, shows it, writes the cache file and
 * attaches the zoom handler. onDestroy releases the attacher and recycles the bitmap.
 */
package com.lornerel.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.imgCache.core.BitmapDecoder;
import com.lornerel.util.BitmapUtil;
import com.lornerel.util.Common;
import com.lornerel.util.FileUtils;
import com.lornerel.util.MD5Util;
import com.lornerel.util.network.QHttpUtil;
import com.lornerel.view.PhotoViewAttacher;

import java.io.File;

public class OriginalImage extends BaseActivity{
	private ProgressBar loadImage;
	private ImageView showImage;
	private String imageURl;
	private Button delImg;
	private Bitmap showBitmap;
	private PhotoViewAttacher mAttacher;
	/**
	 * Set true only when the "imgurl" extra is non-empty; it sends onCreate to the local-file
	 * branch and shows the delete button.
	 */
	private boolean isDelImg = false;
	/**
	 * Filled either from the cache file or by doInBackground on a worker thread, then read in
	 * onPostExecute on the UI thread.
	 */
	private byte[] data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActToGroup("ALL", this);
		setContentView(R.layout.view_original_image);
		// Must run before the branch below, because it sets imageURl and isDelImg from the intent.
		initView();
		if (!isDelImg && !TextUtils.isEmpty(imageURl)) {
			//加载图片
			File sdimage = new File(MyApplication.FILE_PATH_TEMP+
					MD5Util.encode(imageURl)+FileUtils.getImageFileExtension(imageURl));// 缓存图片文件
			if (!sdimage.exists()) {
				loadImage.setVisibility(View.VISIBLE);
				new downloadImage().execute(imageURl);
			}
			else{
				try {
					data = FileUtils.getBytes(sdimage);
					// Decoded against the screen width and height rather than the image's own
					// size.
					showBitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0, data.length, mScreenWidth, mScreenHeight);
					showImage.setImageBitmap(showBitmap);
					mAttacher = new PhotoViewAttacher(showImage);
				}
				catch (Exception e) {
					e.printStackTrace();
					// 缓存读不出时同没有缓存一样重新下载
					loadImage.setVisibility(View.VISIBLE);
					new downloadImage().execute(imageURl);
				}
				//点击退出
				if (mAttacher != null)
				mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() 
				{
						@Override
						public void onViewTap(View view, float x, float y) 
						{
							finish();
						}
				}); 
			}
		}
		else {
			// Reached when isDelImg is true or imageURl is empty; imageURl is then decoded as a
			// file path.
			showBitmap = BitmapFactory.decodeFile(imageURl);
			showImage.setImageBitmap(showBitmap);
	        mAttacher = new PhotoViewAttacher(showImage);
	        //点击退出
	        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() 
			{
					@Override
					public void onViewTap(View view, float x, float y) 
					{
						finish();
					}
			}); 
		}
		
		//删除按钮
		delImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
				
			}
		});
	}
	
	private void initView(){
		delImg = (Button) findViewById(R.id.btn_delImg);
		loadImage = (ProgressBar) findViewById(R.id.loadimage);
		showImage = (ImageView) findViewById(R.id.imageview);
		// With no extras, imageURl stays null and onCreate takes the file-decode branch.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			imageURl = b.getString("imgurl");
			if (!Common.empty(imageURl)) {
				isDelImg = true;
				delImg.setVisibility(View.VISIBLE);
			}
			else {
				try {
					imageURl = getIntent().getStringExtra("OriginalImageUrl");
					// When a "display" extra exists, finalbitmap shows it first instead of the
					// full address.
					String displayurl = getIntent().getStringExtra("display");
					if (displayurl != null) {
						MyApplication.finalbitmap.display(showImage, displayurl);
					}
					else {
						MyApplication.finalbitmap.display(showImage, imageURl);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
		
		if (showBitmap != null) {
			showBitmap.recycle();
		}
		
		super.onDestroy();
	}
	
	/**
	 * 异步下载显示大图
	 */
	private class downloadImage extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			loadImage.setProgress(values[0]);
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i("doInBackground", params[0]);
			// The result travels through the data field rather than the return value, and
			// onPostExecute reads that field.
			data = QHttpUtil.download_image1(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			try {
				loadImage.setVisibility(View.GONE);
				// 下载成功则在ImageView中显示
				if (data != null) {
					// 设置bitmap数据
					showBitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0,
							data.length, mScreenWidth,mScreenHeight);
					showImage.setImageBitmap(showBitmap);
				} else {
					Log.w("onPostExecute","download null data for display image");
				}
				
				// The cache file is written from the decoded bitmap at quality 100, then checked
				// for existence so the user is told when saving failed.
				String savpic=MyApplication.FILE_PATH_TEMP+
						MD5Util.encode(imageURl)+FileUtils.getImageFileExtension(imageURl);
				BitmapUtil.saveBmp(showBitmap, savpic, 100);
				//判断文件是否存在
				if (!new File(savpic).exists()) {
					Common.tip(OriginalImage.this, "图片保存失败");
				}
				
				// Created only after the bitmap is set, so the attacher wraps the shown image.
				mAttacher = new PhotoViewAttacher(showImage);
		        //点击退出
		        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() 
				{
						@Override
						public void onViewTap(View view, float x, float y) 
						{
							finish();
						}
				}); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
