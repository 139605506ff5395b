/*
 * Owns the app's SQLite database as a lazily created process-wide singleton and wires three table
 * managers (members, talk groups, talk group messages) to it. The constructor builds the managers
 * with this instance before getSharedInstance calls initializeDataBase, so any schema hook run
 * from there finds them set. createDataBase and updateDatabase pass the call to each manager in
 * the same fixed order. The schema version comes from the application's "db_version" meta-data.
 */
package cn.gx189.esurfing.travel.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.dao.SXBaseDao;
import cn.gx189.esurfing.travel.Application;

public class DataBaseCenter extends SXBaseDao {
	private static DataBaseCenter sharedInstance = null;
	public MemberMgr memberMgr;

	public static DataBaseCenter getSharedInstance() {
		// Locking on the class makes construction and initializeDataBase happen once, even when
		// several threads make the first call at the same time.
		synchronized (DataBaseCenter.class) {
			if (sharedInstance == null) {
				sharedInstance = new DataBaseCenter();
				sharedInstance.initializeDataBase();
			}
		}
		return sharedInstance;
	}

	public TalkGroupMgr talkGroupMgr;

	public TalkGroupMessageMgr talkGroupMessageMgr;

	public DataBaseCenter() {
		super();
		memberMgr = new MemberMgr(this);
		talkGroupMgr = new TalkGroupMgr(this);
		talkGroupMessageMgr = new TalkGroupMessageMgr(this);
	};

	public MemberMgr getMemberMgr() {
		return memberMgr;
	}

	public TalkGroupMgr getTalkGroupMgr() {
		return talkGroupMgr;
	}

	@Override
	public int getDatabaseVersion() {
		// Stays 1 when the application instance is null, the lookup throws, or the key is absent;
		// when there is no meta-data bundle, metaData is null, and that case also lands in the
		// catch.
		int databaseVersion = 1;
		Application app = (Application) SXBaseApplication
				.getSharedInstance();
		if (app != null) {
			ApplicationInfo pkgInfo;
			try {
				pkgInfo = app.getApplicationContext()
						.getPackageManager()
						.getApplicationInfo(
								app.getApplicationContext()
										.getPackageName(),
								PackageManager.GET_META_DATA);
				databaseVersion = pkgInfo.metaData.getInt("db_version", 1);
			} catch (Exception e) {
				// falls back to version 1
			}
		}
		return databaseVersion;
	}

	@Override
	public void createDataBase(SQLiteDatabase db) {
		memberMgr.createTable(db);
		talkGroupMgr.createTable(db);
		talkGroupMessageMgr.createTable(db);
	}

	@Override
	public void updateDatabase(SQLiteDatabase db, int newVersion,
			int oldVersion) {
		memberMgr.updateTable(db, newVersion, oldVersion);
		talkGroupMgr.updateTable(db, newVersion, oldVersion);
		talkGroupMessageMgr.updateTable(db, newVersion, oldVersion);
	}

}
