/*
 * Stores a flat list of department tree nodes in the "department" table of the shared connection.
 * The constructor creates the table with an autoincrement _Id key and adds the columns listed in
 * param. Callers then bulk insert rows, read all rows or the rows with a given parent id, and
 * clear or drop the table. Most methods first check that the connection and the table exist, and
 * report failure as false or as an empty result instead of throwing.
 */
package com.nt.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nt.bean.Department;
import com.nt.utils.L;

import java.util.List;

public class DepartmentDb {
	private SQLiteDatabase mSQLiteDatabase;
	private final String tableName = "department";//之后引用的时候直接用这个名字
	
	/**
	 * Each row holds a column name, an SQL type and a length; the length is used only for VARCHAR
	 * columns.
	 */
	private String[][] param = new String[][] { 
		{ "level",		"INTEGER",	"50" },
		{ "sort",		"INTEGER",	"20" },
		{ "nodeId",		"VARCHAR",	"50" },
		{ "nodeName",	"VARCHAR",	"20" },
		{ "pid",		"VARCHAR",	"20" },
		{ "nodeUuid",	"VARCHAR",	"50" },
		{ "tag",		"VARCHAR",	"20" },
		};

	public DepartmentDb(SQLiteDatabase mSQLiteDatabase) {
		this.mSQLiteDatabase = mSQLiteDatabase;
		createTable();

	}

	public boolean createTable() {
		if (mSQLiteDatabase == null) {
			return false;
		}
		try {
			// Columns are added only when the table is created here. A column later added to param
			// does not reach an existing table until that table is dropped and recreated.
			if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
				String sql = String.format("create table %s (_Id INTEGER primary key autoincrement)", tableName);
				mSQLiteDatabase.execSQL(sql);

				addColumn();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}

	}

	// 为表添加字段
	private void addColumn() {
		for (int i = 0; i < param.length; i++) {
			String paramName = param[i][0];
			String paramType = param[i][1];
			String paramLength = param[i][2];
			if (!DbUtils.checkColumnExists(mSQLiteDatabase, tableName, paramName)) {
				String sql = "";
				if (paramType.equals("VARCHAR")) {
					// For example, the nodeName row gives ALTER TABLE 'department' ADD 'nodeName'
					// VARCHAR( 20 ); SQLite does not enforce that length.
					sql = String.format("ALTER TABLE '%s' ADD '%s' VARCHAR( %s )", new Object[] { tableName, paramName, paramLength });
				} else if (paramType.equals("INTEGER")) {
					// The lengths on INTEGER entries, such as 50 for level, are ignored.
					sql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER",new Object[] { tableName, paramName });
				}
				mSQLiteDatabase.execSQL(sql);
			}
		}
	}

	/**
	 * 在事务中插入部门列表
	 * 
	 * @param list
	 * @return
	 */
	public boolean updateDepartmentList(List<Department> list) {
		if (mSQLiteDatabase == null || list == null) {
			return false;
		}

		if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
			return false;
		}

		try {
			// Rows are appended to what is already in the table; clearing it first is left to
			// delDepartmentData.
			mSQLiteDatabase.beginTransaction();
			for (int i = 0; i < list.size(); i++) {
				// insertOneDt catches its own errors, so a failed row is skipped and the other
				// rows still commit.
				insertOneDt(list.get(i));
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// If setTransactionSuccessful has not run, endTransaction rolls back every insert made
			// by this call.
			mSQLiteDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * Returns false on failure, but updateDepartmentList does not look at the result.
	 */
	private boolean insertOneDt(Department department) {
		try {
			ContentValues result = insertDt(department);
			mSQLiteDatabase.insert(tableName, null, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the ContentValues for one row, with keys that match the param column names; it does
	 * not touch the database.
	 */
	public ContentValues insertDt(Department department) {
		ContentValues args = new ContentValues();
		args.put("level", department.getLevel());
		args.put("sort", department.getSort());
		args.put("nodeId", department.getNodeId());
		args.put("nodeName", department.getNodeName());
		args.put("pid", department.getPid());
		args.put("nodeUuid", department.getNodeUuid());
		args.put("tag", department.getTag());
		return args;
	}
	
	public boolean dropTable() {
		try {
			if (mSQLiteDatabase == null) {
				return false;
			}
			if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
				return false;
			}

			// DBManager's rebuild calls this and then calls createTable straight after.
			String sql = "DROP TABLE " + tableName;
			mSQLiteDatabase.execSQL(sql);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean updateDepartment(Department department) {
		try {
			if (mSQLiteDatabase == null) {
				return false;
			}

			if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
				return false;
			}

			String sql = String.format("update department set level='%s',sort='%s',nodeId=%d,nodeName=%d,pid=%d,nodeUuid=%d,tag=%d", 
					department.getLevel(), 
					department.getSort(), 
					department.getNodeId(), 
					department.getNodeName(), 
					department.getPid(), 
					department.getNodeUuid(), 
					department.getTag());
			mSQLiteDatabase.execSQL(sql);

			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * 查询所有部门信息
	 * @param list
	 * @return
	 */
	public boolean queryDepartmentList(List<Department> list) {
		// Found rows are appended to the caller's list, which is not cleared first.
		if (mSQLiteDatabase == null || !DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
			return false;
		}
		
		Department department = null;
		Cursor cursor = null;
		try {
			String sql = "select * from " + tableName;
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				department = new Department();
				queryCO(cursor, department);
				list.add(department);
			}
		} catch (Exception ex) {
			// Rows read before the error stay in the list, while the method returns false.
			L.e(ex.getMessage());
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return true;
	}
	
	private void queryCO(Cursor cursor, Department department) {
		// Columns are looked up by name, so the table's column order does not matter as long as
		// the names stay the same.
		int level = cursor.getInt(cursor.getColumnIndex("level"));
		int sort = cursor.getInt(cursor.getColumnIndex("sort"));
		String nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
		String nodeName = cursor.getString(cursor.getColumnIndex("nodeName"));
		String pid = cursor.getString(cursor.getColumnIndex("pid"));
		String nodeUuid = cursor.getString(cursor.getColumnIndex("nodeUuid"));
		String tag = cursor.getString(cursor.getColumnIndex("tag"));
		
		department.setLevel(level);
		department.setSort(sort);
		department.setNodeId(nodeId);
		department.setNodeName(nodeName);
		department.setPid(pid);
		department.setNodeUuid(nodeUuid);
		department.setTag(tag);
	}

	public void queryByPid(String pid,List<Department> list) {
		try {
			if (mSQLiteDatabase == null) {
				return;
			}

			if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
				return;
			}

			
			// pid is bound as a parameter; String.valueOf turns a null pid into the text "null".
			String sql = "select * from department where pid=? ";

			Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(pid) });
			while (cursor.moveToNext()) {
				Department department = new Department();
				queryCO(cursor, department);
				list.add(department);
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	
	public boolean delDepartmentData() {
		try {
			if (mSQLiteDatabase == null || !DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
				return false;
			}
			
			// Removes every row but keeps the table and its columns.
			String sql = "delete from " + tableName;
			mSQLiteDatabase.execSQL(sql);
			
		} catch (Exception ex) {
			L.e(ex.getMessage());
			return false;
		} 
		return true;
	}
}
