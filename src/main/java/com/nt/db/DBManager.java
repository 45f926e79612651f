/*
 * Opens one SQLite file per signed-in user, named by the username saved in preferences, and hands
 * out table helpers that all share that one connection. instance() builds the static manager and
 * calls openDatabase, which opens the file and builds each helper, whose constructor creates its
 * own table if absent. When the version saved for that user differs from dbVersion, openDatabase
 * also drops and recreates the tables. closeDatabase clears the static instance, so the next
 * instance() call opens the file again.
 */
package com.nt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.nt.utils.SPUtils;

public class DBManager {
	private MySettingDb mMySettingDb;
	private SQLiteDatabase mSQLiteDatabase;
	private MenuItemPowerTable menuItemPowerTable;
	private MessageInfoDb messageInfoDb;
	private ClusterInfoDb clusterInfoDb;
	private DepartmentDb departmentDb;
	private ContactsInfoDb contactsInfoDb;

	/**
	 * Set by instance() and kept only after a successful open; closeDatabase resets it to null.
	 */
	private static DBManager instance;

	/**
	 * Not synchronized, so two threads arriving together can each build a manager. If openDatabase
	 * returns false, the instance is not kept, so a later call retries the open.
	 */
	public static DBManager instance(Context context) {
		if (null == instance) {
			instance = new DBManager();
			if (!instance.openDatabase(context)) {
				DBManager failed = instance;
				instance = null;
				return failed;
			}
		}

		return instance;
	}

	public static final String PACKAGE_NAME = "com.nt";

	/**
	 * Compared with the value saved in preferences under the username key; changing this string
	 * makes every user's tables be rebuilt on their next open.
	 */
	private String dbVersion = "1.0.0.1";

	/**
	 * 打开或创建数据库
	 */
	public synchronized boolean openDatabase(Context context) {
		boolean success;
		try {
			String username = SPUtils.getSPString(context, "account_username").trim();
			// Without a username there is no file name, so the open fails and instance() does not
			// keep the manager.
			if (TextUtils.isEmpty(username)) {
				return false;
			}
			// "/data/data/" 由于data已经连接上了。所以请自行在代码中增加一个 data的 text.
			String usersDirectory = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME + "/";
			String databaseName = usersDirectory + username;

			// An already open connection is reused, but the helpers below are rebuilt around it on
			// every call.
			if (mSQLiteDatabase == null) {
				mSQLiteDatabase = SQLiteDatabase.openDatabase(databaseName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			mMySettingDb = new MySettingDb(mSQLiteDatabase);
			menuItemPowerTable = new MenuItemPowerTable(mSQLiteDatabase);
			messageInfoDb = new MessageInfoDb(mSQLiteDatabase);
			clusterInfoDb = new ClusterInfoDb(mSQLiteDatabase);
			departmentDb = new DepartmentDb(mSQLiteDatabase);
			contactsInfoDb = new ContactsInfoDb(mSQLiteDatabase);

			// 数据库版本与保存的版本不一致时重建所有表
			String ver = SPUtils.getSPString(context, username);
			// A first open with nothing saved yet counts as a mismatch, so the tables are
			// recreated and the version is stored.
			if (ver == null || ver.length() <= 0 || !ver.equals(dbVersion)) {
				// When reached through instance(), the static field already holds this manager, so
				// this call returns it instead of building another.
				instance(context).dropTable();
				SPUtils.put(context, username, dbVersion);
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public MenuItemPowerTable getMenuItemPowerTable() {
		return menuItemPowerTable;
	}

	/**
	 * 获得聊天数据库操作对象
	 * 
	 * @return
	 */
	public MessageInfoDb getMessageInfoDb() {
		return messageInfoDb;
	}

	/**
	 * 获得设置数据库操作对象
	 * 
	 * @return
	 */
	public MySettingDb getMySettingDb() {
		return mMySettingDb;
	}

	public ClusterInfoDb getClusterInfoDb() {
		return clusterInfoDb;
	}

	public DepartmentDb getDepartmentDb() {
		return departmentDb;
	}

	public ContactsInfoDb getContactsInfoDb() {
		return contactsInfoDb;
	}

	/**
	 * 删除并重建所有表
	 */
	public void dropTable() {
		// Each helper's table is dropped and then recreated empty. The menu power table is not
		// part of this rebuild, so its rows outlast a version change.
		if (this.messageInfoDb != null) {
			this.messageInfoDb.dropTable();
			this.messageInfoDb.createChatMessage();
		}
		if (this.mMySettingDb != null) {
			this.mMySettingDb.dropTable();
			this.mMySettingDb.createMySettingTable();
		}
		if (this.clusterInfoDb != null) {
			this.clusterInfoDb.dropTable();
			this.clusterInfoDb.createClusterInfoTable();
		}
		if (this.departmentDb != null) {
			this.departmentDb.dropTable();
			this.departmentDb.createTable();
		}
		if (this.contactsInfoDb != null) {
			this.contactsInfoDb.dropTable();
			this.contactsInfoDb.createTable();
		}

	}

    /**
     * 关闭数据库
     */
    public synchronized void closeDatabase() {
        try {
            mSQLiteDatabase.close();
            // Clearing the static field makes the next instance() call open the file afresh.
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
