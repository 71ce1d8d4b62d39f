/*
 * Shows a set of images in a swipeable pager. The first image uses the URL passed as "display",
 * and the other URLs are derived from it. Each page first shows its small thumbnail. When the page
 * is selected, a larger image is loaded from a temp cache file named from the MD5 of the big URL,
 * or downloaded by downloadImage and then saved to that file. The lists picurList, listViews,
 * listImaViews and progressBar run in parallel and are indexed by page position. DownloadingMap
 * holds positions with a download in progress, so selecting a page again does not start a second
 * download. Tapping a loaded large image closes the screen.
 */
package com.lornerel.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.imgCache.core.BitmapDecoder;
import com.lornerel.photo.ViewPagerFixed;
import com.lornerel.util.BitmapUtil;
import com.lornerel.util.Common;
import com.lornerel.util.FileUtils;
import com.lornerel.util.MD5Util;
import com.lornerel.util.network.QHttpUtil;
import com.lornerel.view.PhotoViewAttacher;
import com.lornerel.view.ViewPagerScroller;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 多图查看
 * 
 */
public class MorePicShow extends BaseActivity {

	ViewPager viewpage;
	String picurl = "";
	int picnum = 0;// 图片数量
	int curpic = 0;// 当前图片
	TextView tv_pic_num;

	private MyPageAdapter adapter; // 滑动切换帧
	private ViewPagerFixed pager; // 自定义的 滑动图层
	private ArrayList<View> listViews = null; // 多图层
	private ArrayList<ImageView> listImaViews = null; // 多图层
	private ArrayList<ProgressBar> progressBar = null; // 多图层

