/*
 * Stores and reads member rows in the "member" SQLite table through the SXBaseMgr helpers, keyed
 * by memberid. saveMemberModel first looks the member up with getMemberModel, then either updates
 * the profile columns or inserts a full row, so the first save fixes createip and createtime.
 * updateMemberStatusModel changes only the talk group, online and location columns, which the
 * insert leaves NULL. DataBaseCenter calls createTable when it builds the schema, and updateTable
 * does nothing, so a version upgrade leaves this table as it is.
 */
package cn.gx189.esurfing.travel.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.altalix.android.dao.SXBaseDao;
import cn.com.altalix.android.dao.SXBaseMgr;
import cn.com.altalix.android.utils.SXStringUtils;

import java.util.Map;

public class MemberMgr extends SXBaseMgr {
	public MemberModel getMemberModel(long memberid) {
		// SQLite matches column names without regard to case, so `memberId` here finds the
		// memberid column; the id is passed as a bound string argument.
		String sql = String.format("SELECT * FROM `%s` WHERE `memberId`=?",
				tableName);
		Map<String, String> resultSet = getObject(sql,
				new String[] { SXStringUtils.toString(memberid) });
		MemberModel model = null;
		// A null map is taken to mean no matching row, and the method then returns null.
		if (resultSet != null) {
			model = (MemberModel) MemberModel.initWithResultSet(resultSet);
		}
		return model;
	}

	public boolean saveMemberModel(MemberModel model) {
		boolean result = false;
		// model must not be null, because its memberid is read before anything else; the lookup
		// decides between updating and inserting.
		if (getMemberModel(model.memberid) != null) {
			result = updateMemberModel(model);
		} else {
			// The insert writes 19 columns and leaves out lasttalkgroupid, online, latitude and
			// longitude, which are nullable and so start as NULL. nickname and avatar must be
			// non-null, because those columns are NOT NULL.
			ContentValues values = new ContentValues();
			values.put("memberid", model.memberid);
			values.put("username", model.username);
			values.put("mobile", model.mobile);
			values.put("email", model.email);
			values.put("nickname", model.nickname);
			values.put("avatar", model.avatar);
			values.put("checkmobile", model.checkmobile);
			values.put("checkemail", model.checkemail);
			values.put("integral", model.integral);
			values.put("sex", model.sex);
			values.put("birthday", model.birthday);
			values.put("location", model.location);
			values.put("industry", model.industry);
			values.put("desc", model.desc);
			values.put("status", model.status);
			values.put("createip", model.createip);
			values.put("createtime", model.createtime);
			values.put("lastloginip", model.lastloginip);
			values.put("lastlogintime", model.lastlogintime);
			result = replaceObject(tableName, values);
		}
		return result;

	}

	public boolean updateMemberModel(MemberModel model) {
		ContentValues values = new ContentValues();
		// memberid, createip and createtime are not written, so the key and the creation data from
		// the first save survive every update; the four status columns are left untouched as well.
		values.put("username", model.username);
		values.put("mobile", model.mobile);
		values.put("email", model.email);
		values.put("nickname", model.nickname);
		values.put("avatar", model.avatar);
		values.put("checkmobile", model.checkmobile);
		values.put("checkemail", model.checkemail);
		values.put("integral", model.integral);
		values.put("sex", model.sex);
		values.put("birthday", model.birthday);
		values.put("location", model.location);
		values.put("industry", model.industry);
		values.put("desc", model.desc);
		values.put("status", model.status);
		values.put("lastloginip", model.lastloginip);
		values.put("lastlogintime", model.lastlogintime);
		// If no row has this memberid, the UPDATE changes nothing.
		String whereClause = "`memberid`=?";
		String[] whereArgs = new String[] { SXStringUtils
				.toString(model.memberid) };
		return updateObject(tableName, values, whereClause, whereArgs);
	}
	
	public boolean updateMemberStatusModel(MemberModel model) {
		ContentValues values = new ContentValues();
		// Only these four columns change, so the profile written by saveMemberModel stays as it
		// was.
		values.put("lasttalkgroupid", model.lasttalkgroupid);
		values.put("online", model.online);
		values.put("latitude", model.latitude);
		values.put("longitude", model.longitude);
		String whereClause = "`memberid`=?";
		String[] whereArgs = new String[] { SXStringUtils
				.toString(model.memberid) };
		return updateObject(tableName, values, whereClause, whereArgs);
	}
	
	public boolean deleteMemberModel(long memberid) {
		// This uses the same case-insensitive column match as getMemberModel, so it deletes the
		// row that the lookup would find.
		String whereClause = "`memberId`=?";
		String[] whereArgs = new String[] { SXStringUtils.toString(memberid) };
		return deleteObject(tableName, whereClause, whereArgs);
	}

	public MemberMgr(SXBaseDao database) {
		super(database);
		// Every query here is built on tableName, so it is set in the constructor, before
		// createTable or any lookup can run.
		this.tableName = "member";
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		StringBuffer sqlBuilder = new StringBuffer();
		sqlBuilder.append("CREATE TABLE \"" + tableName + "\" (");// 建表语句
		// SQLite ignores the size numbers in types such as INTEGER(10,0) and TEXT(32,0), so they
		// limit neither length nor range.
		sqlBuilder.append("\"memberid\" INTEGER(10,0) NOT NULL,");
		sqlBuilder.append("\"username\" TEXT(32,0),");
		sqlBuilder.append("\"mobile\" TEXT(11,0),");
		sqlBuilder.append("\"email\" TEXT(100,0),");
		sqlBuilder.append("\"nickname\" TEXT(48,0) NOT NULL,");
		sqlBuilder.append("\"avatar\" TEXT(160,0) NOT NULL,");
		sqlBuilder.append("\"checkmobile\" INTEGER(1,0) NOT NULL,");
		sqlBuilder.append("\"checkemail\" INTEGER(1,0) NOT NULL,");
		sqlBuilder.append("\"integral\" INTEGER(10,0) NOT NULL,");
		sqlBuilder.append("\"sex\" INTEGER(1,0) NOT NULL,");
		sqlBuilder.append("\"birthday\" INTEGER(10,0) NOT NULL,");
		sqlBuilder.append("\"location\" TEXT(50,0),");
		sqlBuilder.append("\"industry\" TEXT(50,0),");
		sqlBuilder.append("\"desc\" TEXT(255,0),");
		sqlBuilder.append("\"lasttalkgroupid\" INTEGER(10,0),");
		sqlBuilder.append("\"status\" INTEGER(1,0) NOT NULL,");
		sqlBuilder.append("\"online\" INTEGER(1,0),");
		sqlBuilder.append("\"latitude\" REAL(10,0),");
		sqlBuilder.append("\"longitude\" REAL(10,0),");
		sqlBuilder.append("\"lastloginip\" INTEGER(13,0) NOT NULL,");
		sqlBuilder.append("\"lastlogintime\" INTEGER(13,0) NOT NULL,");
		sqlBuilder.append("\"createip\" INTEGER(13,0) NOT NULL,");
		sqlBuilder.append("\"createtime\" INTEGER(13,0) NOT NULL,");
		// memberid is the primary key, so only one row per id can exist in the table.
		sqlBuilder.append("PRIMARY KEY(\"memberid\")");
		sqlBuilder.append(")");
		db.execSQL(sqlBuilder.toString());
	}

	@Override
	public void updateTable(SQLiteDatabase db, int newVersion, int oldVersion) {
	}

}
