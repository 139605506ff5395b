/*
 * Base for per-table helpers that run SQL through the SXBaseDao given at construction. Queries
 * return rows as maps from column name to string value, and writes report success as a boolean.
 * Each call fetches the database again from the dao, so it follows the dao's re-initialization
 * after an Application change.
 */
package cn.com.altalix.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据表管理基类，每张表一个子类，提供通用的查询和修改方法
 */
public abstract class SXBaseMgr {
	// 表名
	public String tableName;
	// 所在的数据库
	protected SXBaseDao database;

	public SXBaseMgr(SXBaseDao database) {
		this.database = database;
	}

	/** 创建表 **/
	public abstract void createTable(SQLiteDatabase db);

	/** 升级表，新版本在前 **/
	public abstract void updateTable(SQLiteDatabase db, int newVersion, int oldVersion);

	// 把游标当前行转换为列名到字符串值的Map
	private Map<String, String> rowToMap(Cursor cursor) {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// Every column is read as text; SQL NULL becomes a null value, and repeated column
			// names keep only the last one.
			row.put(cursor.getColumnName(i), cursor.getString(i));
		}
		return row;
	}

	/**
	 * 查询第一行，没有结果时返回null
	 */
	public Map<String, String> getObject(String sql, String[] selectionArgs) {
		Cursor cursor = database.getDatabase().rawQuery(sql, selectionArgs);
		try {
			// The cursor is closed in every case, including when rowToMap throws.
			return cursor.moveToFirst() ? rowToMap(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 查询所有行
	 */
	public List<Map<String, String>> getObjectList(String sql, String[] selectionArgs) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = database.getDatabase().rawQuery(sql, selectionArgs);
		try {
			while (cursor.moveToNext()) {
				list.add(rowToMap(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 第一行第一列的整数值，没有结果时返回0
	 */
	public int countObject(String sql, String[] selectionArgs) {
		Cursor cursor = database.getDatabase().rawQuery(sql, selectionArgs);
		try {
			// Meant for COUNT queries: only the first column of the first row is read, and an
			// empty result gives 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 插入一行
	 */
	public boolean saveObject(String table, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, so any other row id counts as success.
		return database.getDatabase().insert(table, null, values) != -1;
	}

	/**
	 * 插入一行，主键相同时替换
	 */
	public boolean replaceObject(String table, ContentValues values) {
		return database.getDatabase().replace(table, null, values) != -1;
	}

	/**
	 * 更新符合条件的行，有行被更新时返回true
	 */
	public boolean updateObject(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Returns false both when nothing matched and when values changed no rows.
		return database.getDatabase().update(table, values, whereClause, whereArgs) > 0;
	}

	/**
	 * 删除符合条件的行，有行被删除时返回true
	 */
	public boolean deleteObject(String table, String whereClause, String[] whereArgs) {
		return database.getDatabase().delete(table, whereClause, whereArgs) > 0;
	}
}