	/**
	 * initListViews appends to this list and the three view lists together, so position i refers
	 * to the same image in all four.
	 */
	private ArrayList<String> picurList = null; // 链接列表
	/**
	 * Keys are page positions whose download has started; the values are always the empty string.
	 * onPostExecute removes the key once the saved file is written.
	 */
	private Map<Integer, String> DownloadingMap = new HashMap<Integer, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_pic_show);
		initView();
	}

	private void initView() {
		picurl = getIntent().getStringExtra("display");
		picnum = getIntent().getIntExtra("picnum", 0);
		// curpic is zero-based while the counter is one-based. For example, curpic 2 with picnum 5
		// shows "3/5".
		curpic = getIntent().getIntExtra("curpic", 0);
		pager = (ViewPagerFixed) findViewById(R.id.gallery01);
		pager.setOnPageChangeListener(pageChangeListener);
		tv_pic_num = (TextView) findViewById(R.id.tv_pic_num);
		tv_pic_num.setText(String.valueOf(curpic + 1) + "/" + picnum);
		initImagesSmall();
		// initImagesSmall must run first, because the adapter reads listViews.size() only once, in
		// its constructor.
		adapter = new MyPageAdapter(listViews);
		pager.setAdapter(adapter);
		pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_10_dip));
		pager.setCurrentItem(curpic);
		// Called directly so the opening page loads its large image without waiting for a
		// page-change event.
		initImagesBig(curpic);
		adapter.notifyDataSetChanged();
		initViewPagerScroll();//修改viewpager滑动速度
	}

	/**
	 * ViewPager切换页面的监听方法
	 */
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			tv_pic_num.setText(String.valueOf(arg0 + 1) + "/" + picnum);
			initImagesBig(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};

	/**
	 * 修改viewpager滑动速度
	 */
	private void initViewPagerScroll() {
		try {
			// Replaces ViewPager's private mScroller with a ViewPagerScroller through reflection.
			// Any failure is ignored, and the pager keeps its default scroller.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			ViewPagerScroller scroller = new ViewPagerScroller(pager.getContext());
			mScroller.set(pager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * 生成所有图片的页面，显示缩略图
	 */
	private void initImagesSmall() {
		// Drops the last four characters, normally the extension, so picurl must be non-null and
		// at least four characters long. For example, "a/b.jpg" with picnum 3 gives "a/b.jpg",
		// "a/b_1.jpg" and "a/b_2.jpg". The picnum == 1 branch does the same as the loop's first
		// pass.
		String picPath = picurl.substring(0, picurl.length() - 4);
		if (picnum == 1) {
			initListViews(picurl);
		} else {
			for (int i = 0; i < picnum; i++) {
				if (i == 0) {
					initListViews(picurl);
				} else {
					initListViews(picPath + "_" + i + ".jpg");
				}
			}
		}

	}

	/**
	 * 获取网络图片
	 */
	private void initImagesBig(int p) {
		String imDUrl = Common.getPublicImagesBigUrl(picurList.get(p));
		// The cache name is FILE_PATH_TEMP plus the MD5 of the big URL plus its extension.
		// onPostExecute builds the same name, so a downloaded image is found here the next time.
		String LimDUrl = MyApplication.FILE_PATH_TEMP + MD5Util.encode(imDUrl) + FileUtils.getImageFileExtension(imDUrl);
		File sdimage = new File(LimDUrl);
		if (!sdimage.exists()) {
			progressBar.get(p).setVisibility(View.VISIBLE);
			// Only the first request for a position starts a download. While it runs, later
			// selections only show the progress bar.
			if (!DownloadingMap.containsKey(p)) {
				DownloadingMap.put(p, "");
				new downloadImage(p).execute(imDUrl);
			}
		} else {
			progressBar.get(p).setVisibility(View.GONE);
			PhotoViewAttacher mAttacher = null;
			try {
				byte data[] = FileUtils.getBytes(sdimage);
				Bitmap showBitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0, data.length, mScreenWidth, mScreenHeight);
				listImaViews.get(p).setImageBitmap(showBitmap);
				mAttacher = new PhotoViewAttacher(listImaViews.get(p));
			} catch (Exception e) {
				e.printStackTrace();
				// 缓存读不出时同没有缓存一样重新下载
				progressBar.get(p).setVisibility(View.VISIBLE);
				if (!DownloadingMap.containsKey(p)) {
					DownloadingMap.put(p, "");
					new downloadImage(p).execute(imDUrl);
				}
			}
			// An attacher exists only when decoding succeeded, so tap-to-close is set up only on a
			// shown large image.
			if (mAttacher != null)
			mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
		}
		// Because getItemPosition always returns POSITION_NONE, this call makes the pager drop and
		// re-add its live pages, so they show the new bitmap.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 读取图片链接，并读取缩略图进行显示
	 * 
	 * @param url
	 */
	private void initListViews(String url) {
		if (listViews == null) {
			listViews = new ArrayList<View>();
		}
		if (listImaViews == null) {
			listImaViews = new ArrayList<ImageView>();
		}
		if (progressBar == null) {
			progressBar = new ArrayList<ProgressBar>();
		}
		if (picurList == null) {
			picurList = new ArrayList<String>();
		}
		picurList.add(url);

		View vi0 = LayoutInflater.from(this).inflate(R.layout.view_original_image, null);
		listViews.add(vi0);
		ImageView img = (ImageView) vi0.findViewById(R.id.imageview);
		img.setBackgroundColor(Color.BLACK);
		img.setScaleType(ScaleType.CENTER);
		MyApplication.finalbitmap.display(img, Common.getPublicImagesSmallUrl(url));
		listImaViews.add(img);

		ProgressBar loadimage = (ProgressBar) vi0.findViewById(R.id.loadimage);
		progressBar.add(loadimage);
	}

	/**
	 * 填充ViewPager的数据适配器
	 * 
	 * 
	 */
	class MyPageAdapter extends PagerAdapter {

		private ArrayList<View> listViews;

		private int size;

		public MyPageAdapter(ArrayList<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		public void setListViews(ArrayList<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every page makes each notifyDataSetChanged rebuild the
			// visible pages instead of keeping them.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPagerFixed) arg0).removeView(listViews.get(arg1 % size));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			// Any exception from addView is ignored, and the same view is still returned as the
			// page's key object.
			try {
				((ViewPagerFixed) arg0).addView(listViews.get(arg1 % size), 0);

			} catch (Exception e) {
			}
			return listViews.get(arg1 % size);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its view, so the pager matches them by identity.
			return arg0 == arg1;
		}
	}

	/**
	 * Runs one download for page position p. The bytes are fetched off the main thread, and
	 * onPostExecute shows them, saves them and clears the in-progress mark.
	 */
	private class downloadImage extends AsyncTask<String, Integer, String> {
		private byte data[];
		int p = 0;

		public downloadImage(int p) {
			this.p = p;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i("doInBackground", params[0]);
			// Kept in a field for onPostExecute; it may be null, and onPostExecute checks for
			// that.
			data = QHttpUtil.download_image1(params[0]);
			// the url is passed on so the cache file name matches the one looked up in initImagesBig
			return params[0];
		}

		@Override
		protected void onPostExecute(String uri) {
			super.onPostExecute(uri);
			try {
				Bitmap showBitmap = null;
				// The progress bar is hidden whether or not any data arrived.
				progressBar.get(p).setVisibility(View.GONE);
				if (data != null) {
					showBitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0, data.length, mScreenWidth, mScreenHeight);
					listImaViews.get(p).setImageBitmap(showBitmap);
				} else {
					Log.w("onPostExecute", "download null data for display image");
				}
				// Built from the URL returned by doInBackground, with the same formula
				// initImagesBig uses to look up the file.
				String savpic = MyApplication.FILE_PATH_TEMP + MD5Util.encode(uri) + FileUtils.getImageFileExtension(uri);
				BitmapUtil.saveBmp(showBitmap, savpic, 100);
				File file = new File(savpic);
				file.exists();
				// This mark is removed only after the save step, so the position can start a new
				// download on a later selection. If anything before it throws, the catch leaves
				// the mark in place.
				DownloadingMap.remove(p);
				PhotoViewAttacher mAttacher = new PhotoViewAttacher(listImaViews.get(p));
				mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
					@Override
					public void onViewTap(View view, float x, float y) {
						finish();
					}
				});
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
