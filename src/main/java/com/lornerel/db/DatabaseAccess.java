/*
 * Opens the SQLite database through one shared DatabaseHelper and creates ten app tables in it.
 * InstallDatabase makes the db directory and starts a task whose background step does nothing. The
 * real work happens in onPostExecute on the UI thread: it opens the database, runs a CREATE TABLE
 * IF NOT EXISTS for each table, closes it and then notifies the listener. open and close bracket
 * each use. executeQuery opens the database, maps the cursor rows to objects with Cursor2VO and
 * closes it again. Every table uses hasuid as its first key column, so rows with the same id under
 * different hasuid values can coexist.
 */
package com.lornerel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.lornerel.MyApplication;
import com.lornerel.util.Cursor2VO;

import java.io.File;
import java.util.List;

/**
 * Opens lornerel.db and creates its tables. The helper is static, so all instances share it, and
 * close on any instance closes it for every other one.
 */
public class DatabaseAccess {
    /**
     * DB Version, Add 1 When DataBase Changed
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "lornerel.db";

    /**
     * Created lazily by the first open() on any instance. The version passed with it decides
     * whether DatabaseHelper.onUpgrade runs when a writable database is first requested.
     */
    private static DatabaseHelper mDbHelper;

    /**
     * Used only to build the helper in open().
     */
    protected final Context mCtx;
    /**
     * May be null, in which case the install task finishes without notifying anyone.
     */
    protected OnDBInstalledListener onDBInstalledListener;
    public interface OnDBInstalledListener{
        public void OnDBInstalled();
    }

    /**
     * Null until open() runs. After close() it stays set but closed, and open() detects this and
     * replaces it.
     */
    public SQLiteDatabase mDb;

    public DatabaseAccess(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Set this before the install task finishes. The field is read only in onPostExecute, so a
     * listener set after that point is never called.
     */
    public void setOnDBInstalledListener(OnDBInstalledListener listener){
        this.onDBInstalledListener = listener;
    }

    /**
     * mkdir creates only the last level of dbdir if it is missing. execute must be called from the
     * UI thread, which also runs onPostExecute and so all the table creation.
     */
    public void InstallDatabase() {
        File d = new File(MyApplication.dbdir);
        if (!d.exists())
            d.mkdir();
        DBDialogTask dbTask = new DBDialogTask();
        String f = MyApplication.dbdir + "/" + MyApplication.dbfile;
        dbTask.execute(f);
    }

    /**
     * The background step returns null at once, so every statement below runs after it completes.
     */
    private class DBDialogTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected Integer doInBackground(String... strz) {
            return null;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            super.onPostExecute(ret);
            // The first writable open triggers DatabaseHelper.onCreate for a new file, or
            // onUpgrade for a stored version below 8. That runs before any CREATE below, so tables
            // the upgrade drops are rebuilt here with the current layout.
            DatabaseAccess.this.open();
            // The key includes news_type, so the same id can appear once per news_type for each
            // hasuid. IF NOT EXISTS never alters an existing table, which is why version 8 drops
            // the older (hasuid,id)-keyed family_news first.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS family_news(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "family INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "author INTEGER NOT NULL DEFAULT 0, " +
                            "author_nickname TEXT NOT NULL DEFAULT '', " +
                            "author_avatar TEXT NOT NULL DEFAULT '', " +
                            "info TEXT NOT NULL DEFAULT '', " +
                            "pic TEXT NOT NULL DEFAULT '', " +
                            "aud TEXT NOT NULL DEFAULT '', " +
                            "news_type TEXT NOT NULL DEFAULT '', " +
                            "created_time INTEGER NOT NULL DEFAULT 0, " +
                            "pic_num INTEGER NOT NULL DEFAULT 0, " +
                            "aud_len INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY(hasuid,id,news_type))"
            );

            // This layout must stay identical to the one DatabaseHelper builds for version 2
            // onward. An existing table is left exactly as it is, whatever this statement says.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS family_news_comment(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "author INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "author_nickname TEXT NOT NULL DEFAULT '', " +
                            "post INTEGER NOT NULL DEFAULT 0, " +
                            "author_avatar TEXT NOT NULL DEFAULT '', " +
                            "info TEXT NOT NULL DEFAULT '', " +
                            "aud TEXT NOT NULL DEFAULT '', " +
                            "created_time INTEGER NOT NULL DEFAULT 0, " +
                            "aud_len INTEGER NOT NULL DEFAULT 0, " +
                            "reply_to INTEGER NOT NULL DEFAULT 0, " +
                            "reply_to_nickname TEXT NOT NULL DEFAULT '', " +
                            "PRIMARY KEY(hasuid,id,post))"
            );

