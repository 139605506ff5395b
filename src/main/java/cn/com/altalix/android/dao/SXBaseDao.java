/*
 * Wraps one SQLiteOpenHelper for a database file with a fixed name, built on the global
 * Application. Subclasses supply the version, table creation and upgrade steps; getDatabase builds
 * the helper on first use and again whenever the global Application object has changed, and every
 * open goes through it.
 */
package cn.com.altalix.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.altalix.android.SXBaseApplication;

/**
 * 数据库访问基类，封装全局Application上的SQLiteOpenHelper。
 * 子类重写getDatabaseVersion、createDataBase、updateDatabase。
 */
public class SXBaseDao {
	// 数据库文件名
	protected static final String DATABASE_NAME = "sx_database.db";
	// 数据库帮助对象
	private SQLiteOpenHelper databaseHelper;
	// databaseHelper所在的Application
	private Context databaseContext;

	public SXBaseDao() {
		super();
	}

	/**
	 * 在全局Application上初始化数据库帮助对象
	 */
	public synchronized void initializeDataBase() {
		databaseContext = SXBaseApplication.getSharedInstance();
		databaseHelper = new SQLiteOpenHelper(databaseContext, DATABASE_NAME, null, getDatabaseVersion()) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createDataBase(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// SQLiteOpenHelper passes the old version first; the arguments are swapped here to
				// fit updateDatabase's new-then-old order.
				updateDatabase(db, newVersion, oldVersion);
			}
		};
	}

	/**
	 * 获取可写的数据库；全局Application更换后（重新启动）在新的Application上重新初始化
	 */
	public synchronized SQLiteDatabase getDatabase() {
		// Identity check on the Application, so a replaced Application gets a helper bound to the
		// new context.
		if (databaseHelper == null || databaseContext != SXBaseApplication.getSharedInstance()) {
			initializeDataBase();
		}
		// The first open creates or upgrades the file, which is when createDataBase or
		// updateDatabase runs.
		return databaseHelper.getWritableDatabase();
	}

	/**
	 * 数据库版本，子类重写
	 */
	public int getDatabaseVersion() {
		return 1;
	}

	/**
	 * 创建数据库的表，子类重写
	 */
	public void createDataBase(SQLiteDatabase db) {
	}

	/**
	 * 升级数据库，注意参数顺序为新版本在前
	 */
	public void updateDatabase(SQLiteDatabase db, int newVersion, int oldVersion) {
	}
}
