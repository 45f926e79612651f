/*
 * Stores contact records in one SQLite table keyed by an autoincrement _Id, with empNo serving as
 * the logical key for replace, lookup and delete. The constructor creates the table and adds any
 * column in the schema array that it lacks. insertDt and queryContactsInfo map a ContactsInfo to
 * and from a row. updateContactsInfoList and updateContactsInfo carry out an upsert by deleting
 * rows with the same empNo and inserting fresh ones, inside a transaction that rolls back when an
 * insert fails. The public methods check that the database is non-null and the table exists, and
 * signal failure with false or null.
 */
package com.nt.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nt.bean.ContactsInfo;
import com.nt.utils.L;

import java.util.List;

public class ContactsInfoDb {

    private SQLiteDatabase mSQLiteDatabase;
    private final String tableName = "tb_ContactsInfo";

    /**
     * Runs schema setup at once, so the table and columns exist before any other call on a
     * non-null database.
     */
    public ContactsInfoDb(SQLiteDatabase sqLiteDatabase) {
        this.mSQLiteDatabase = sqLiteDatabase;
        createTable();
    }

    /**
     * One {column, SQL type, length} entry per column, read by addColumn. The length is used only
     * for VARCHAR, and version is a VARCHAR here. A new field also needs lines in insertDt and
     * queryContactsInfo.
     */
    private String[][] param = {
            {"occ", "VARCHAR", "50"}, {"pName", "VARCHAR", "40"},
            {"company", "VARCHAR", "50"}, {"dept", "VARCHAR", "20"},
            {"upDateTime", "VARCHAR", "20"}, {"id", "VARCHAR", "50"},
            {"status", "INTEGER", "20"}, {"deptNo", "VARCHAR", "50"},
            {"birthDay", "VARCHAR", "20"}, {"idCardNo", "VARCHAR", "20"},
            {"mobilePhone", "VARCHAR", "20"}, {"sex", "INTEGER", "10"},
            {"empNo", "VARCHAR", "50"}, {"fName", "VARCHAR", "50"},
            {"createTime", "VARCHAR", "50"}, {"officePhone", "VARCHAR", "20"},
            {"weixin", "VARCHAR", "20"}, {"qq", "VARCHAR", "20"},
            {"email", "VARCHAR", "50"}, {"acount", "VARCHAR", "50"},
            {"version", "VARCHAR", "50"},{"fempType", "VARCHAR", "20"},
            {"fDipoma", "VARCHAR", "50"},{"technicalPost", "VARCHAR", "50"},
            {"headUrl", "VARCHAR", "300"},{"localUpdateTime", "VARCHAR", "60"}
    };

