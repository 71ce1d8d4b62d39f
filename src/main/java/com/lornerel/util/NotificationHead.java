/*
 * Downloads an image for a URL off the UI thread. On the UI thread it then decodes the bytes into
 * a bitmap for one image view inside a RemoteViews, and saves that bitmap to the temp folder under
 * a name derived from the URL. Run it with execute(url); only the first parameter is used.
 */
package com.lornerel.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import com.lornerel.MyApplication;
import com.lornerel.imgCache.core.BitmapDecoder;
import com.lornerel.util.network.QHttpUtil;

import java.io.File;

public class NotificationHead extends AsyncTask<String, Integer, String>
{
    RemoteViews rv;
    int viewId = 0;

    private byte[] data;

    public NotificationHead(int viewId, RemoteViews rv)
    {
        this.viewId = viewId;
        this.rv = rv;
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
    }

    @Override
    protected String doInBackground(String... params)
    {
        Log.i("doInBackground", params[0]);
        // The bytes are kept in a field and the URL is returned. AsyncTask makes both visible to
        // onPostExecute on the UI thread.
        data = QHttpUtil.download_image1(params[0]);
        return params[0];
    }

    protected void onPostExecute(String uri)
    {
        super.onPostExecute(uri);
        try
        {
            Bitmap showBitmap = null;
            if (data != null)//将二进制流解析成位图
            {
                // Passes 100 by 100 as the requested width and height for the sampled decode.
                showBitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0, data.length, 100, 100);

                rv.setImageViewBitmap(viewId, showBitmap);
            }
            else
            {
                Log.w("onPostExecute", "download null data for display image");
            }

            // The name is the MD5 of the URL plus its image extension, so the same URL maps to the
            // same file name; an unknown extension becomes .png.
            String savpic = MyApplication.FILE_PATH_TEMP + MD5Util.encode(uri) + FileUtils.getImageFileExtension(uri);
            BitmapUtil.saveBmp(showBitmap, savpic, 100);
            new File(savpic).exists();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
