/*
 * Static helpers that read SQLite's schema to tell whether a table exists and whether a column
 * exists, the latter in two different ways. The table helpers call these before creating, altering
 * or querying a table. Each helper swallows its errors and answers false.
 */
package com.nt.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtils {
    /*
     * 检查表是否存在
     * @param tableName 表名
     * @return
     */
    public static boolean tableIsExist(SQLiteDatabase mSQLiteDatabase, String tableName) {
        // The name is trimmed and bound as a parameter, so surrounding spaces are ignored.
        if (tableName == null) {
            return false;
        }

        boolean result = false;
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";

            cursor = mSQLiteDatabase.rawQuery(sql, new String[]{tableName.trim()});
            // count(*) always yields one row; any count above zero means the table exists.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            // Errors are dropped and the method answers false, as if the table were absent.
            ex.getMessage();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 判断某张表中是否存在某字段(任何表里面都可以这样，并非只能判断message表)
     * @param tableName 表名
     * @param columnName 字段名
     * @return
     */
    public static boolean checkColumnExists(SQLiteDatabase mSQLiteDatabase, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // PRAGMA statements are not kept in the connection's statement cache, so the columns
            // are read afresh after a table was dropped and recreated. The table name is
            // concatenated, not bound, so it must be a plain identifier.
            String sql = "PRAGMA table_info(" + tableName + ")";

            cursor = mSQLiteDatabase.rawQuery(sql, null);
            // table_info returns one row per column; each row's name is compared with columnName
            // using case-sensitive equals.
            while (cursor != null && cursor.moveToNext()) {
                if (columnName.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    // 检查表中字段是否存在
    public static boolean CheckColumnExists(SQLiteDatabase mSQLiteDatabase, String tableName, String columnName) {
        // Matches with LIKE over the stored CREATE text of any sqlite_master row with that name,
        // so it answers true when columnName appears anywhere in that text. For example, "Id" is
        // found inside "_Id". LIKE is case-insensitive for ASCII.
        boolean result = false;
        Cursor cursor = null;
        try {
            String sql = "select * from sqlite_master where name = ? and sql like ?";
            cursor = mSQLiteDatabase.rawQuery(sql, new String[]{tableName, "%" + columnName + "%"});
            result = null != cursor && cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
