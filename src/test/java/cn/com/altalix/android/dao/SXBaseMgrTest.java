/*
 * Builds a one-table database through a test manager and checks countObject and getObject against
 * two saved rows.
 */
package cn.com.altalix.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The query helpers the table managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class SXBaseMgrTest {
	static class PlaceMgr extends SXBaseMgr {
		PlaceMgr(SXBaseDao dao) {
			super(dao);
			tableName = "place";
		}

		@Override
		public void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE place (id INTEGER PRIMARY KEY, name TEXT)");
		}

		@Override
		public void updateTable(SQLiteDatabase db, int newVersion, int oldVersion) {
		}
	}

	@Test
	public void countGivesTheFirstColumnAndGetGivesNullOnNoRow() {
		// The dao's createDataBase needs the manager, but the manager needs the dao, so the
		// manager goes in a one-slot array that the anonymous dao reads later.
		final PlaceMgr[] mgr = new PlaceMgr[1];
		SXBaseDao dao = new SXBaseDao() {
			@Override
			public void createDataBase(SQLiteDatabase db) {
				mgr[0].createTable(db);
			}
		};
		mgr[0] = new PlaceMgr(dao);
		dao.initializeDataBase();
		for (int id : new int[] { 7, 9 }) {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("name", "p" + id);
			mgr[0].saveObject("place", values);
		}

		assertEquals(2, mgr[0].countObject("SELECT COUNT(*) as c FROM place", null));
		assertEquals(9, mgr[0].countObject("SELECT id FROM place WHERE name=? LIMIT 1", new String[] { "p9" }));
		// countObject gives the first column of the first row (9 in the line above) and 0 when no
		// row matches.
		assertEquals(0, mgr[0].countObject("SELECT id FROM place WHERE name=? LIMIT 1", new String[] { "none" }));
		// getObject gives null when no row matches, and otherwise the row's columns by name.
		assertNull(mgr[0].getObject("SELECT * FROM place WHERE id=?", new String[] { "8" }));
		assertEquals("p7", mgr[0].getObject("SELECT * FROM place WHERE id=?", new String[] { "7" }).get("name"));
	}
}
