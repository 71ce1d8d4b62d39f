/*
 * Fills plain objects from database rows by reflection. It matches each column name to a field
 * declared in the object's own class and passes the value as a string to
 * FileUtils.setValueToFiled.
 */
package com.lornerel.util;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps query rows to objects by column name = field name.
 */
public class Cursor2VO {

    /** One new clazz object per row; never null. Closes the cursor. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List cursor2VOList(Cursor cursor, Class clazz) {
        List list = new ArrayList();
        try {
            // Starts from the cursor's current position, so rows already moved past are not read.
            while (cursor.moveToNext()) {
                // newInstance needs an accessible no-argument constructor. Any failure stops the
                // loop, and the rows built so far are returned.
                Object vo = clazz.newInstance();
                cursor2VO(cursor, vo);
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Sets the fields of vo's class named like the current row's columns. Static, final and
     * non-scalar fields, unknown columns and NULL values are skipped.
     */
    public static void cursor2VO(Cursor cursor, Object vo) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            try {
                // getDeclaredField sees only fields of vo's exact class, not inherited ones.
                Field f = vo.getClass().getDeclaredField(cursor.getColumnName(i));
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isFinal(m) || cursor.isNull(i)) continue;
                // Every value is read as text, whatever the column's type.
                FileUtils.setValueToFiled(f, vo, cursor.getString(i));
            } catch (Exception e) {
                // no such field or a value of the wrong type
            }
        }
    }
}
