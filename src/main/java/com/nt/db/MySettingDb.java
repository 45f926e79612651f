/*
 * Keeps app settings in a single-row SQLite table named my_setting, using an SQLiteDatabase
 * supplied by the caller. The constructor creates the table when it is absent and seeds one row.
 * It then appends the alarmVoice, alarmVibrate and patrolUploadSet columns whenever
 * checkColumnExists does not find them, so later reads and updates can rely on all eight columns.
 * updateMySetting writes a Setting's fields over the stored row, and queryIsLocalDb builds a
 * Setting from the first row. The public methods catch their exceptions and report failure by
 * returning false or null.
 */
package com.nt.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nt.bean.Setting;

/**
 * Function
 * 我的设置的本地数据表
 */
public class MySettingDb {

    /**
     * May be null; each method either checks for null first or catches the exception a null
     * database causes.
     */
    private SQLiteDatabase mSQLiteDatabase;

    /**
     * Schema setup runs at once, so a new instance has the table and all added columns unless
     * setup failed; the boolean result is discarded here.
     */
    public MySettingDb(SQLiteDatabase sqLiteDatabase) {
        this.mSQLiteDatabase = sqLiteDatabase;
        createMySettingTable();
    }

    /**
     * 判断表是否存在
     */
    public boolean tabbleIsExist(String tablName){
        boolean result = false;
        // A null name returns false without touching the database.
        if(tablName == null){
            return false;
        }
        Cursor cursor = null;
        try {
            // count(*) always yields one row, so moveToNext succeeds and count is 0 when absent;
            // the name is trimmed first, so " my_setting " still matches.
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
            cursor = mSQLiteDatabase.rawQuery(sql, new String[]{tablName.trim()});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                    result = true;
                }
            }

        } catch (Exception e) {
            // Any error, including a null database, leaves result false, which callers read as
            // "table absent".
            e.getMessage();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Matches the column name with LIKE against the table's stored CREATE text, which SQLite
     * rewrites on ALTER TABLE ADD; for example the pattern "%alarmVoice%" finds "... alarmVoice
     * INTEGER DEFAULT 1". Any substring hit counts, and LIKE ignores ASCII case.
     */
    private boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName,
                    "%" + columnName + "%"});
            if (null != cursor && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 创建本地数据表
     */
    public boolean createMySettingTable()
    {
        // Without a database nothing can be created, so setup reports failure instead of throwing.
        if(null == mSQLiteDatabase)
            return false;

        try {
            if (!tabbleIsExist("my_setting")) {
                String sql = "create table my_setting" +
                        "(local_db INTEGER," +
                        "rousterVer VARCHAR(20)," +
                        "wall VARCHAR(20)," +
                        "voice INTEGER," +
                        "shake INTEGER)";
                mSQLiteDatabase.execSQL(sql);

                // Seeds the single row (local_db 0, empty rousterVer and wall, voice 1, shake 1);
                // it runs only when the table was just created, so an existing row is never
                // duplicated.
                String initSql = String.format("insert into my_setting (local_db," +
                            "rousterVer," +
                            "wall," +
                            "voice," +
                            "shake)VALUES (%d,'%s','%s',%d,%d)",
                        0,
                        "",
                        "",
                        1,
                        1);

                mSQLiteDatabase.execSQL(initSql);
            }
            // These checks also run on a freshly created table, which lacks the three columns;
            // each missing column is added with a default, giving the existing row alarmVoice 1,
            // alarmVibrate 1 and patrolUploadSet 0, and on later starts the columns are found and
            // not added again.
            if(!checkColumnExists(mSQLiteDatabase, "my_setting", "alarmVoice")) {
                String alterSql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER DEFAULT 1",
                        "my_setting",
                        "alarmVoice");
                mSQLiteDatabase.execSQL(alterSql);
            }
            if(!checkColumnExists(mSQLiteDatabase, "my_setting", "alarmVibrate")) {
                String alterSql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER DEFAULT 1",
                        "my_setting",
                        "alarmVibrate");
                mSQLiteDatabase.execSQL(alterSql);
            }
            if(!checkColumnExists(mSQLiteDatabase, "my_setting", "patrolUploadSet")) {
                String alterSql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER DEFAULT 0",
                        "my_setting",
                        "patrolUploadSet");
                mSQLiteDatabase.execSQL(alterSql);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 删除表
     */
    public boolean dropTable()
    {
        boolean ret = false;
        try {
            if(null == mSQLiteDatabase)
                return ret;

            // Dropping a missing table counts as failure and returns false; SQL errors are
            // swallowed the same way.
            if (!tabbleIsExist("my_setting"))
                return ret;

            mSQLiteDatabase.execSQL("DROP TABLE my_setting");

            ret = true;
        }catch (Exception e)
        {

        }
        return ret;
    }

    public boolean updateMySetting (Setting setting)
    {
        boolean ret = false;
        try {
            if(null == mSQLiteDatabase)
                return ret;

            if (!tabbleIsExist("my_setting"))
                return ret;

            // There is no WHERE clause, so every row is rewritten, which is the one seeded row.
            // Integers are formatted in with %d, and the statement assumes the three added columns
            // exist.
            String sql = String.format("update my_setting set local_db=%d,rousterVer=?,wall=?,voice=%d,shake=%d,alarmVoice=%d,alarmVibrate=%d,patrolUploadSet=%d",
                    setting.getLocalDb(),
                    setting.getVoice(),
                    setting.getShake(),
                    setting.getAlarmVoice(),
                    setting.getAlarmVibrate(),
                    setting.getPatrolUploadSet());

            // text values are bound as arguments so quotes in them cannot alter the statement
            mSQLiteDatabase.execSQL(sql, new Object[]{
                    String.valueOf(setting.getRousterVer()),
                    String.valueOf(setting.getWall())});

            ret = true;
        }catch (Exception e)
        {

        }
        return ret;
    }

    /**
     * 查询设置
     */
    public Setting queryIsLocalDb ()
    {
        try {
            if(null == mSQLiteDatabase)
                return null;

            if (!tabbleIsExist("my_setting"))
                return null;

            // Only the first row is read: the loop returns on its first pass after closing the
            // cursor; an empty table skips the loop and returns null.
            String sql = "select *from my_setting";
            Cursor cursor = mSQLiteDatabase.rawQuery(sql,null);
            while (cursor.moveToNext()){
                Setting setting = new Setting();
                // Columns are looked up by name, so the appended columns being last in the table
                // does not matter.
                int localDb = cursor.getInt(cursor.getColumnIndex("local_db"));
                String rousterVer = cursor.getString(cursor.getColumnIndex("rousterVer"));
                String wall = cursor.getString(cursor.getColumnIndex("wall"));
                int voice = cursor.getInt(cursor.getColumnIndex("voice"));
                int shake = cursor.getInt(cursor.getColumnIndex("shake"));
                int alarmVoice = cursor.getInt(cursor.getColumnIndex("alarmVoice"));
                int alarmVibrate = cursor.getInt(cursor.getColumnIndex("alarmVibrate"));
                int patrolUploadSet = cursor.getInt(cursor.getColumnIndex("patrolUploadSet"));

                setting.setWall(wall);
                setting.setLocalDb(localDb);
                setting.setRousterVer(rousterVer);
                setting.setVoice(voice);
                setting.setShake(shake);
                setting.setAlarmVoice(alarmVoice);
                setting.setAlarmVibrate(alarmVibrate);
                setting.setPatrolUploadSet(patrolUploadSet);

                cursor.close();
                return setting;
            }

            cursor.close();


        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

}
