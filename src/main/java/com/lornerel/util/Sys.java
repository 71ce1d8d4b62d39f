/*
 * Groups general Android helpers: storage paths and block statistics, date and time parsing and
 * formatting as epoch seconds or text, file checks and recursive deletion, downloading an image
 * into a JPEG file, view-visibility tests, dp/px conversion, soft-keyboard control and a font-size
 * rule. Nearly every method is static and independent. getDirBlockInfo, isViewCovered and
 * indexOfViewInParent need an instance, and getDirBlockInfo fills the public size fields and
 * returns the same object so a caller can read them in one expression. Most parsing and I/O
 * helpers print the stack trace and return null, 0 or false on failure instead of throwing.
 */
package com.lornerel.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Sys {
	
	/**
	 * The five size fields stay 0 until getDirBlockInfo runs and are overwritten on each call;
	 * availableSize and totalSize are byte counts, the others are block counts or bytes per block.
	 */
	public int availableBlocks = 0; //可用的块数
	public int blockCount = 0;              //总块数
	public int blockSize = 0;               //块大小
	public long availableSize = 0;
	public long totalSize = 0;               //总存储空间
	

	/**
	 * 获取磁盘的块使用信息
	 */
	public Sys getDirBlockInfo(String sDir){
		
		// A null or empty path falls back to the system directory from getRootPath.
		if(sDir == null || sDir.equals("")){
			sDir = getRootPath(); //默认使用系统存储目录
		}
		
	    StatFs statFs = new StatFs(sDir);
	    availableBlocks = statFs.getAvailableBlocks();
	    blockCount = statFs.getBlockCount();
	    blockSize = statFs.getBlockSize();
	    
	    // Casting to long before multiplying keeps the byte count from overflowing int: 1,000,000
	    // blocks of 4096 bytes give 4,096,000,000, above the int maximum of 2,147,483,647.
	    totalSize = (long) blockCount * blockSize;
	    availableSize = (long) availableBlocks * blockSize;
	    
	    String TAG = "__sysinfo__";
		Log.d(TAG, "availableBlocks:"+availableBlocks);
		Log.d(TAG, "blockCount:"+blockCount);
		Log.d(TAG, "blockSize:"+blockSize);
		Log.d(TAG, "totalSize:"+totalSize);
		Log.d(TAG, "availableSize:"+availableSize);
	    
	    // Returning this lets a caller write new Sys().getDirBlockInfo(path).availableSize in one
	    // expression.
	    return this;
	}
	
	
	/**
	 * 磁盘的相关路径
	 */
	//当前应用路径/data
	public static String getAppPath(){
		
		File appdir = Environment.getDataDirectory(); //应用本身存储目录，可视为/data
		return appdir.getPath();
	}
	
	//系统存储目录/system
	public static String getRootPath(){

	    File rootdir = Environment.getRootDirectory();   //系统存储目录，可视为/system
	    return rootdir.getPath();

	}
	
	//SD卡的根目录
	public static String getSDCardPath() {  
		
	    String sSDCardPath = null;  
	    // Returns null unless the external storage state is exactly MEDIA_MOUNTED, so read-only or
	    // removed media also give null; callers must check before building paths from it.
	    if (Environment.getExternalStorageState().equals(  
	            Environment.MEDIA_MOUNTED))   
	    {  
	    	sSDCardPath = Environment.getExternalStorageDirectory().getPath();  
	    }  
	    return sSDCardPath;  
	    
	} 
	
	/**
	 * 字符串转换为日期对象
	 * @param strDate 字符串日期
	 * @param format "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"
	 * @return Calendar c
	 */
	@SuppressLint("SimpleDateFormat") 
	public static Calendar StringToDate( String strDate, String format){		
			
			Calendar c = Calendar.getInstance();
			
		    // A new formatter per call means no SimpleDateFormat instance is shared between
		    // threads; it parses in the default time zone and is lenient, so an out-of-range field
		    // such as month 13 rolls into the next year instead of failing.
		    SimpleDateFormat fmt = new SimpleDateFormat(format);  
		    
		    Date date;
			try {
				date = fmt.parse(strDate);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}  
		    
		    c.setTime(date); 
			
			return c;
	}
	
	/**
	 * 获取地址
	 * @param context
	 * @return
	 */
	public static String getCityName(Context context){
		
		String cityname = null;
		
		try{
			
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			String locationProvider = LocationManager.GPS_PROVIDER;//通过GPS获取地理信息
			// Only the GPS provider's cached last fix is read and no new fix is requested, so this
			// is null when GPS has not produced a location yet.
			Location location = locationManager.getLastKnownLocation(locationProvider); //获取经纬度
			
			if(location == null){
		        Log.i("_____info_____", "location null");
			} else if(location != null){
			    double latitude = location.getLatitude();//获取纬度
			    double longitude = location.getLongitude();//获取经度
			    
                Geocoder gc = new Geocoder(context, Locale.getDefault());  
                List<Address> locationList = null;  
                // getFromLocation is synchronous, so the caller blocks until the lookup returns;
                // at most one address is asked for.
                locationList = gc.getFromLocation(latitude, longitude, 1);  

                StringBuilder sb = new StringBuilder();  
                
                if (locationList.size() > 0) {  
                    Address address = locationList.get(0);  
                    
                    // The result is the locality followed by a newline; it stays null when no
                    // address matches, no fix exists, or any exception (for example a missing
                    // location permission) is caught below.
                    sb.append(address.getLocality()).append("\n");  
                    cityname = sb.toString();
                    
                }  

			} 
		} catch (Exception e) { 
			Log.i("_____error_____", "get location failed"); 
			e.printStackTrace();
		} 
		return cityname;
	}
	@SuppressLint("SimpleDateFormat")
	public static long string2timestamp(String time)  
	{  
		 // Parses in the default time zone and divides milliseconds by 1000, truncating to whole
		 // epoch seconds; a parse failure returns 0, the same value the epoch instant itself
		 // gives.
		 SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		 Date d;  
		try {  
		    d = sdf.parse(time);  
		    long l = d.getTime()/1000;  
		    return l;  
		 } catch (ParseException e) {  
		  e.printStackTrace();  
		 }  
		 return 0;  
	}  
	
	/**
	 * 获取当前时间戳
	 * @return
	 */
	public static long getCurrentTimestamp(){
		// Epoch seconds, the same unit string2timestamp and getStartOfDay return, so the three can
		// be compared directly.
		return System.currentTimeMillis()/1000;
	}
	
	public static String getFileName(String fullFileName){
		String fileName=fullFileName;
		// Keeps the text after the last slash: "a/b/c.jpg" becomes "c.jpg", a path ending in "/"
		// becomes empty, and a name with no slash is returned unchanged.
		if(fullFileName.indexOf("/")>=0){
			fileName=fullFileName.trim();
			fileName=fileName.substring(fullFileName.lastIndexOf("/")+1);
		}	
		return fileName;
	}
	
	/**
	 * 验证文件是否存在
	 * @param strFile
	 * @return
	 */
	public static boolean fileExist(String strFile) {
		File file = new File(strFile);
		return file.exists();
	}
	
	public static void delFile(String fileStr){
		File delFile = new File(fileStr);
		// The boolean from delete is discarded, so a missing or undeletable file passes without
		// any signal.
		delFile.delete();
	}
	
	/**
	 * 下载远程图片至本地
	 * @param imgUrl
	 * @param filePath
	 */
	public static void loadRmoteImage(String imgUrl, String filePath) {  
		URL fileURL = null;
		try {
			fileURL = new URL(imgUrl);
		} catch (MalformedURLException err) {
			err.printStackTrace();
			return;
		}

		HttpURLConnection conn = null;
		try {  
	        conn = (HttpURLConnection) fileURL.openConnection();  
	        conn.setDoInput(true);  
	        conn.connect();  
	        InputStream is = conn.getInputStream();  
            // Content-Length is -1 when the server does not send it; then nothing is read or
            // saved, and the stream is just closed.
            int length = conn.getContentLength();   
            int tmpLength = 512;  
            int readLen = 0, desPos = 0;  
            if (length != -1) {  
                // The whole body is buffered in memory, copied in 512-byte chunks at offset
                // desPos, before decoding.
                byte[] img = new byte[length];  
                byte[] tmp = new byte[tmpLength];  
                while ((readLen = is.read(tmp)) > 0) {  
                    System.arraycopy(tmp, 0, img, desPos, readLen);  
                    desPos += readLen;  
                }  
                
                // Decoding and re-encoding through saveBitmap2file means the file written is
                // always JPEG at quality 100, whatever format the server sent.
                Bitmap myBitmap = BitmapFactory.decodeByteArray(img,0,img.length);
                Sys.saveBitmap2file(myBitmap, filePath);
            }  
            is.close();
            
        } catch (IOException e) {
			e.printStackTrace();
		} finally {
			// disconnect sits in finally so the connection is released after both success and
			// IOException.
			if (conn != null) conn.disconnect();
		}
	}
	
	/**
	 *保存Bitmap图片
	 * @param bmp
	 * @param filepath 保存路径
	 */
    public static boolean saveBitmap2file(Bitmap bmp, String filepath) {  
    	
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;  
        int quality = 100;
        OutputStream stream = null;  
        try {  
            // FileOutputStream truncates an existing file at filepath; false is returned if it
            // cannot be opened, for example when its directory does not exist.
            stream = new FileOutputStream(filepath);  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
            return false;
        }  
        // The result is false if compress fails or the stream fails to close; JPEG has no alpha
        // channel, so transparent pixels are not kept.
        boolean saved = bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return saved;
        
    } 

	/**
	 * 触屏事件 判断当前视图是否被覆盖
	 * @param view
	 * @return
	 */
	public boolean isViewCovered(final View view) {
		
	    View currentView = view;

	    Rect currentViewRect = new Rect();
	    // getGlobalVisibleRect gives the on-screen visible part; if it is shorter or narrower than
	    // the measured size, the view is clipped by a parent or the screen and counts as covered.
	    boolean partVisible = currentView.getGlobalVisibleRect(currentViewRect);
	    boolean totalViewVisible = currentViewRect.bottom - currentViewRect.top >= currentView.getMeasuredHeight();
	    boolean totalViewVisibleWidth = currentViewRect.right - currentViewRect.left >= currentView.getMeasuredWidth();
	    totalViewVisible = partVisible && totalViewVisible && totalViewVisibleWidth;

	    if (!totalViewVisible) return true;
	    
	    // Climbs ancestor by ancestor until the parent is no longer a ViewGroup, checking each
	    // level's visibility and the siblings after the current child.
	    while  (currentView.getParent() instanceof ViewGroup) {

	        ViewGroup currentParent = (ViewGroup) currentView.getParent();

	        if (currentParent.getVisibility() != View.VISIBLE) return true;

	        // By default a ViewGroup draws children in index order, so only siblings with a higher
	        // index are treated as lying on top.
	        int start = indexOfViewInParent(currentView, currentParent);

	        for (int i = start + 1; i < currentParent.getChildCount(); i++) {

	            Rect viewRect = new Rect();
	            // The original view's rectangle, not the current ancestor's, is tested against
	            // each later sibling, so only overlap with the view itself counts.
	            view.getGlobalVisibleRect(viewRect);
	            View otherView = currentParent.getChildAt(i);
	            Rect otherViewRect = new Rect();
	            otherView.getGlobalVisibleRect(otherViewRect);
	            if (Rect.intersects(viewRect, otherViewRect)) return true;
	        }

	        currentView = currentParent;
	    }

	    // Reached only when the view is fully visible, every ancestor is VISIBLE, and no later
	    // sibling at any level intersects it.
	    return false;

	}

	private int indexOfViewInParent(View view, ViewGroup parent) {

	    int index;

	    // When view is not a child of parent the loop ends at getChildCount(), so the caller's
	    // sibling scan from index + 1 checks nothing.
	    for (index=0; index<parent.getChildCount(); index++) {

	        if (parent.getChildAt(index) == view) break;
	    }

	    return index;
	}
	
	/**
	 * 判断顶部视图是否被遮盖
	 * @param ll
	 * @return
	 */
	public static boolean isLayoutCovered(LinearLayout ll) {
	    
		Rect r = new Rect();
		ll.getGlobalVisibleRect(r);
		
	    // True when the visible rectangle matches the measured width and height, that is when the
	    // layout is shown in full, and false when any part is clipped.
	    return (ll.getMeasuredWidth() == r.width() && ll.getMeasuredHeight() == r.height());
	}
	/**
	 * Same test as the LinearLayout overload, applied to a RelativeLayout.
	 */
	public static boolean isLayoutCovered(RelativeLayout ll) {
	    
		Rect r = new Rect();
		ll.getGlobalVisibleRect(r);
		
	    return (ll.getMeasuredWidth() == r.width() && ll.getMeasuredHeight() == r.height());
	}
	
	/**
	 * 获取当前年
	 * @return 当前年份
	 */
	public static int getCurrentYear(){
		
		int year = Calendar.getInstance().get(Calendar.YEAR); 
		
		return year;
	}
	
	/**
	 * 格式化时间
	 */
	public static String FormatTime(int hour, int min, int sec)
	{
		String rdt = null;
		
		// Any field outside a 24-hour clock returns null; otherwise each part is zero-padded to
		// two digits, so (9, 5, 3) gives "09:05:03".
		if(hour>23||hour<0||min>59||min<0||sec>59||sec<0){
			return rdt;
		}
		
		rdt = new StringBuilder()
				.append( String.format("%02d", hour)).append(":")
				.append( String.format("%02d", min)).append(":")
				.append( String.format("%02d", sec)).toString();
		
		return rdt;
		
	}
	
	public static String FormatTime(int hour, int min)
	{
		String rdt = null;
		
		// (7, 5) gives "07:05"; an out-of-range hour or minute gives null.
		if(hour>23||hour<0||min>59||min<0){
			return rdt;
		}
		
		rdt = new StringBuilder()
				.append( String.format("%02d", hour)).append(":")
				.append( String.format("%02d", min)).toString();
		
		return rdt;
		
	}
	
	public static String FormatTime(int hour, int min, int hour2, int min2)
	{
		String rdt = null;
		
		// Formats a start and end time joined by "~": (8, 30, 17, 0) gives "08:30~17:00"; any
		// invalid part makes the whole result null.
		if(hour>23||hour<0||min>59||min<0||hour2>23||hour2<0||min2>59||min2<0){
			return rdt;
		}
		
		rdt = new StringBuilder()
				.append( String.format("%02d", hour)).append(":")
				.append( String.format("%02d", min)).append("~")
				.append( String.format("%02d", hour2)).append(":")
				.append( String.format("%02d", min2)).toString();
		
		return rdt;
		
	}
	
	/**
	 * 解析时间的日期部分
	 * @param DateTime 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String parseTimeStringDatePart(String DateTime){
						 
			// Input must begin with "yyyy-MM-dd HH:mm"; parse reads only the prefix it needs, so
			// trailing seconds are ignored, while a date with no time fails and returns null.
			SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");  
			Date d;  
			try {  
			    d = sdf.parse(DateTime);  
			    
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");  
			    return sf.format(d);
			    
			} catch (ParseException e) {  
				e.printStackTrace();  
				return null;
			}  
	}
	
	/**
	 * 解析时间的时间部分
	 * @param DateTime 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String parseTimeStringTimePart(String DateTime){
		 
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		Date d;  
		try {  
		    d = sdf.parse(DateTime);
		    
		    // Re-formats the parsed instant as hours and minutes in the default time zone, the
		    // same zone the parse used, so the clock value is kept.
		    SimpleDateFormat sf = new SimpleDateFormat("HH:mm");  
			return sf.format(d);
		    
		} catch (ParseException e) {  
			e.printStackTrace();  
			return null;
		}  
	}
	
	/**
	 * 获取本周开始的时间
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getThisWeekBeginDate(){
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");  
        Calendar cal = Calendar.getInstance();  

        // Setting DAY_OF_WEEK stays within the current week, whose first day depends on the
        // locale: in a Sunday-first locale, a call on a Sunday gives the next day's date.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);  
        return df.format(cal.getTime());  
	}
	
	/**
	 * 获取本周的结束时间
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getThisWeekEndDate(){
		
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");  
	    Calendar cal = Calendar.getInstance();  

	    // In a Sunday-first week SUNDAY is the first day, so adding one week lands on the Sunday
	    // right after the current week's Saturday.
	    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);  
	    cal.add(Calendar.WEEK_OF_YEAR, 1);  
	    
	    return df.format(cal.getTime());  
	}
	
	/**
	 * 比较两个日期
	 * @param date1 yyyy-MM-dd
	 * @param date2 yyyy-MM-dd
	 * @return
	 */
	public static int StringDateCompare(String date1, String date2){
		
		// Both strings parse to midnight, so compareTo compares whole days and returns a negative,
		// zero or positive value as date1 is earlier than, equal to or later than date2.
		Calendar c1 = StringToDate(date1,"yyyy-MM-dd");
		Calendar c2 = StringToDate(date2,"yyyy-MM-dd");
		
		return c1.compareTo(c2);
	}
	
	//根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int Dp2Px(Context context, float dpValue) { 
		
		final float scale = context.getResources().getDisplayMetrics().density; 
		
		// Adding 0.5 before the int cast rounds a positive result to the nearest pixel: at density
		// 1.5, 3 dp is 4.5 + 0.5 = 5 px, while 10 dp is 15.5, cast to 15.
		return (int) (dpValue * scale + 0.5f); 
		
	} 
	
	public static int Px2Dp(Context context, float px) { 
		
		final float scale = context.getResources().getDisplayMetrics().density; 
		
		// Same rounding the other way: 5 px at density 1.5 is 3.33 + 0.5, cast to 3 dp.
		return (int) (px / scale + 0.5f); 
		
	} 
	
	//获取颜色列表  
	public static ColorStateList getColorStateList(Context context ,int id) { 
		
        Resources resource= context.getResources(); 
        // Throws Resources.NotFoundException when id names no color resource.
        ColorStateList csl =resource.getColorStateList(id); 
        return csl; 
	
	} 
	
	/**
	 * 获取积分信息
	 * @param reward
	 * @return
	 */
	public static String getRewardInfo(int reward){
		return "积分";
	}
	
	/**
	 * 获取当天00:00的时间
	 * @param day 偏移的天数
	 * @return
	 */
	public static long getStartOfDay(int day) {
		
		Calendar cal = null;
		long time = 0;
		
		try {  
			
			cal = Calendar.getInstance();  
			// day is an offset from today, where 0 is today and -1 yesterday; adding to
			// DAY_OF_YEAR rolls correctly across month and year ends.
			cal.add(Calendar.DAY_OF_YEAR, day);
		    
			cal.set(Calendar.HOUR_OF_DAY, 0);  
		    cal.set(Calendar.MINUTE, 0);  
		    cal.set(Calendar.SECOND, 0);  
		    cal.set(Calendar.MILLISECOND, 0);  
		    
		    // The result is local midnight in epoch seconds; an exception leaves time at 0.
		    time = cal.getTimeInMillis()/1000;  
		} catch (Exception e) {  
		    
		}
	    return time;  
	}
	
	
	/**
	 * 隐藏输入法
	 * @param context
	 */
    public static void hideSoftInput(Activity context) {
    	
        InputMethodManager manager = ((InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        // With no focused view there is no window token to pass, so nothing is hidden;
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        if (context.getCurrentFocus() != null)
            manager.hideSoftInputFromWindow(context.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 显示输入法
     * @param context
     * @param view
     */
    public static void showSoftInput(Activity context, View view) {
    	
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, 0);
        
    }
    
    /**
     * 删除指定目录下的所有文件
     * @param sPath 文件路径
     * @param delDir 是否删除目录，true 删除目录，false 只删除目录下的文件
     */
    public static void deleteAllFilesOfDir(String sPath, boolean delDir) {
		
    	File file = new File(sPath);
    	deleteAllFilesOfDir(file, delDir);
	}
    
    /**
     * 删除指定目录下的所有文件
     * @param path 文件参数
     * @param delDir 是否删除目录，true 删除目录，false 只删除目录下的文件
     */
    public static void deleteAllFilesOfDir(File path, boolean delDir) {
    	
        Log.i("_____info_____", path.getAbsolutePath());

        // A missing path does nothing, and a plain file is deleted and the method returns,
        // whatever delDir says.
        if (!path.exists()) return;
        if (path.isFile()) {
        	path.delete();
        	return;
        }
        
        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++) {
        	
            Log.i("_____info_____", files[i].getAbsolutePath());
            // Children are always deleted with true, so subdirectories are emptied and then
            // removed; only the top directory honours delDir.
            deleteAllFilesOfDir(files[i], true);
            
        }
        
        // File.delete removes a directory only when it is empty, so this must run after the loop
        // has cleared its contents.
        if (delDir) path.delete();
    }

    
    /**
	 * 获取设备信息
	 * @param context
	 * @return TelephonyManager
	 */
	public static TelephonyManager getDiviceInfo(Context context) {
		// Returns the system TelephonyManager as it is, without reading anything from it.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm;
	}

	/**
	 * 用于动态调整app字体大小
	 * @param wpx
	 * @param hpx
	 * @return fontSize
	 */
	public static int getFontSize(int wpx, int hpx) {
		// The larger dimension drives the size at 5 per 320 px with a floor of 14: 720×1280 gives
		// 1280 × 5 / 320 = 20, while 480×800 gives 12.5, truncated to 12 and raised to 14.
		if (wpx < hpx)
			wpx = hpx;
		int font_size = (int)(5.0f * wpx / 320.0f);
		if (font_size < 14)
			font_size = 14;
		return font_size;
	}

	
}
