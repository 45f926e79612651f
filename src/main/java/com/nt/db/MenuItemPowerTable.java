/*
 * Keeps the menu entries each owner may use in the tb_MenuItemPower table, with the owner held in
 * the menu_owner column. The constructor creates the table if needed and then adds any column from
 * param that the table lacks. updateMenuPower replaces an owner's rows inside one transaction. The
 * list queries read them back in sort order and leave out entries whose appCode is one of four
 * excluded codes, and queryMenuItemsByAPPCode fetches a single entry by appCode.
 */
package com.nt.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nt.bean.MenuItemPower;
import com.nt.utils.L;

import java.util.List;

public class MenuItemPowerTable {
	private SQLiteDatabase mSQLiteDatabase;

	private final String tableName = "tb_MenuItemPower";// 之后引用的时候直接用这个名字
	// 变量参数定义 0 子段名 1子端类型 2子段长度
	private String[][] param = new String[][] { 
		{ "id", "VARCHAR", "100" }, 
		{ "url", "VARCHAR", "999" }, 
		{ "image", "VARCHAR", "9999" },
		{ "node", "VARCHAR", "50" }, 
		{ "description", "VARCHAR", "2" }, 
		{ "name", "VARCHAR", "50" },
		{ "nodeSort", "VARCHAR", "20" }, 
		{ "menuSort", "INTEGER", "20" }, 
		{ "mobileUrl", "VARCHAR", "100" },
		{ "appCode", "VARCHAR", "50" }, 
		{ "menu_owner", "VARCHAR", "50" }, };

	public MenuItemPowerTable(SQLiteDatabase mSQLiteDatabase) {
		this.mSQLiteDatabase = mSQLiteDatabase;
		createTable(tableName);

	}