    /**
     * Idempotent: creates the table with only _Id when it is absent, then tops up the columns.
     * Errors become false.
     */
    public boolean createTable() {

        if (mSQLiteDatabase == null) {
            return false;
        }

        try {
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                // _Id is the only key at the database level. Nothing makes empNo unique, so
                // uniqueness depends on callers deleting by empNo before inserting.
                String sql = "create table %s (_Id INTEGER primary key autoincrement)";
                sql = String.format(sql, tableName);
                mSQLiteDatabase.execSQL(sql);
            }

            // Runs on every open, so columns added to param later are appended to tables created
            // earlier.
            addColumn();
        } catch (Exception e) {

            return false;
        }
        return true;
    }

    /**
     * Adds each param column that checkColumnExists reports as absent, and never alters or removes
     * existing ones.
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
                // VARCHAR gets its length, for example VARCHAR( 20 ) for mobilePhone. INTEGER is
                // added without a length.
                if (type.equals("VARCHAR"))
                    sql = String.format("ALTER TABLE \'%s\' ADD \'%s\' VARCHAR( %s )", tableName, columnName, length);
                else if (type.equals("INTEGER"))
                    sql = String.format("ALTER TABLE \'%s\' ADD \'%s\' INTEGER", tableName, columnName);

                mSQLiteDatabase.execSQL(sql);
            }
        }
    }

    /**
     * False covers no database, no table, and a failed DROP alike.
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
     * Every field maps to the column of the same name, and queryContactsInfo must read the same
     * set. _Id is left out so SQLite assigns it.
     */
    public ContentValues insertDt(ContactsInfo contactsInfo) {

        ContentValues values = new ContentValues();

        values.put("occ", contactsInfo.getOcc());
        values.put("pName", contactsInfo.getpName());
        values.put("company", contactsInfo.getCompany());
        values.put("dept", contactsInfo.getDept());
        values.put("upDateTime", contactsInfo.getUpDateTime());
        values.put("id", contactsInfo.getId());
        values.put("status", contactsInfo.getStatus());
        values.put("deptNo", contactsInfo.getDeptNo());
        values.put("birthDay", contactsInfo.getBirthDay());
        values.put("idCardNo", contactsInfo.getIdCardNo());
        values.put("mobilePhone", contactsInfo.getMobilePhone());
        values.put("sex", contactsInfo.getSex());
        values.put("empNo", contactsInfo.getEmpNo());
        values.put("fName", contactsInfo.getfName());
        values.put("createTime", contactsInfo.getCreateTime());
        values.put("officePhone", contactsInfo.getOfficePhone());
        values.put("weixin", contactsInfo.getWeixin());
        values.put("qq", contactsInfo.getQq());
        values.put("email", contactsInfo.getEmail());
        values.put("acount", contactsInfo.getAcount());
        values.put("fempType", contactsInfo.getFempType());
        values.put("fDipoma", contactsInfo.getfDipoma());
        values.put("technicalPost", contactsInfo.getTechnicalPost());
        values.put("version", contactsInfo.getVersion());
        values.put("headUrl", contactsInfo.getHeadUrl());
        values.put("localUpdateTime", contactsInfo.getLocalUpdateTime());

        return values;
    }

    /**
     * Copies the cursor's current row into the given object. An unknown column makes
     * getColumnIndex return -1 and the read throw; callers catch that.
     */
    private void queryContactsInfo(Cursor cursor, ContactsInfo contactsInfo) {
        String occ = cursor.getString(cursor.getColumnIndex("occ"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        int sex = cursor.getInt(cursor.getColumnIndex("sex"));
        String dept = cursor.getString(cursor.getColumnIndex("dept"));
        String pName = cursor.getString(cursor.getColumnIndex("pName"));
        String company = cursor.getString(cursor.getColumnIndex("company"));
        String upDateTime = cursor.getString(cursor.getColumnIndex("upDateTime"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String deptNo = cursor.getString(cursor.getColumnIndex("deptNo"));
        String birthDay = cursor.getString(cursor.getColumnIndex("birthDay"));
        String idCardNo = cursor.getString(cursor.getColumnIndex("idCardNo"));
        String mobilePhone = cursor.getString(cursor.getColumnIndex("mobilePhone"));
        String empNo = cursor.getString(cursor.getColumnIndex("empNo"));
        String fName = cursor.getString(cursor.getColumnIndex("fName"));
        String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
        String officePhone = cursor.getString(cursor.getColumnIndex("officePhone"));
        String weixin = cursor.getString(cursor.getColumnIndex("weixin"));
        String qq = cursor.getString(cursor.getColumnIndex("qq"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String acount = cursor.getString(cursor.getColumnIndex("acount"));
        String version = cursor.getString(cursor.getColumnIndex("version"));
        String fempType = cursor.getString(cursor.getColumnIndex("fempType"));
        String fDipoma = cursor.getString(cursor.getColumnIndex("fDipoma"));
        String technicalPost = cursor.getString(cursor.getColumnIndex("technicalPost"));
        String headUrl = cursor.getString(cursor.getColumnIndex("headUrl"));
        String localUpdateTime = cursor.getString(cursor.getColumnIndex("localUpdateTime"));

        contactsInfo.setOcc(occ);
        contactsInfo.setStatus(status);
        contactsInfo.setSex(sex);
        contactsInfo.setDept(dept);
        contactsInfo.setpName(pName);
        contactsInfo.setCompany(company);
        contactsInfo.setUpDateTime(upDateTime);
        contactsInfo.setId(id);
        contactsInfo.setDeptNo(deptNo);
        contactsInfo.setBirthDay(birthDay);
        contactsInfo.setIdCardNo(idCardNo);
        contactsInfo.setMobilePhone(mobilePhone);
        contactsInfo.setEmpNo(empNo);
        contactsInfo.setfName(fName);
        contactsInfo.setCreateTime(createTime);
        contactsInfo.setOfficePhone(officePhone);
        contactsInfo.setWeixin(weixin);
        contactsInfo.setQq(qq);
        contactsInfo.setEmail(email);
        contactsInfo.setAcount(acount);
        contactsInfo.setFempType(fempType);
        contactsInfo.setfDipoma(fDipoma);
        contactsInfo.setTechnicalPost(technicalPost);
        contactsInfo.setVersion(version);
        contactsInfo.setHeadUrl(headUrl);
        contactsInfo.setLocalUpdateTime(localUpdateTime);

    }

  
    /**
     * Upserts each item by empNo in a single transaction. Example: list [A(empNo=7), B(empNo=7)]
     * deletes rows for 7, inserts A, then deletes A and inserts B, so only B remains.
     */
    public boolean updateContactsInfoList(List<ContactsInfo> list) {
        if (mSQLiteDatabase == null)
            return false;
        if (null == list)
            return false;

        if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
            return false;
        }

        mSQLiteDatabase.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                ContactsInfo contactsInfo = list.get(i);
                // The delete result is ignored. An empty empNo deletes nothing, so the insert adds
                // another row with that empNo.
                deleteContactsInfo(contactsInfo.getEmpNo());
                // Returning here skips setTransactionSuccessful, so endTransaction rolls back
                // every delete and insert already done in this call.
                if (!insertOne(contactsInfo))
                    return false;
            }
            mSQLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mSQLiteDatabase.endTransaction();
        }
    }

    /**
     * Single-item form of updateContactsInfoList: the delete and insert by empNo either both
     * commit or both roll back.
     */
    public boolean updateContactsInfo(ContactsInfo contactsInfo) {
        if (mSQLiteDatabase == null)
            return false;
        if (contactsInfo == null)
            return false;
        if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
            return false;
        }

        mSQLiteDatabase.beginTransaction();
        try {
            deleteContactsInfo(contactsInfo.getEmpNo());
            if (!insertOne(contactsInfo))
                return false;
            mSQLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mSQLiteDatabase.endTransaction();
        }
    }

    /**
     * Never throws; failures, including -1 from insert, surface as false, so callers inside a
     * transaction can roll back.
     */
    private boolean insertOne(ContactsInfo contactsInfo) {
        try {
            ContentValues contentValues = insertDt(contactsInfo);
            long insert = mSQLiteDatabase.insert(tableName, null, contentValues);
            return insert != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Appends all rows to the caller's list without clearing it; the list must be non-null. Any
     * read error returns false, and rows added before the error stay in the list.
     */
    public boolean queryContactsInfoList(List<ContactsInfo> list) {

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
                ContactsInfo contactsInfo = new ContactsInfo();
                queryContactsInfo(cursor, contactsInfo);
                list.add(contactsInfo);
            }
        } catch (Exception e) {
            L.e(e.getMessage());
            return false;
        } finally {
            // Closes the cursor on success and on error.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return true;
    }

    /**
     * Looks up by empNo and returns only the first matching row, or null when none matches, the
     * table is missing, or the query fails.
     */
    public ContactsInfo findByJid(String empNo) {
        try {
            if (mSQLiteDatabase == null)
                return null;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return null;
            }
            String sql = "select * from '%s' where empNo=? ";
            sql = String.format(sql, tableName);

            Cursor query = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(empNo)});
            if (query.moveToNext()) {
                ContactsInfo contactsInfo = new ContactsInfo();
                queryContactsInfo(query, contactsInfo);
                query.close();
                return contactsInfo;
            }
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes every row with this empNo. An empty empNo returns false without SQL; a null one
     * throws on length() and is caught as false. True does not mean a row was removed.
     */
    public boolean deleteContactsInfo(String empNo) {
        try {
            if (empNo.length() == 0)
                return false;
            if (mSQLiteDatabase == null)
                return false;
            if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
                return false;
            }

            String sqlDeleteUnionLogin = "delete from '%s' where empNo=?";
            String formatSqlDeleteUnionLogin = String.format(sqlDeleteUnionLogin, tableName);
            mSQLiteDatabase.execSQL(formatSqlDeleteUnionLogin, new Object[]{empNo});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Empties the table and keeps its schema; false means no database, no table, or a failed
     * delete.
     */
    public boolean delContactsInfoData() {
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


}
