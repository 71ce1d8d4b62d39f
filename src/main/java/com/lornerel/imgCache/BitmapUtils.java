/*
 * Loads images into ImageViews off the main thread. display first tries the LruCache, then hands
 * the work to a pool of three threads; load reads a disk cache file named by MD5Util.encode(url),
 * a local file or a download, decodes it at the view's size, and the result is cached and posted
 * back through a main-looper Handler. The view's tag holds the url last requested for it, which is
 * how stale results are dropped.
 */
package com.lornerel.imgCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornerel.imgCache.core.BitmapDecoder;
import com.lornerel.util.FileUtils;
import com.lornerel.util.MD5Util;
import com.lornerel.util.network.QHttpUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片异步加载：内存缓存 + 磁盘缓存（文件名为 url 的 MD5） */
public class BitmapUtils {

    private Context context;
    private String diskCachePath;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private LruCache<String, Bitmap> memoryCache;

    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private boolean autoRotation = true;
    private boolean memoryCacheEnabled = true;
    private boolean diskCacheEnabled = true;

    public BitmapUtils(Context context, String diskCachePath) {
        this.context = context;
        this.diskCachePath = diskCachePath;
        // Capacity is an eighth of the heap limit in bytes, e.g. 64 MB gives 8 MB; sizeOf counts
        // each bitmap's bytes, so a 100x100 ARGB_8888 image costs 40,000.
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void configDefaultAutoRotation(boolean autoRotation) {
        this.autoRotation = autoRotation;
    }

    public void configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
    }

    public void configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    /**
     * Shows url (http, or a local file path) in view. The result is dropped when the view has
     * since been given another url or another image.
     */
    public void display(final ImageView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Tagging before any early return makes this url the current one even on a cache hit, so
        // an older pending load for this view will not overwrite it.
        view.setTag(url);
        Bitmap cached = memoryCacheEnabled ? memoryCache.get(url) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        final Drawable before = view.getDrawable();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // match_parent and wrap_content are negative, so such views decode for the screen size; a
        // width of 200 targets 200 px.
        final int width = lp != null && lp.width > 0 ? lp.width : dm.widthPixels;
        final int height = lp != null && lp.height > 0 ? lp.height : dm.heightPixels;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the load when the view was already re-tagged, as happens to recycled list
                // rows.
                final Bitmap bitmap = url.equals(view.getTag()) ? load(url, width, height) : null;
                if (bitmap == null) {
                    return;
                }
                if (memoryCacheEnabled) {
                    memoryCache.put(url, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks run on the main thread: a newer url or an image set by other
                        // code since the request wins.
                        if (url.equals(view.getTag()) && view.getDrawable() == before) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, int width, int height) {
        boolean remote = url.startsWith("http");
        // diskCachePath is joined to the hash with no separator added. Anything not starting with
        // "http" is a local path, read in place and never written to the cache.
        File file = remote ? new File(diskCachePath + MD5Util.encode(url)) : new File(url);
        boolean cached = (!remote || diskCacheEnabled) && file.exists();
        byte[] data = cached ? FileUtils.getBytes(file) : remote ? QHttpUtil.download_image1(url) : null;
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0, data.length, width, height, bitmapConfig);
        // Only bytes that decoded and did not come from disk are stored; a write failure is logged
        // and the bitmap is still returned.
        if (bitmap != null && !cached && diskCacheEnabled) {
            try {
                FileUtils.WriteHeadBitmap(data, context, file.getName(), diskCachePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
