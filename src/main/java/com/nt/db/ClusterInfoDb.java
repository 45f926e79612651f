/*
 * Stores group records in one SQLite table, one row per group, and exposes whole-list replace,
 * per-field updates, lookup by groupId, and deletes. The constructor creates the table if needed
 * and adds any column listed in the schema array that the table lacks. insertCO and queryCO map a
 * ClusterInfo to and from a row, and every read or write method goes through them or through raw
 * SQL keyed on groupId. Every public method first checks that the database is non-null and the
 * table exists, and reports failure as false or null instead of throwing.
 */
package com.nt.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nt.bean.ClusterInfo;
import com.nt.utils.L;

import java.util.List;

public class ClusterInfoDb {

    private SQLiteDatabase mSQLiteDatabase;
    private final String tableName = "tb_ClusterInfoDb";

    /**
     * Schema setup runs here, so a usable instance needs an open database; a null database leaves
     * later calls returning false or null.
     */
    public ClusterInfoDb(SQLiteDatabase sqLiteDatabase) {
        this.mSQLiteDatabase = sqLiteDatabase;
        createClusterInfoTable();
    }

    /**
     * Each entry is {column, SQL type, length}, and addColumn reads this array to build the table.
     * A new field needs an entry here plus matching lines in insertCO and queryCO.
     */
    private String[][] param = {
            {"groupId", "VARCHAR", "100"}, {"name", "VARCHAR", "100"},
            {"creatorId", "VARCHAR", "40"}, {"createTime", "VARCHAR", "50"},
            {"announce", "VARCHAR", "100"}, {"id", "VARCHAR", "20"},
            {"description", "INTEGER", "20"}, {"notice", "VARCHAR", "50"},
            {"memberList", "VARCHAR", "1024"}, {"headPhoto", "VARCHAR", "200"},
            {"memberSize", "INTEGER", "10"}, {"managersList", "VARCHAR", "1024"}
            , {"version", "INTEGER", "10"}
    };

    /**
     * Safe to call repeatedly: it creates the table only when absent, then adds missing columns.
     * Any SQL error is swallowed and reported as false.
     */
    public boolean createClusterInfoTable() {

        if (mSQLiteDatabase == null) {
            return false;
        }

        try {
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                // The table starts with only id as its primary key. Because id is also listed in
                // param, addColumn finds it already present and skips it.
                String sql = "create table %s (id VARCHAR(40) primary key)";
                sql = String.format(sql, tableName);
                mSQLiteDatabase.execSQL(sql);
            }
            // Runs on every open, not just at creation, so columns added to param later reach
            // databases that already have the table.
            addColumn();
        } catch (Exception e) {

            return false;
        }

