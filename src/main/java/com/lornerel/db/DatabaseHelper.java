/*
 * Upgrades lornerel.db one schema step at a time. onUpgrade walks from the stored version toward
 * 8, and each step drops a table and recreates it in that version's layout, discarding its rows.
 * onCreate does nothing, so a fresh file has no tables until DatabaseAccess's install task runs
 * its CREATE TABLE IF NOT EXISTS statements. DatabaseAccess.open triggers these callbacks the
 * first time it asks for a writable database, so they always run before that task's CREATE
 * statements.
 */
package com.lornerel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles version changes of lornerel.db; the tables themselves are created by
 * DatabaseAccess.InstallDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private Context context;
	/**
	 * SQLiteOpenHelper compares dbversion with the version stored in the file, and a higher
	 * dbversion leads to onUpgrade.
	 */
	public DatabaseHelper(Context context, String dbname, int dbversion) {
		super(context, dbname, null, dbversion);
		this.context = context;
	}

	/**
	 * A new file has its version set to dbversion right after this returns, so it never passes
	 * through onUpgrade. Its tables come only from the install task.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Each block covers one old version and usually raises oldVersion to the next one, so the
	 * blocks chain. From version 5, for example, the first four tests fail, regards_tip is rebuilt
	 * (oldVersion becomes 6), then the version-6 block runs, then family_news is dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls onUpgrade only when newVersion is larger, so this test passes on
		// every call it makes.
		if (oldVersion != newVersion) {
			// Only this first test uses ==. All later ones use <=, so they also run once an
			// earlier block has advanced oldVersion.
			if (oldVersion == 1) {
				db.execSQL("DROP TABLE IF EXISTS family_news_comment");
				db.execSQL("CREATE TABLE IF NOT EXISTS family_news_comment(" +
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
				// Raising oldVersion lets the <= 2 block below run as well, so version 1 passes
				// through every step.
				oldVersion = 2;
			}
			
			// This greeting_receive lacks sender, is_checked and reply_by, which later steps add
			// by dropping it again.
			if (oldVersion <= 2) {
				db.execSQL("DROP TABLE IF EXISTS greeting_receive");
				db.execSQL("CREATE TABLE IF NOT EXISTS greeting_receive(" +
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
	    				"PRIMARY KEY(hasuid,id))"
	    		); 
				oldVersion = 3;
			}
			
			// Keyed by (hasuid,id) with no news_type column yet.
			if (oldVersion <= 3) {
				db.execSQL("DROP TABLE IF EXISTS family_news");
				db.execSQL("CREATE TABLE IF NOT EXISTS family_news(" +
						"id INTEGER NOT NULL DEFAULT 0, " +
						"family INTEGER NOT NULL DEFAULT 0, " +
						"hasuid INTEGER NOT NULL DEFAULT 0, " +
						"author INTEGER NOT NULL DEFAULT 0, " +
						"author_nickname TEXT NOT NULL DEFAULT '', " +
						"author_avatar TEXT NOT NULL DEFAULT '', " +
						"info TEXT NOT NULL DEFAULT '', " +
						"pic TEXT NOT NULL DEFAULT '', " +
						"aud TEXT NOT NULL DEFAULT '', " +
						"created_time INTEGER NOT NULL DEFAULT 0, " +
						"pic_num INTEGER NOT NULL DEFAULT 0, " +
						"aud_len INTEGER NOT NULL DEFAULT 0, " +
						"PRIMARY KEY(hasuid,id))"
				);
				oldVersion = 4;
			}
			
			// Adds sender and is_checked to greeting_receive. All earlier rows are lost because
			// the table is dropped, not altered.
			if (oldVersion <= 4) {
				db.execSQL("DROP TABLE IF EXISTS greeting_receive");
				db.execSQL("CREATE TABLE IF NOT EXISTS greeting_receive(" +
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
						"PRIMARY KEY(hasuid,id))"
				);
				oldVersion = 5;
			}
			
			// regards_tip at this step has only up to desc. The version-6 block rebuilds it with
			// the remaining columns.
			if (oldVersion <= 5) {
				db.execSQL("DROP TABLE IF EXISTS regards_tip");
				db.execSQL("CREATE TABLE IF NOT EXISTS regards_tip(" +
						"id INTEGER NOT NULL DEFAULT 0, " +
						"hasuid INTEGER NOT NULL DEFAULT 0, " +
						"creator INTEGER NOT NULL DEFAULT 0, " +
						"title TEXT NOT NULL DEFAULT '', " +
						"spec_date INTEGER NOT NULL DEFAULT 0, " +
						"notice_type INTEGER NOT NULL DEFAULT 0, " +
						"desc TEXT NOT NULL DEFAULT '', " +
						"PRIMARY KEY(hasuid,id))"
				);
				oldVersion = 6;
			}
			
			// No oldVersion = 7 follows this block. The <= 7 test below still passes because
			// oldVersion is at most 6 here.
			if (oldVersion <= 6) {
				db.execSQL("DROP TABLE IF EXISTS greeting_receive");
				db.execSQL("CREATE TABLE IF NOT EXISTS greeting_receive(" +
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
				
				// Gains a news_type column but keeps the key (hasuid,id). For version 8 the drop
				// below removes it again.
				db.execSQL("DROP TABLE IF EXISTS family_news");
				db.execSQL("CREATE TABLE IF NOT EXISTS family_news(" +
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
						"PRIMARY KEY(hasuid,id))"
				);
				
				db.execSQL("DROP TABLE IF EXISTS news_info");
				db.execSQL("CREATE TABLE IF NOT EXISTS news_info(" +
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
				
				// Same layout as DatabaseAccess's regards_tip, so the install task's IF NOT EXISTS
				// leaves this table as is.
				db.execSQL("DROP TABLE IF EXISTS regards_tip");
				db.execSQL("CREATE TABLE IF NOT EXISTS regards_tip(" +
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
			}
			
			// 8: family_news keeps one row per list (news, my, detail), so DatabaseAccess recreates it.
			if (oldVersion <= 7) {
				// No CREATE follows, so family_news is absent from the upgrade until the install
				// task rebuilds it with news_type in the key.
				db.execSQL("DROP TABLE IF EXISTS family_news");
			}
		}
	}

}