	private boolean createTable(String tableName) {
		if (mSQLiteDatabase == null) {
			return false;
		}
		try {
			if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
				String sql = String.format("create table %s (_Id INTEGER primary key autoincrement)", tableName);
				mSQLiteDatabase.execSQL(sql);
			}
			// Unlike DepartmentDb, the columns are checked on every construction. A column
			// appended to param is therefore added to an existing table without dropping it.
			addColumn();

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
			// Each check runs its own schema query, so construction costs one query per param
			// entry.
			if (!DbUtils.checkColumnExists(mSQLiteDatabase, tableName, paramName)) {
				String sql = "";
				if (paramType.equals("VARCHAR")) {
					sql = String.format("ALTER TABLE '%s' ADD '%s' VARCHAR( %s )", new Object[] { tableName, paramName, paramLength, });
				} else if (paramType.equals("INTEGER")) {
					sql = String.format("ALTER TABLE '%s' ADD '%s' INTEGER", new Object[] { tableName, paramName });
				}
				mSQLiteDatabase.execSQL(sql);
			}
		}
	}

	/**
	 * @param menuItem
	 * @return
	 */
	private ContentValues insertCmd(MenuItemPower menuItem) {
		ContentValues args = new ContentValues();
		args.put("id", menuItem.getId());
		args.put("url", menuItem.getUrl());
		args.put("image", menuItem.getImage());
		args.put("node", menuItem.getNode());
		args.put("description", menuItem.getDescription());
		args.put("name", menuItem.getName());
		args.put("nodeSort", menuItem.getNodeSort());
		// menuSort has INTEGER affinity, so text that looks like a number is stored as a number
		// and sorts numerically. queryCmd reads it back as a string.
		args.put("menuSort", menuItem.getMenuSort());
		args.put("mobileUrl", menuItem.getMobileUrl());
		args.put("appCode", menuItem.getAppCode());
		args.put("menu_owner", menuItem.getMenuItemOwner());
		return args;
	}

	private void queryCmd(Cursor cursor, MenuItemPower menuItem) {
		menuItem.setId(cursor.getString(cursor.getColumnIndex("id")));
		menuItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		menuItem.setImage(cursor.getString(cursor.getColumnIndex("image")));
		menuItem.setNode(cursor.getString(cursor.getColumnIndex("node")));
		menuItem.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		menuItem.setName(cursor.getString(cursor.getColumnIndex("name")));
		menuItem.setNodeSort(cursor.getString(cursor.getColumnIndex("nodeSort")));
		menuItem.setMenuSort(cursor.getString(cursor.getColumnIndex("menuSort")));
		menuItem.setMobileUrl(cursor.getString(cursor.getColumnIndex("mobileUrl")));
		menuItem.setAppCode(cursor.getString(cursor.getColumnIndex("appCode")));
		menuItem.setMenuItemOwner(cursor.getString(cursor.getColumnIndex("menu_owner")));
	}

	private boolean insertOneMenuItem(MenuItemPower menuItem) {
		try {
			ContentValues result = insertCmd(menuItem);

			mSQLiteDatabase.insert(tableName, null, result);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除该用户的菜单数据后重新写入
	 *
	 * @param menu_item_owner
	 * @param menuItems
	 * @return
	 */

	public boolean updateMenuPower(String menu_item_owner, List<MenuItemPower> menuItems) {
		if (mSQLiteDatabase == null || menuItems == null) {
			return false;
		}
		if (!DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
			return false;
		}
		// The delete and the inserts share one transaction. If an exception escapes,
		// endTransaction rolls both back and the old rows remain.
		try {
			// 启动事务处理
			mSQLiteDatabase.beginTransaction();

			// 删除key对应的所有数据
			delMenuItemData(menu_item_owner);

			for (int i = 0; i < menuItems.size(); i++) {
				// insertOneMenuItem swallows its own errors, so a failed item is skipped. Each
				// row's owner comes from the item itself, not from menu_item_owner.
				insertOneMenuItem(menuItems.get(i));
				L.e(menuItems.get(i).toString());
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// 结束事务处理
			mSQLiteDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * 删除该key对应的所有菜单数据
	 *
	 * @param menuItemOnwer
	 * @return
	 */
	public boolean delMenuItemData(String menuItemOnwer) {
		try {
			// A null owner deletes nothing and returns false. False is also returned when there is
			// no connection, no table, or an error occurs.
			if (menuItemOnwer != null) {
				if (mSQLiteDatabase != null && DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
					String sql = "delete from " + tableName + " where menu_owner=?";
					mSQLiteDatabase.execSQL(sql, new Object[] { menuItemOnwer });

					return true;
				}
			}
		} catch (Exception ex) {
			L.e(ex.getMessage());
		}
		return false;
	}

	public boolean queryMenuItems(String menuItemOwner, List<MenuItemPower> menuItems) {
		if (mSQLiteDatabase == null || !DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
			return false;
		}
		MenuItemPower onMenuItemPower = null;
		Cursor cursor = null;
		try {
			// The final order is by nodeSort, a VARCHAR column compared as text, so "10" comes
			// before "9". menuSort orders the rows only in the inner query.
			String sql = String.format("select * from(select * from '%s' where menu_owner=? order by menuSort asc) order by nodeSort asc", tableName);
			// String.valueOf sends a null owner as the text "null".
			cursor = mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(menuItemOwner) });
			while (cursor.moveToNext()) {
				onMenuItemPower = new MenuItemPower();
				queryCmd(cursor, onMenuItemPower);
				// 排除以下 appCode 的菜单
				if (!onMenuItemPower.getAppCode().equals("026") && !onMenuItemPower.getAppCode().equals("027") && !onMenuItemPower.getAppCode().equals("028") && !onMenuItemPower.getAppCode().equals("077")) {
					menuItems.add(onMenuItemPower);
				}
			}
		} catch (Exception ex) {
			// Any error ends the loop and returns false, leaving the rows already added in the
			// list.
			L.e(ex.getMessage());
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return true;
	}

	public boolean queryMenuItemsByNode(String menuItemOwner, List<MenuItemPower> menuItems, String node) {
		if (mSQLiteDatabase == null || !DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
			return false;
		}
		MenuItemPower onMenuItemPower = null;
		Cursor cursor = null;
		try {
			// Same ordering and the same exclusion as queryMenuItems, with node as a second bound
			// filter.
			String sql = String.format("select * from(select * from '%s' where menu_owner=? and node = ? order by menuSort asc) order by nodeSort asc", tableName);
			L.e("node 查询" + sql);
			cursor = mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(menuItemOwner), String.valueOf(node) });
			while (cursor.moveToNext()) {
				onMenuItemPower = new MenuItemPower();
				queryCmd(cursor, onMenuItemPower);
				// 排除以下 appCode 的菜单
				if (!onMenuItemPower.getAppCode().equals("026") && !onMenuItemPower.getAppCode().equals("027") && !onMenuItemPower.getAppCode().equals("028") && !onMenuItemPower.getAppCode().equals("077")) {
					menuItems.add(onMenuItemPower);

				}
			}
		} catch (Exception ex) {
			L.e(ex.getMessage());
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return true;
	}

	public MenuItemPower queryMenuItemsByAPPCode(String menuItemOwner, String appCode) {
		if (mSQLiteDatabase == null || !DbUtils.tableIsExist(mSQLiteDatabase, tableName)) {
			return null;
		}
		Cursor cursor = null;
		try {
			String sql = String.format("select * from '%s' where menu_owner=? and appCode = ? ", tableName);
			L.e("node 查询" + sql);
			cursor = mSQLiteDatabase.rawQuery(sql, new String[] { String.valueOf(menuItemOwner), String.valueOf(appCode) });
			// Returns on the first row, so when several rows match, only one is used; no appCode
			// exclusion applies here.
			while (cursor.moveToNext()) {
				MenuItemPower onMenuItemPower = new MenuItemPower();
				queryCmd(cursor, onMenuItemPower);
				return onMenuItemPower;
			}
		} catch (Exception ex) {
			L.e(ex.getMessage());
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Reached when no row matches, so a null result means no match, no table, or an error.
		return null;
	}

}