        return true;
    }

    /**
     * Only an exception produces false; the value insert returns is not examined.
     */
    private boolean insertOneCluster(ClusterInfo clusterInfo) {
        try {
            ContentValues contentValues = insertCO(clusterInfo);
            long insert = mSQLiteDatabase.insert(tableName, null, contentValues);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds each param column the table does not yet have. Columns that already exist are left
     * untouched, so editing a type or length in param has no effect on an existing table.
     */
    private void addColumn() {
        String columnName = "";
        String type = "";
        String length = "";
        for (int i = 0; i < param.length; i++) {
            columnName = param[i][0];
            type = param[i][1];
            length = param[i][2];

            if (DbUtils.checkColumnExists(mSQLiteDatabase, tableName, columnName)) {

            } else {
                String sql = "";
                // The SQL is built per type: VARCHAR and INTEGER both carry the length from param,
                // for example ALTER TABLE 'tb_ClusterInfoDb' ADD 'memberSize' INTEGER( 10 ).
                if (type.equals("VARCHAR"))
                    sql = String.format("ALTER TABLE \'%s\' ADD \'%s\' VARCHAR( %s )", tableName, columnName, length);
                else if (type.equals("INTEGER"))
                    sql = String.format("ALTER TABLE \'%s\' ADD \'%s\' INTEGER( %s )", tableName, columnName, length);

                mSQLiteDatabase.execSQL(sql);
            }
        }
    }

    /**
     * Returns false when there is no database or no table, and also when the DROP fails, so false
     * does not tell which case happened.
     */
    public boolean dropTable() {
        try {
            if (mSQLiteDatabase == null) {
                return false;
            }
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return false;
            }

            mSQLiteDatabase.execSQL("DROP TABLE " + tableName);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Maps every ClusterInfo field to the column of the same name. queryCO reads the same set
     * back, so the two must change together.
     */
    public ContentValues insertCO(ClusterInfo clusterInfo) {
        ContentValues values = new ContentValues();

        values.put("groupId", clusterInfo.getGroupId());
        values.put("name", clusterInfo.getName());
        values.put("creatorId", clusterInfo.getCreatorId());
        values.put("createTime", clusterInfo.getCreateTime());
        values.put("description", clusterInfo.getDescription());
        values.put("memberSize", clusterInfo.getMemberSize());
        values.put("announce", clusterInfo.getAnnounce());
        values.put("version", clusterInfo.getVersion());
        values.put("id", clusterInfo.getId());
        values.put("notice", clusterInfo.getNotice());
        values.put("memberList", clusterInfo.getMemberList());
        values.put("headPhoto", clusterInfo.getHeadPhoto());
        values.put("managersList", clusterInfo.getManagersList());

        return values;
    }

    /**
     * Fills the given object from the cursor's current row. A column missing from the result makes
     * getColumnIndex return -1 and the read throw, which the callers catch.
     */
    private void queryCO(Cursor cursor, ClusterInfo clusterInfo) {
        String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String creatorId = cursor.getString(cursor.getColumnIndex("creatorId"));
        String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
        String announce = cursor.getString(cursor.getColumnIndex("announce"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String notice = cursor.getString(cursor.getColumnIndex("notice"));
        String memberList = cursor.getString(cursor.getColumnIndex("memberList"));
        String headPhoto = cursor.getString(cursor.getColumnIndex("headPhoto"));
        int memberSize = cursor.getInt(cursor.getColumnIndex("memberSize"));
        String managersList = cursor.getString(cursor.getColumnIndex("managersList"));
        int version = cursor.getInt(cursor.getColumnIndex("version"));

        clusterInfo.setGroupId(groupId);
        clusterInfo.setName(name);
        clusterInfo.setCreatorId(creatorId);
        clusterInfo.setCreateTime(createTime);
        clusterInfo.setAnnounce(announce);
        clusterInfo.setId(id);

        clusterInfo.setDescription(description);
        clusterInfo.setNotice(notice);
        clusterInfo.setMemberList(memberList);
        clusterInfo.setHeadPhoto(headPhoto);
        clusterInfo.setMemberSize(memberSize);
        clusterInfo.setManagersList(managersList);
        clusterInfo.setVersion(version);

    }

  
    /**
     * Replaces the whole table with the list: it clears every row and inserts each item inside one
     * transaction. An empty list leaves the table empty.
     */
    public boolean updateClusterInfoList(List<ClusterInfo> list) {
        if (mSQLiteDatabase == null)
            return false;

        if (null == list)
            return false;
        if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
            return false;
        }

        mSQLiteDatabase.beginTransaction();
        try {
            // This delete runs inside the transaction, so an exception later in the loop rolls the
            // table back to its old rows.
            delClusterInfoData();

            for (int i = 0; i < list.size(); i++) {
                ClusterInfo clusterInfo = list.get(i);
                // insertOneCluster catches its own exceptions, so one failed row does not stop the
                // loop or roll back the batch.
                insertOneCluster(clusterInfo);
            }
            mSQLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Commits only if setTransactionSuccessful was reached; otherwise the clear and the
            // inserts are undone.
            mSQLiteDatabase.endTransaction();
        }
    }

    /**
     * Sets name on every row whose groupId matches. It returns true even when no row matches,
     * because execSQL does not report a count.
     */
    public boolean updateClusterName(String groupName, String groupId) {
        try {
            if (mSQLiteDatabase == null)
                return false;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return false;
            }

            String sqlUpdateGroupName = "update '%s' set name=? where groupId=? ";
            String formatSqlUpdateGroupName = String.format(sqlUpdateGroupName, tableName);
            mSQLiteDatabase.execSQL(formatSqlUpdateGroupName, new Object[]{groupName, groupId});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as updateClusterName, but for creatorId; true means the statement ran, not that
     * a row changed.
     */
    public boolean updateClusterCreatorId(String creatorId, String groupId) {
        try {
            if (mSQLiteDatabase == null)
                return false;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return false;
            }

            String sqlUpdateGroupName = "update '%s' set creatorId=? where groupId=? ";
            String formatSqlUpdateGroupName = String.format(sqlUpdateGroupName, tableName);

            mSQLiteDatabase.execSQL(formatSqlUpdateGroupName, new Object[]{creatorId, groupId});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The int is bound as a parameter, so memberSize is stored as a number; true does not mean a
     * matching row existed.
     */
    public boolean updateClusterMemberSize(int MemberSize, String groupId) {
        try {
            if (mSQLiteDatabase == null)
                return false;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return false;
            }

            String sqlUpdateGroupName = "update '%s' set memberSize=? where groupId=? ";
            String formatSqlUpdateGroupName = String.format(sqlUpdateGroupName, tableName);

            mSQLiteDatabase.execSQL(formatSqlUpdateGroupName, new Object[]{MemberSize, groupId});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends every row to the caller's list without clearing it first, so existing entries stay.
     * The list must be non-null, or the first add throws and the method returns false.
     */
    public boolean queryClusterInfoList(List<ClusterInfo> list) {

        if (mSQLiteDatabase == null) {
            return false;
        }

        if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
            return false;
        }

        Cursor cursor = null;
        try {
            String sql = "select * from " + tableName;
            cursor = mSQLiteDatabase.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                ClusterInfo clusterInfo = new ClusterInfo();
                queryCO(cursor, clusterInfo);
                list.add(clusterInfo);
            }
        } catch (Exception e) {
            L.e(e.getMessage());
            return false;
        } finally {
            // Closes the cursor on both the success and the error path.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return true;
    }

    /**
     * Returns a new ClusterInfo even when no row matches, with its fields left at their defaults.
     * Null means no database, no table, or an error.
     */
    public ClusterInfo queryByGroupId(String groupId) {
        try {
            if (mSQLiteDatabase == null)
                return null;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return null;
            }
            ClusterInfo clusterInfo = new ClusterInfo();
            String sql = "select * from '%s' where groupId=? ";
            String sqlFormat = String.format(sql, tableName);

            Cursor cursor = mSQLiteDatabase.rawQuery(sqlFormat, new String[]{String.valueOf(groupId)});
            // If several rows share the groupId, each pass overwrites the same object, so the last
            // row read wins.
            while (cursor.moveToNext()) {
                queryCO(cursor, clusterInfo);
            }

            cursor.close();
            return clusterInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes every row but keeps the table and its columns; updateClusterInfoList relies on this
     * to start from an empty table.
     */
    public boolean delClusterInfoData() {
        try {
            if (mSQLiteDatabase == null)
                return false;
            if (DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                mSQLiteDatabase.execSQL("delete from " + tableName);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            L.e(e.getMessage());
            return false;
        }
    }

    /**
     * An empty groupId returns false before touching the database; a null one throws on length(),
     * and the catch returns false.
     */
    public boolean deleteClusterInfo(String groupId) {
        try {
            if (groupId.length() == 0)
                return false;
            if (mSQLiteDatabase == null)
                return false;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return false;
            }

            String sqlDeleteUnionLogin = "delete from '%s' where groupId=?";
            String formatSqlDeleteUnionLogin = String.format(sqlDeleteUnionLogin, tableName);
            mSQLiteDatabase.execSQL(formatSqlDeleteUnionLogin, new Object[]{groupId});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
