/*
 * Static helpers fall into three groups: reflection routines that set, reset or read a field
 * chosen by its declared type; routines that write PNG or JPEG bitmaps and raw bytes under an xydr
 * folder on external storage, the app's internal files directory or a caller-given directory; and
 * small helpers for temp files, file extensions, date text and reading a file into bytes. Each
 * bitmap writer compresses into a ByteArrayOutputStream first and hands the bytes to a matching
 * Write method, which creates the target folder before opening the file. Many methods catch and
 * print I/O errors, returning null, false or nothing instead of throwing.
 */
package com.lornerel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileUtils
{
    /**
     * Converts the string to the field's declared type and stores it on obj, making the field
     * accessible first so private fields work too. Number parse errors propagate as
     * NumberFormatException. A Date that does not match yyyy-MM-dd HH:mm:ss is only printed and
     * leaves the field unchanged, and a field of any other type, boxed Character included, is not
     * touched. Example: an int field given "42" gets 42, since Field.set unboxes the Integer for a
     * primitive target.
     */
    public static void setValueToFiled(Field f, Object obj, String val)
            throws IllegalArgumentException, IllegalAccessException
    {
        f.setAccessible(true);
        Class<?> fiedType = f.getType();
        if (Integer.TYPE == fiedType || Integer.class == fiedType)
        {
            Integer value = Integer.parseInt(val);
            f.set(obj, value);
        }
        else if (String.class == fiedType)
        {
            f.set(obj, val);
        }
        else if (Long.TYPE == fiedType || Long.class == fiedType)
        {
            Long value = Long.parseLong(val);
            f.set(obj, value);
        }
        else if (Float.TYPE == fiedType || Float.class == fiedType)
        {
            Float value = Float.parseFloat(val);
            f.set(obj, value);
        }
        else if (Short.TYPE == fiedType || Short.class == fiedType)
        {
            Short value = Short.parseShort(val);
            f.set(obj, value);
        }
        else if (Double.TYPE == fiedType || Double.class == fiedType)
        {
            Double value = Double.parseDouble(val);
            f.set(obj, value);
        }
        else if (Character.TYPE == fiedType)
        {
            // Only the first character is kept, so "abc" stores 'a' and an empty string throws
            // StringIndexOutOfBoundsException.
            Character value = val.charAt(0);
            f.set(obj, value);
        }
        else if (Date.class == fiedType)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try
            {
                Date value = sdf.parse(val);
                f.set(obj, value);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (Boolean.TYPE == fiedType || Boolean.class == fiedType)
        {
            // parseBoolean is true only for "true" in any letter case; anything else gives false,
            // including a null val, which String.valueOf turns into "null".
            f.set(obj, Boolean.parseBoolean(String.valueOf(val)));
        }
    }

    /**
     * Resets the field to a zero-like value for its type: 0 for the numeric types, an empty
     * string, null for Date and false for Boolean. Fields of other types, char and Character
     * included, keep their current value.
     */
    public static void setDefValueToFiled(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        f.setAccessible(true);
        Class<?> fiedType = f.getType();
        if (Integer.TYPE == fiedType || Integer.class == fiedType)
        {
            Integer value = 0;
            f.set(obj, value);
        }
        else if (String.class == fiedType)
        {
            f.set(obj, "");
        }
        else if (Long.TYPE == fiedType || Long.class == fiedType)
        {
            Long value = Long.parseLong("0");
            f.set(obj, value);
        }
        else if (Float.TYPE == fiedType || Float.class == fiedType)
        {
            Float value = Float.parseFloat("0");
            f.set(obj, value);
        }
        else if (Short.TYPE == fiedType || Short.class == fiedType)
        {
            Short value = Short.parseShort("0");
            f.set(obj, value);
        }
        else if (Double.TYPE == fiedType || Double.class == fiedType)
        {
            Double value = Double.parseDouble("0");
            f.set(obj, value);
        }
        else if (Date.class == fiedType)
        {
            try
            {
                Date value = null;
                f.set(obj, value);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (Boolean.TYPE == fiedType || Boolean.class == fiedType)
        {
            f.set(obj, false);
        }
    }

    public static void getValueFromField(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        f.setAccessible(true);
        Class<?> fiedType = f.getType();
        if (Integer.TYPE == fiedType || Integer.class == fiedType)
        {
            f.get(obj);
        }
        else if (String.class == fiedType)
        {
            String.valueOf(f.get(obj));
        }
        else if (Short.class == fiedType)
        {
            f.get(obj);
        }
        else if (Long.class == fiedType)
        {
            f.get(obj);
        }
        else if (Float.class == fiedType)
        {
            f.get(obj);
        }
        else if (Double.class == fiedType)
        {
            f.get(obj);
        }
        else if (Character.class == fiedType)
        {
            f.get(obj);
        }
        else if (Date.class == fiedType)
        {
            String.valueOf(f.get(obj));
        }
        else if (Boolean.class == fiedType)
        {
            f.get(obj);
        }
    }

    /**
     * Returns String and Character fields as text, where String.valueOf turns a null value into
     * the string "null". Fields typed int, boolean, long or float, primitive or boxed, come back
     * as their wrapper object. Any other type, such as Short, Double, Date or primitive char,
     * returns null.
     */
    @SuppressWarnings("rawtypes")
    public static Object getFieldValue(Field field, Object model) throws Exception
    {
        Object temp = null;
        field.setAccessible(true);
        Class filedType = field.getType();
        if (String.class == filedType || Character.class == filedType)
        {
            temp = String.valueOf(field.get(model));
        }
        else if (Integer.TYPE == filedType || Integer.class == filedType)
        {
            temp = field.get(model);
        }
        else if (Boolean.TYPE == filedType || Boolean.class == filedType)
        {
            temp = field.get(model);
        }
        else if (Long.TYPE == filedType || Long.class == filedType)
        {
            temp = field.get(model);
        }
        else if (Float.TYPE == filedType || Float.class == filedType)
        {
            temp = field.get(model);
        }
        return temp;
    }

    /**
     * 将位图数据写到/sdcard/xydr目录
     * 
     * @param bmp:位图
     */
    public static void writeBitmap(Bitmap bmp, Context context, String name)
    {
        // Compresses to PNG in memory and passes the bytes to Write, which appends ".png" to name
        // and saves under the xydr folder. PNG is lossless, so the quality argument 100 has no
        // effect.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        try
        {
            Write(baos.toByteArray(), context, name);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 获取app外部文件路径 路径格式:/sdcard/xydr/
     */
    public static File getAppExternalStoragePath()
    {
        // Returns null when external storage is not mounted or its canonical path cannot be read;
        // otherwise returns the xydr folder, creating it first if needed. The result of mkdirs is
        // not checked, so the returned File may name a folder that does not exist.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))// 如果sdcarf是已经挂载好的，即可用的
        {
            try
            {
                String storage_path = Environment.getExternalStorageDirectory().getCanonicalPath();
                File _externaldir = new File(storage_path + "/xydr");
                if (!_externaldir.exists())//如果该文件夹不存在，则进行创建
                {
                    _externaldir.mkdirs();//创建文件夹
                }
                return _externaldir;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取崩溃日志路径 路径格式:/sdcard/xydr/crash
     */
    public static File getCrashLogPath()
    {
        // Same lookup as getAppExternalStoragePath but for the crash subfolder; mkdirs creates
        // both xydr and crash when neither exists.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))// 如果sdcarf是已经挂载好的，即可用的
        {
            try
            {
                String storage_path = Environment.getExternalStorageDirectory().getCanonicalPath();
                File _externaldir = new File(storage_path + "/xydr/crash");
                if (!_externaldir.exists())//如果该文件夹不存在，则进行创建
                {
                    _externaldir.mkdirs();//创建文件夹
                }
                return _externaldir;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static File createTempFile(String prefix, String suffix)
    {
        File tmpFile = null;
        try
        {
            // File.createTempFile rejects prefixes shorter than three characters, so short ones
            // are padded, e.g. "ab" becomes "ab_tmp". A null prefix throws here and the method
            // returns null at once.
            if (prefix.length() < 3)
                prefix += "_tmp";
        }
        catch (Exception e1)
        {
            return tmpFile;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))// 如果sdcarf是已经挂载好的，即可用的
        {
            try
            {
                String storage_path = Environment.getExternalStorageDirectory().getCanonicalPath();
                File _externaldir = new File(storage_path + "/xydr/.temp/");
                if (!_externaldir.exists())//如果该文件夹不存在，则进行创建
                {
                    _externaldir.mkdirs();//创建文件夹
                }
                // createTempFile puts a generated part between prefix and suffix, and a null
                // suffix means ".tmp".
                tmpFile = File.createTempFile(prefix, suffix, _externaldir);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                tmpFile = null;
            }
        }
        else
        {
            try
            {
                // Without mounted external storage, the file goes to the default temporary
                // directory named by java.io.tmpdir.
                tmpFile = File.createTempFile(prefix, suffix);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                tmpFile = null;
            }
        }
        return tmpFile;
    }

    /**
     * @param data
     * @param context
     * @param name
     * @throws IOException
     */
    public static void Write(byte[] data, Context context, String name) throws IOException
    {
        // 判断SD卡是否可用
        String storageState = Environment.getExternalStorageState();
        // When storage is mounted, saves data as name plus ".png" in the xydr folder, overwriting
        // any file of that name. The saved-location toast is shown before the write, so it appears
        // even if the write fails. Write errors are caught and printed; only getCanonicalPath can
        // throw IOException out of this method.
        if (storageState.equals(Environment.MEDIA_MOUNTED))// 如果sdcarf是已经挂载好的，即可用的
        {
            File sdCardDir = Environment.getExternalStorageDirectory();
            Calendar cal = Calendar.getInstance();
            long time = cal.getTimeInMillis();

            name = name + ".png";

            // 0、得到应用在sd卡上的缓存路径

            File dir = new File(sdCardDir.getCanonicalPath() + "/xydr");//起始文件夹+创建文件夹名字
            if (!dir.exists())//如果该文件夹不存在，则进行创建
            {
                dir.mkdirs();//创建文件夹
            }
            // 1、创建缓存文件
            File cacheFile = new File(dir, name);

            Common.tip(context, "图片保存在内存卡下\"xydr\"文件夹中，请查看！", Toast.LENGTH_LONG);
            BufferedOutputStream bos;
            try
            {
                bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
                bos.write(data, 0, data.length);
                // 3、关闭流
                bos.close();

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Common.tip(context, "请检查内存卡是否有效");
        }
    }

    /** 格式化日期，指定01这样的格式进行读入 **/
    @SuppressLint("SimpleDateFormat")
    public static String getFormatDate2YMDHMS(long time)
    {
        // The pattern follows each field with a Chinese unit character, uses two-digit month, day
        // and 24-hour time, and formats in the device's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日   HH时mm分ss秒");
        Date startDate = new Date(time);
        String startDateString = sf.format(startDate);
        return startDateString;
    }

    /**
     * 将图片数据缓存到应用内部的Image文件夹
     * 
     * @param data
     * @param context
     * @param name
     * @throws IOException
     */
    public static void WriteBitmap(byte[] data, Context context, String name, String fileName) throws IOException
    {
        // Writes data to the Image folder inside the app's internal files directory, under
        // fileName exactly as given with no extension added; name and the computed date text play
        // no part in the path.
        File sdCardDir = context.getFilesDir();
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        String date = FileUtils.getFormatDate2YMDHMS(time);
        // 0、得到应用内部的缓存路径

        File dir = new File(sdCardDir.getCanonicalPath() + "/Image");//起始文件夹+创建文件夹名字
        if (!dir.exists())//如果该文件夹不存在，则进行创建
        {
            dir.mkdirs();//创建文件夹
        }
        // 1、创建缓存文件
        File cacheFile = new File(dir, fileName);

        BufferedOutputStream bos;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
            bos.write(data, 0, data.length);
            // 3、关闭流
            bos.close();

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void writeBitmapDEL(Bitmap bmp, Context context, String name, String fileName)
    {
        // Same as writeBitmap, but the PNG bytes go to WriteBitmap, so they land in internal
        // storage under fileName instead of on external storage.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        try
        {
            WriteBitmap(baos.toByteArray(), context, name, fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void WriteHeadBitmap(byte[] data, Context context, String fileName, String path) throws IOException
    {

        // path is used as the folder as given and created with any missing parents; the file
        // inside it is fileName, overwritten if present.
        File dir = new File(path);//起始文件夹+创建文件夹名字
        if (!dir.exists())//如果该文件夹不存在，则进行创建
        {
            dir.mkdirs();//创建文件夹
        }
        // 1、创建缓存文件
        File cacheFile = new File(dir, fileName);

        BufferedOutputStream bos;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
            bos.write(data, 0, data.length);
            // 3、关闭流
            bos.close();

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void writeBitmapHead(Bitmap bmp, Context context, String fileName, String path)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Unlike the other bitmap writers this one encodes JPEG at quality 100, and JPEG keeps no
        // alpha channel.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try
        {
            WriteHeadBitmap(baos.toByteArray(), context, fileName, path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text from the last dot on, lower-cased, e.g. "Photo.JPG" gives ".jpg". With no
     * dot, or the dot as the last character, the whole name comes back lower-cased: "readme" stays
     * "readme" and "a." stays "a.". A null filename throws NullPointerException at toLowerCase.
     */
    public static String getFileExtension(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            int i = filename.lastIndexOf('.');

            if ((i > -1) && (i < (filename.length() - 1)))
            {
                filename = filename.substring(i);
            }
        }

        filename = filename.toLowerCase();
        Log.i("getFileExtension", filename);
        return filename;
    }

    /**
     * Extracts the extension as getFileExtension does, then maps anything other than .jpg, .jpeg,
     * .png or .gif to ".png", so "a.webp" and "picture" both give ".png". A null filename throws
     * inside the try, so the method returns null instead.
     */
    public static String getImageFileExtension(String filename)
    {

        String imgName = null;
        try
        {
            if ((filename != null) && (filename.length() > 0))
            {
                int i = filename.lastIndexOf('.');

                if ((i > -1) && (i < (filename.length() - 1)))
                {
                    filename = filename.substring(i);
                }
            }

            filename = filename.toLowerCase();
            Log.i("getFileExtension", filename);

            // 非常见图片扩展名一律按.png处理
            if (".jpg".equals(filename) || ".jpeg".equals(filename) || ".png".equals(filename) || ".gif".equals(filename))
            {
                imgName = filename;
            }
            else
            {
                imgName = ".png";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return imgName;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and returns the bytes, or null if the file
     * cannot be opened or read. An empty file gives an empty array.
     */
    public static byte[] getBytes(File file)
    {
        try
        {
            FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            // read returns -1 at end of file and never returns 0 for a non-empty buffer, so the >
            // 0 test ends the loop only at end of file.
            while ((n = inputStream.read(b)) > 0)
            {
                bos.write(b, 0, n);
            }
            inputStream.close();
            bos.close();
            byte[] bytes = bos.toByteArray();
            return bytes;
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * Writes bitmap to saveFile as a quality-100 JPEG and returns true, or returns false on an I/O
     * error.
     */
    public static boolean saveBitmapJpeg(Bitmap bitmap, File saveFile, float angle)
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(saveFile);

            // A non-zero angle rotates into a new bitmap sized to the rotated bounds, e.g. 90
            // degrees turns 640x480 into 480x640. Only that rotated copy is recycled, so the
            // caller's bitmap stays usable.
            if (angle != 0)
            {
                Matrix matrix = new Matrix();
                matrix.setRotate(angle);
                Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                rotateBitmap.recycle();
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }

            fos.flush();
            fos.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将位图保存到sd,用于二维码保存
     */
    public static void saveLocalPng(Bitmap bmp, Context context, String name)
    {
        // Compresses bmp to PNG and writes it as name plus ".png" in the xydr/qrcode folder, then
        // shows a toast. When storage is not mounted, only the failure toast is shown; an I/O
        // error is printed and no toast appears.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        try
        {
            // 判断SD卡是否可用
            String storageState = Environment.getExternalStorageState();
            if (storageState.equals(Environment.MEDIA_MOUNTED))// 如果sdcarf是已经挂载好的，即可用的
            {
                File sdCardDir = Environment.getExternalStorageDirectory();
                name = name + ".png";

                // 0、得到应用在sd卡上的缓存路径
                File dir = new File(sdCardDir.getCanonicalPath() + "/xydr/qrcode");//起始文件夹+创建文件夹名字
                if (!dir.exists())//如果该文件夹不存在，则进行创建
                {
                    dir.mkdirs();//创建文件夹
                }
                // 1、创建缓存文件
                File cacheFile = new File(dir, name);

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile));

                bos.write(baos.toByteArray(), 0, baos.toByteArray().length);
                // 3、关闭流
                bos.close();
                Common.tip(context, "二维码已保存至" + "Ischool_Image/" + name);
            }
            else
            {
                Common.tip(context, "二维码保存失败,请检查内存卡是否有效");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