            // One row per id for each hasuid. This table is never touched by onUpgrade, so only
            // this statement defines it.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS my_family(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "nickname TEXT NOT NULL DEFAULT '', " +
                            "family INTEGER NOT NULL DEFAULT 0, " +
                            "email TEXT NOT NULL DEFAULT '', " +
                            "avatar TEXT NOT NULL DEFAULT '', " +
                            "innername TEXT NOT NULL DEFAULT '', " +
                            "phone TEXT NOT NULL DEFAULT '', " +
                            "birth TEXT NOT NULL DEFAULT '', " +
                            "gender TEXT NOT NULL DEFAULT '', " +
                            "city TEXT NOT NULL DEFAULT '', " +
                            "info_completed INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY(hasuid,id))"
            );

            // Same columns as the version-7 greeting_receive in onUpgrade, including sender,
            // is_checked and reply_by. An upgraded table therefore already matches this one.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS greeting_receive(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "author INTEGER NOT NULL DEFAULT 0, " +
                            "author_nickname TEXT NOT NULL DEFAULT '', " +
                            "author_avatar TEXT NOT NULL DEFAULT '', " +
                            "author_innername TEXT NOT NULL DEFAULT '', " +
                            "info TEXT NOT NULL DEFAULT '', " +
                            "pic TEXT NOT NULL DEFAULT '', " +
                            "aud TEXT NOT NULL DEFAULT '', " +
                            "aud_len INTEGER NOT NULL DEFAULT 0, " +
                            "created_time INTEGER NOT NULL DEFAULT 0, " +
                            "type TEXT NOT NULL DEFAULT '', " +
                            "receiver INTEGER NOT NULL DEFAULT 0, " +
                            "receiver_innername TEXT NOT NULL DEFAULT '', " +
                            "receiver_nickname TEXT NOT NULL DEFAULT '', " +
                            "receiver_avatar TEXT NOT NULL DEFAULT '', " +
                            "sent_time INTEGER NOT NULL DEFAULT 0, " +
                            "rtype TEXT NOT NULL DEFAULT '', " +
                            "sender INTEGER NOT NULL DEFAULT 0, " +
                            "is_checked TEXT NOT NULL DEFAULT '', " +
                            "reply_by INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY(hasuid,id))"
            );

            mDb.execSQL("CREATE TABLE IF NOT EXISTS regards_tip(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "creator INTEGER NOT NULL DEFAULT 0, " +
                            "title TEXT NOT NULL DEFAULT '', " +
                            "spec_date INTEGER NOT NULL DEFAULT 0, " +
                            "notice_type INTEGER NOT NULL DEFAULT 0, " +
                            "desc TEXT NOT NULL DEFAULT '', " +
                            "is_triggered INTEGER NOT NULL DEFAULT 0, " +
                            "is_checked TEXT NOT NULL DEFAULT '', " +
                            "is_f INTEGER NOT NULL DEFAULT 0," +
                            "is_order INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY(hasuid,id))"
            );

            // Here news_type is INTEGER with default 2, unlike the TEXT news_type in family_news.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS news_info(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "author_avatar TEXT NOT NULL DEFAULT '', " +
                            "author_nickname TEXT NOT NULL DEFAULT '', " +
                            "cmt_info TEXT NOT NULL DEFAULT '', " +
                            "cmt_aud TEXT NOT NULL DEFAULT '', " +
                            "cmt_aud_len INTEGER NOT NULL DEFAULT 0, " +
                            "post INTEGER NOT NULL DEFAULT 0, " +
                            "post_pic TEXT NOT NULL DEFAULT '', " +
                            "post_info TEXT NOT NULL DEFAULT '', " +
                            "created_time INTEGER NOT NULL DEFAULT 0, " +
                            "news_type INTEGER NOT NULL DEFAULT 2, " +
                            "PRIMARY KEY(hasuid,id))"
            );

            // Like my_family, this table is defined only here and has no upgrade step.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS systemnews(" +
                            "id INTEGER NOT NULL DEFAULT 0, " +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "receiver INTEGER NOT NULL DEFAULT 0, " +
                            "title TEXT NOT NULL DEFAULT '', " +
                            "desc TEXT NOT NULL DEFAULT '', " +
                            "type TEXT NOT NULL DEFAULT '', " +
                            "is_checked TEXT NOT NULL DEFAULT '', " +
                            "created_time INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY(hasuid,id))"
            );

            // Has no id column. Rows are identified by sender and msg_type per hasuid, so a second
            // row with the same triple breaks the primary key.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS newss_info(" +
                            "hasuid INTEGER NOT NULL DEFAULT 0, " +
                            "msg_count INTEGER NOT NULL DEFAULT 0, " +
                            "sender INTEGER NOT NULL DEFAULT 0, " +
                            "msg_type TEXT NOT NULL DEFAULT '', " +
                            "item_time INTEGER NOT NULL DEFAULT 0, " +
                            "item_content TEXT NOT NULL DEFAULT '', " +
                            "sender_avatar TEXT NOT NULL DEFAULT '', " +
                            "sender_nickname TEXT NOT NULL DEFAULT '', " +
                            "PRIMARY KEY(hasuid,sender,msg_type))"
            );

            // One row per type and targetid for each hasuid, carrying an unread count and lastmsg.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS spm_notification ("
                    + "hasuid INTEGER NOT NULL DEFAULT 0, "
                    + "targetid INTEGER NOT NULL DEFAULT 0, "
                    + "targetname TEXT NOT NULL DEFAULT '', "
                    + "lastmsg TEXT NOT NULL DEFAULT '', "
                    + "type TEXT NOT NULL DEFAULT '', "
                    + "unread INTEGER NOT NULL DEFAULT 0, "
                    + "dateline INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY(hasuid,type,targetid))"
            );
            // Keyed by nid per hasuid rather than by targetid, so many rows may share a targetid.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS spm_notifydetail("
                            + "hasuid INTEGER NOT NULL DEFAULT 0, "
                            + "nid INTEGER NOT NULL DEFAULT 0, "
                            + "targetid INTEGER NOT NULL DEFAULT 0, "
                            + "targetname TEXT NOT NULL DEFAULT '', "
                            + "msg TEXT NOT NULL DEFAULT '', "
                            + "type TEXT NOT NULL DEFAULT '', "
                            + "dateline INTEGER NOT NULL DEFAULT 0, "
                            + "PRIMARY KEY(hasuid,nid))"
            );

            // Closes both mDb and the shared helper before notifying. The listener, and any other
            // instance, must call open() again before using mDb.
            DatabaseAccess.this.close();
            if(onDBInstalledListener != null){
                onDBInstalledListener.OnDBInstalled();
            }
        }
    }

    /**
     * Reuses the shared helper and this instance's handle when possible. A handle closed here or
     * by another instance's close() is replaced with a fresh writable one. Fails with SQLException
     * when the file cannot be opened.
     */
    public DatabaseAccess open() throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx, DATABASE_NAME, DATABASE_VERSION);
        }

        if (mDb == null) {
            mDb = mDbHelper.getWritableDatabase();
        }

        if (mDb.isOpen() == false) {
            mDb = mDbHelper.getWritableDatabase();
        }

        return this;
    }

    /**
     * Needs a prior open() on this instance, since both mDb and mDbHelper are dereferenced
     * unchecked.
     */
    public void close() {
        mDb.close();
        mDbHelper.close();
    }

    /**
     * Runs sql with no bind arguments and converts every row into an instance of clazz. When
     * rawQuery returns null, null is returned and close() is skipped, leaving the database open.
     */
    public List executeQuery(String sql, Class clazz) {
        List tmp = null;
        open();
        Cursor cursor = mDb.rawQuery(sql, null);
        if (cursor != null) {
            tmp = Cursor2VO.cursor2VOList(cursor, clazz);
            close();
        }
        return tmp;
    }

}
