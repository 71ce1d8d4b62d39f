/*
 * Maps a subclass's public instance fields onto one table row and onto a SharedPreferences file
 * named after the table. Call init first, then setDatatableName and any addPrimaryKey, before
 * loading or saving. loadFromDB reads one row chosen by column/value pairs, updateAll writes every
 * field to both stores, and loadFromPref restores fields from the preference copy. All values are
 * passed as strings.
 */
package com.lornerel.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lornerel.MyApplication;
import com.lornerel.db.DatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A bean whose public non-static fields are the columns of one table in lornerel.db, with a copy
 * in SharedPreferences that is read at startup.
 */
public abstract class DBPreferBeanHelper {

    private Context mContext;
    private DatabaseHelper mHelper;
    private String mTableName;
    /**
     * Columns that identify the row updateAll overwrites; may stay empty.
     */
    private final List<String> mPrimaryKeys = new ArrayList<String>();

    public void init(Context cont) {
        mContext = cont;
        // Each bean opens its own DatabaseHelper on the app's database file and version.
        mHelper = new DatabaseHelper(cont, MyApplication.dbfile, MyApplication.databaseversion);
    }

    /** Names the table and creates it when missing. */
    public void setDatatableName(String table, String createSql) {
        mTableName = table;
        // createSql runs on every call, so it has to cope with an existing table, for example by
        // using CREATE TABLE IF NOT EXISTS.
        mHelper.getWritableDatabase().execSQL(createSql);
    }

    public void addPrimaryKey(String key) {
        mPrimaryKeys.add(key);
    }

    public abstract boolean isDataInvalid();

    public abstract void setDataInvalid();

    private List<Field> columns() {
        List<Field> list = new ArrayList<Field>();
        // getFields also returns public fields inherited from superclasses. Static ones are left
        // out because they are not per-row data.
        for (Field f : getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) list.add(f);
        }
        return list;
    }

    private SharedPreferences prefs() {
        // One preferences file per table, so setDatatableName must run before any preference
        // access.
        return mContext.getSharedPreferences("dbprefer_" + mTableName, Context.MODE_PRIVATE);
    }

    /** Loads the first row matching all where pairs; without a match the fields get defaults. */
    public void loadFromDB(Map<String, Object> where) {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + mTableName + " WHERE 1=1");
        String[] args = new String[where.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : where.entrySet()) {
            // Column names are bracket-quoted and values bound as ? arguments through
            // String.valueOf, so a null value is matched as the text "null".
            sql.append(" AND [").append(e.getKey()).append("]=?");
            args[i++] = String.valueOf(e.getValue());
        }
        Cursor c = null;
        try {
            // A where of {uid: 5} gives "SELECT * FROM t WHERE 1=1 AND [uid]=? LIMIT 1" with args
            // ["5"]. An empty map matches the first row.
            c = mHelper.getWritableDatabase().rawQuery(sql + " LIMIT 1", args);
            if (c.moveToFirst()) {
                Cursor2VO.cursor2VO(c, this);
            } else {
                // Resetting the fields keeps values from an earlier load from carrying over.
                for (Field f : columns()) FileUtils.setDefValueToFiled(f, this);
            }
        } catch (Exception e) {
            // Errors are only logged; fields set before the error keep their values.
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
    }

    /** Writes all fields to the table (updating the row with the same primary key) and the prefs. */
    public void updateAll() throws Exception {
        ContentValues cv = new ContentValues();
        SharedPreferences.Editor ed = prefs().edit();
        for (Field f : columns()) {
            // A null field is stored as the text "null" in both stores.
            String v = String.valueOf(FileUtils.getFieldValue(f, this));
            cv.put(f.getName(), v);
            ed.putString(f.getName(), v);
        }
        StringBuilder where = new StringBuilder("1=1");
        String[] args = new String[mPrimaryKeys.size()];
        for (int i = 0; i < args.length; i++) {
            where.append(" AND [").append(mPrimaryKeys.get(i)).append("]=?");
            // Key values come from the values just collected, so the fields' current contents pick
            // the row.
            args[i] = cv.getAsString(mPrimaryKeys.get(i));
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Updates in place when a row with the same keys exists. With no keys, or no match,
        // replace inserts the row, or overwrites one that conflicts on a unique constraint.
        if (args.length == 0 || db.update(mTableName, cv, where.toString(), args) == 0) {
            db.replace(mTableName, null, cv);
        }
        // commit runs only after the database write, so an exception above leaves the preferences
        // unchanged.
        ed.commit();
    }

    /** Fills the fields found in the prefs; missing keys leave their field as it is. */
    public void loadFromPref() throws Exception {
        SharedPreferences sp = prefs();
        for (Field f : columns()) {
            if (sp.contains(f.getName())) {
                // Values are converted with the same helper Cursor2VO uses, from the stored
                // strings.
                FileUtils.setValueToFiled(f, this, sp.getString(f.getName(), ""));
            }
        }
    }

    public void clearPref() throws Exception {
        // Only the preference copy is cleared; the table row stays.
        prefs().edit().clear().commit();
    }
}
