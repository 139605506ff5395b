/*
 * Keeps talk groups and their memberships in two local SQLite tables, using the query helpers
 * inherited from SXBaseMgr and turning each result row map into a TalkGroupModel or MemberModel
 * through initWithResultSet. A group row is keyed by groupid together with type, and a membership
 * row by groupid together with memberid. createTable has to run before any other method, since
 * every method reads or writes those two tables. Member queries join the membership table with the
 * member table, whose name comes from the member manager held by DataBaseCenter's shared instance.
 * For call tracking, the iscalling and callstatus columns are reset per group, set per member, and
 * then read back or moved from calling to no-reply.
 */
package cn.gx189.esurfing.travel.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.altalix.android.dao.SXBaseDao;
import cn.com.altalix.android.dao.SXBaseMgr;
import cn.com.altalix.android.utils.SXStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkGroupMgr extends SXBaseMgr {
	/**
	 * Name of the membership table; the inherited tableName holds the group table, and the two are
	 * formatted into SQL with %s because identifiers cannot be bound as parameters.
	 */
	private String talkGroupMemberTableName;
	
	public TalkGroupMgr(SXBaseDao baseDao) {
		super(baseDao);
		this.tableName = "talk_group";
		this.talkGroupMemberTableName = "talk_group_member";
	}
	
	/**
	 * Looks up one group by its composite key, so the same groupid with a different type is a
	 * separate row; returns null when getObject finds no row.
	 */
	public TalkGroupModel getTalkGroup(long groupid,int type)
	{
		String sql = String.format("SELECT * FROM `%s` WHERE `groupid`=? AND `type`=?", this.tableName);
		String[] selectionArgs = new String[] {SXStringUtils.toString(groupid),SXStringUtils.toString(type)};
		Map<String, String> rs = this.getObject(sql, selectionArgs);
		return (rs!=null)?(TalkGroupModel) TalkGroupModel.initWithResultSet(rs):null;
	}
	
	/**
	 * Reads first, then either updates or inserts. The update path writes only the columns listed
	 * in updateTalkGroup, so on an existing row display, createip and createtime keep their stored
	 * values.
	 */
	public boolean saveTalkGroup(TalkGroupModel talkGroupModel)
	{
		boolean result = false;
		TalkGroupModel existTalkGroupModel = getTalkGroup(talkGroupModel.groupid, talkGroupModel.type);
		if(existTalkGroupModel != null)
		{
			result = updateTalkGroup(talkGroupModel);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("groupid", talkGroupModel.groupid);
			cv.put("name", talkGroupModel.name);
			cv.put("cover", talkGroupModel.cover);
			cv.put("introduce", talkGroupModel.introduce);
			cv.put("owenid", talkGroupModel.owenid);
			cv.put("type", talkGroupModel.type);
			cv.put("display", talkGroupModel.display);
			cv.put("status", talkGroupModel.status);
			cv.put("updatetime", talkGroupModel.updatetime);
			cv.put("createip", talkGroupModel.createip);
			cv.put("createtime", talkGroupModel.createtime);
			result = this.saveObject(tableName, cv);
		}
		return result;
	}
	
	/**
	 * Changes name, cover, introduce, owenid, status and updatetime on the row matching groupid
	 * and type; the key columns and display are left as they are.
	 */
	public boolean updateTalkGroup(TalkGroupModel talkGroupModel)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", talkGroupModel.name);
		cv.put("cover", talkGroupModel.cover);
		cv.put("introduce", talkGroupModel.introduce);
		cv.put("owenid", talkGroupModel.owenid);
		cv.put("status", talkGroupModel.status);
		cv.put("updatetime", talkGroupModel.updatetime);
		String whereClause = "`groupid`=? AND `type`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(talkGroupModel.groupid),SXStringUtils.toString(talkGroupModel.type)};
		return this.updateObject(tableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Always matches type TALK_GROUP_CALL_TYPE_GROUP (1), so a type 0 row with the same groupid
	 * keeps its display value.
	 */
	public boolean updateTalkGroupDisplay(long groupid,int display)
	{
		ContentValues cv = new ContentValues();
		cv.put("display", display);
		String whereClause = "`groupid`=? AND `type`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(groupid),SXStringUtils.toString(TalkGroupModel.TALK_GROUP_CALL_TYPE_GROUP)};
		return this.updateObject(tableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * The list queries below sort by updatetime descending, so a larger value moves the group up;
	 * for example, 1000 sorts ahead of 900.
	 */
	public boolean updateTalkGroupUpdateTime(long groupid,int type,long updateTime)
	{
		ContentValues cv = new ContentValues();
		cv.put("updatetime", updateTime);
		String whereClause = "`groupid`=? AND `type`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(groupid),SXStringUtils.toString(type)};
		return this.updateObject(tableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Removes only the group row; membership rows for that groupid stay until
	 * deleteMemberTalkGroup or deleteMemberAllTalkGroup removes them.
	 */
	public boolean deleteTalkGroup(long groupid,int type)
	{
		String whereClause = "`groupid`=? AND `type`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(groupid),SXStringUtils.toString(type)};
		return this.deleteObject(tableName, whereClause, whereArgs);
	}
	
	// talk_group_member
	public boolean saveMemberTalkGroup(long memberid,long groupid,long jointime)
	{
		// Starts as true so that an existing membership returns true without any write.
		boolean result = true;
		String sql = String.format("SELECT COUNT(*) as c FROM `%s` WHERE `memberid`=? AND `groupid`=? LIMIT 1",talkGroupMemberTableName);
		String[] selectionArgs = new String[]{ SXStringUtils.toString(memberid),SXStringUtils.toString(groupid)};
		// A count of zero means the member has no row for this group yet.
		int num = this.countObject(sql, selectionArgs);
		if (num <= 0)
		{
			// save
			ContentValues cv = new ContentValues();
			cv.put("memberid", memberid);
			cv.put("groupid", groupid);
			cv.put("jointime", jointime);
			// The row gets no callstatus or iscalling value here; those columns are filled later
			// by the call-status update methods.
			result = this.replaceObject(talkGroupMemberTableName, cv);
		}
		return result;
	}
	
	/**
	 * Passes a query that selects the groupId column, not COUNT(*), to countObject; the member
	 * counts as joined only when that call returns a value above zero.
	 */
	public boolean isMemberJionTalkGroup(long memberid, long groupid)
	{
		String sql = String.format("SELECT `groupId` FROM `%s` WHERE `memberid`=? AND `groupid`=? LIMIT 1",talkGroupMemberTableName);
		String[] selectionArgs = new String[]{ SXStringUtils.toString(memberid),SXStringUtils.toString(groupid)};
		int num = this.countObject(sql, selectionArgs);
		return num>0;
	}
	
	/**
	 * Sets callstatus unconditionally, whatever the member's current status is.
	 */
	public boolean updateMemberCallStatusTalkGroup(long memberid,long groupid,int callstatus)
	{
		ContentValues cv = new ContentValues();
		cv.put("callstatus", callstatus);
		String whereClause = "`memberid`=? AND `groupid`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(memberid),SXStringUtils.toString(groupid)};
		return this.updateObject(talkGroupMemberTableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Writes only while the stored callstatus is "0" (TALK_GROUP_CALL_STATUS_CALLING), so a member
	 * already at 2 (accept) or 3 (reject) keeps that status.
	 */
	public boolean updateMemberCallStatusTalkGroup2(long memberid,long groupid,int callstatus)
	{
		ContentValues cv = new ContentValues();
		cv.put("callstatus", callstatus);
		String whereClause = "`memberid`=? AND `groupid`=? AND `callstatus`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(memberid),SXStringUtils.toString(groupid),"0"};
		return this.updateObject(talkGroupMemberTableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Rows with iscalling '1' are the ones that updateTalkGroupCallingNoReplayMembers and
	 * getTalkGroupCallingMembers select.
	 */
	public boolean updateMemberIsCallingTalkGroup(long memberid,long groupid,int iscalling)
	{
		ContentValues cv = new ContentValues();
		cv.put("iscalling", iscalling);
		String whereClause = "`memberid`=? AND `groupid`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(memberid),SXStringUtils.toString(groupid)};
		return this.updateObject(talkGroupMemberTableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Clears the call state of every member of the group. The reset value 0 for callstatus equals
	 * TALK_GROUP_CALL_STATUS_CALLING, but with iscalling also at 0 those rows are not picked up by
	 * the calling queries.
	 */
	public boolean resetAllMemberIsCallingTalkGroup(long groupid)
	{
		ContentValues cv = new ContentValues();
		cv.put("iscalling", 0);
		cv.put("callstatus", 0);
		String whereClause = "`groupid`=?";
		String[] whereArgs = new String[] {SXStringUtils.toString(groupid)};
		return this.updateObject(talkGroupMemberTableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Deletes the member's memberships whose groupid is absent from groupids and skips ids of 0 or
	 * less. For example, [5, 0, 9] builds '5','9' and removes every other group for that member.
	 * If no positive id remains, nothing is deleted and true is returned. The list and its
	 * elements must be non-null, because the loop unboxes each Long.
	 */
	public boolean removeMemberTalkGroupsForUpdate(long memberid,List<Long> groupids)
	{
		StringBuffer sb = new StringBuffer();
		for(long groupid : groupids)
		{
			if (groupid > 0) {
				// The first id is written without a leading comma, so the list reads '5','9' and
				// not ,'5','9'.
				if (sb.length() <= 0) {
					sb.append("'").append(groupid).append("'");
				} else {
					sb.append(",").append("'").append(groupid).append("'");
				}
			}
		}
		boolean result = true;
		if (sb.length() > 0)
		{
			String[] whereArgs = new String[] {SXStringUtils.toString(memberid)};
			// The group ids are written into the SQL text as quoted literals, and only memberid is
			// bound.
			String whereClause = String.format("`memberid`=? AND `groupid` NOT IN (%s)", sb.toString());
			result = this.deleteObject(talkGroupMemberTableName, whereClause, whereArgs);
		}
		return result;
	}
	
	public boolean deleteMemberTalkGroup(long memberid,long groupid)
	{
		String[] whereArgs = new String[] {SXStringUtils.toString(memberid),SXStringUtils.toString(groupid)};
		String whereClause = "`memberid`=? AND `groupid`=?";
		return this.deleteObject(talkGroupMemberTableName, whereClause, whereArgs);
	}
	
	/**
	 * Removes every membership of the member in one delete; the group rows themselves stay.
	 */
	public boolean deleteMemberAllTalkGroup(long memberid)
	{
		String[] whereArgs = new String[] {SXStringUtils.toString(memberid)};
		String where = String.format("`memberid`=?");
		return this.deleteObject(talkGroupMemberTableName, where, whereArgs);
	}
	
	/**
	 * Returns groups the member owns or belongs to, of either type, whose display is 1, newest
	 * first. When nothing matches, an empty list is returned, never null.
	 */
	public List<TalkGroupModel> getMemberDisplayTalkGroups(long memberid)
	{
		String sql = String.format(
				"SELECT * FROM `%s` WHERE (`owenid`=? OR `groupid` in (SELECT `groupid` FROM `%s` WHERE `memberid`=?)) AND `display`=? ORDER BY `updatetime` DESC",
				this.tableName, this.talkGroupMemberTableName);

		// memberid is bound twice, once for the owner test and once for the subquery.
		String[] selectionArgs = new String[] { SXStringUtils.toString(memberid),SXStringUtils.toString(memberid),
				SXStringUtils.toString(TalkGroupModel.TALK_GROUP_CALL_DISPLAY_SHOW) };

		List<TalkGroupModel> talkGroups = new ArrayList<TalkGroupModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					TalkGroupModel talkGroupModel = (TalkGroupModel) TalkGroupModel.initWithResultSet(rs);
					talkGroups.add(talkGroupModel);
				}
			}
		}
		return talkGroups;
	}
		
	/**
	 * Unlike getMemberDisplayTalkGroups, this needs a membership row, so a group the member only
	 * owns is left out, and display is not checked. A groupid stored under both types yields two
	 * entries.
	 */
	public List<TalkGroupModel> getMemberAllTalkGroups(long memberid)
	{
		String sql = String.format(
				"SELECT a.* FROM `%s` as a,`%s` as b WHERE a.`groupid`=b.`groupid` AND b.`memberid`=? ORDER BY `updatetime` DESC",
				this.tableName, this.talkGroupMemberTableName);

		String[] selectionArgs = new String[] { SXStringUtils.toString(memberid) };

		List<TalkGroupModel> talkGroups = new ArrayList<TalkGroupModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					TalkGroupModel talkGroupModel = (TalkGroupModel) TalkGroupModel.initWithResultSet(rs);
					talkGroups.add(talkGroupModel);
				}
			}
		}
		return talkGroups;
	}
	
	/**
	 * Matches groups whose name contains key, or whose groupid equals key compared as a string.
	 * key goes into LIKE unescaped, so % or _ inside it act as wildcards. For example, key "12"
	 * finds names containing 12 and the group with id 12.
	 */
	public List<TalkGroupModel> searchMemberTalkGroups(long memberid,String key)
	{
		String sql = String.format(
				"SELECT a.* FROM `%s` as a,`%s` as b WHERE a.`groupid`=b.`groupid` AND b.`memberid`=? AND (a.name like ? OR a.`groupid`=?) ORDER BY `updatetime` DESC",
				this.tableName, this.talkGroupMemberTableName);
		String[] selectionArgs = new String[] { SXStringUtils.toString(memberid),"%" + key + "%",key };

		List<TalkGroupModel> talkGroups = new ArrayList<TalkGroupModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					TalkGroupModel talkGroupModel = (TalkGroupModel) TalkGroupModel.initWithResultSet(rs);
					talkGroups.add(talkGroupModel);
				}
			}
		}
		return talkGroups;
	}
	
	/**
	 * Joins member rows to this group's membership rows and sorts them by nickname in ascending
	 * order.
	 */
	public List<MemberModel> getTalkGroupMembers(long groupid)
	{
		String sql = String.format(
				"SELECT a.* FROM `%s` as a,`%s` as b WHERE a.`memberid`=b.`memberid` AND b.`groupid`=? ORDER BY `nickname` ASC",
				DataBaseCenter.getSharedInstance().getMemberMgr().tableName, this.talkGroupMemberTableName);
		String[] selectionArgs = new String[] { SXStringUtils.toString(groupid) };

		List<MemberModel> members = new ArrayList<MemberModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					MemberModel memberModel = (MemberModel) MemberModel.initWithResultSet(rs);
					members.add(memberModel);
				}
			}
		}
		return members;
	}
	
	/**
	 * Same join as getTalkGroupMembers, filtered to nicknames containing key or a memberid equal
	 * to key.
	 */
	public List<MemberModel> searchTalkGroupMembers(long groupid,String key)
	{
		String sql = String.format(
				"SELECT a.* FROM `%s` as a,`%s` as b WHERE a.`memberid`=b.`memberid` AND b.`groupid`=? AND (a.`nickname` like ? OR a.`memberid`=?) ORDER BY `nickname` ASC",
				DataBaseCenter.getSharedInstance().getMemberMgr().tableName, this.talkGroupMemberTableName);
		String[] selectionArgs = new String[] { SXStringUtils.toString(groupid),"%" + key + "%",key };

		List<MemberModel> members = new ArrayList<MemberModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					MemberModel memberModel = (MemberModel) MemberModel.initWithResultSet(rs);
					members.add(memberModel);
				}
			}
		}
		return members;
	}
	
	/**
	 * Keeps members whose online value is "1" and whose lasttalkgroupid is this group, so groupid
	 * is bound twice.
	 */
	public List<MemberModel> getTalkGroupOnlineMembers(long groupid)
	{
		String sql = String.format(
				"SELECT a.* FROM `%s` as a,`%s` as b WHERE a.`memberid`=b.`memberid` AND b.`groupid`=? AND a.`online`=? AND a.`lasttalkgroupid`=? ORDER BY `nickname` ASC",
				DataBaseCenter.getSharedInstance().getMemberMgr().tableName, this.talkGroupMemberTableName);
		String[] selectionArgs = new String[] { SXStringUtils.toString(groupid),SXStringUtils.toString("1"),SXStringUtils.toString(groupid) };

		List<MemberModel> members = new ArrayList<MemberModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					MemberModel memberModel = (MemberModel) MemberModel.initWithResultSet(rs);
					members.add(memberModel);
				}
			}
		}
		return members;
	}

	/**
	 * Selects members flagged as calling, with b.callstatus included so that the row map carries
	 * the membership status. Each member still at CALLING (0) is moved to NOREPLAY (1) by a
	 * separate update. A member already at accept (2) is skipped.
	 */
	public void updateTalkGroupCallingNoReplayMembers(long groupid)
	{
		String sql = String.format(
				"SELECT a.*,b.`callstatus` FROM `%s` as a,`%s` as b WHERE a.`memberid`=b.`memberid` AND b.`groupid`=? AND b.`iscalling`='1' ORDER BY `nickname` ASC",
				DataBaseCenter.getSharedInstance().getMemberMgr().tableName, this.talkGroupMemberTableName);
		String[] selectionArgs = new String[] { SXStringUtils.toString(groupid) };
		List<MemberModel> members = new ArrayList<MemberModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					MemberModel memberModel = (MemberModel) MemberModel.initWithResultSet(rs);
					if(memberModel.getCallstatus() == TalkGroupModel.TALK_GROUP_CALL_STATUS_CALLING)
					{
						this.updateMemberCallStatusTalkGroup(memberModel.memberid, groupid, TalkGroupModel.TALK_GROUP_CALL_STATUS_NOREPLAY);
					}
				}
			}
		}
	}
	
	
	/**
	 * Same query as updateTalkGroupCallingNoReplayMembers, but it returns the members instead of
	 * changing them.
	 */
	public List<MemberModel> getTalkGroupCallingMembers(long groupid)
	{
		String sql = String.format(
				"SELECT a.*,b.`callstatus` FROM `%s` as a,`%s` as b WHERE a.`memberid`=b.`memberid` AND b.`groupid`=? AND b.`iscalling`='1' ORDER BY `nickname` ASC",
				DataBaseCenter.getSharedInstance().getMemberMgr().tableName, this.talkGroupMemberTableName);
		String[] selectionArgs = new String[] { SXStringUtils.toString(groupid) };

		List<MemberModel> members = new ArrayList<MemberModel>();
		List<Map<String, String>> rsList = this.getObjectList(sql, selectionArgs);
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				if (rs != null) {
					MemberModel memberModel = (MemberModel) MemberModel.initWithResultSet(rs);
					members.add(memberModel);
				}
			}
		}
		return members;
	}

	
	/* (non-Javadoc)
	 * @see cn.com.altalix.android.dao.SXBaseMgr#createTable(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void createTable(SQLiteDatabase db) {
		// type and display are declared TEXT, so SQLite's type affinity stores an int 1 as '1'.
		// The string-bound arguments above then compare equal, and INTEGER columns such as groupid
		// convert a bound '5' to a number before comparing.
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE \"talk_group\" (");
		sb.append("\"groupid\" INTEGER(8,0) NOT NULL,");
		sb.append("\"name\" TEXT(50,0) NOT NULL,");
		sb.append("\"cover\" TEXT(150,0),");
		sb.append("\"introduce\" TEXT(255,0),");
		sb.append("\"owenid\" INTEGER(10,0) NOT NULL,");
		sb.append("\"type\" TEXT(1,0) NOT NULL,");
		sb.append("\"display\" TEXT(1,0) NOT NULL,");
		sb.append("\"status\" INTEGER(1,0) NOT NULL,");
		sb.append("\"updatetime\" INTEGER(13,0) NOT NULL,");
		sb.append("\"createip\" INTEGER(13,0) NOT NULL,");
		sb.append("\"createtime\" INTEGER(13,0) NOT NULL,");
		sb.append("PRIMARY KEY(\"groupid\",\"type\")");
		sb.append(")");
		db.execSQL(sb.toString());
		// Empties the buffer before the membership table statement is built.
		sb.delete(0, sb.length());
		sb.setLength(0);
		sb.append("CREATE TABLE \"talk_group_member\" (");
		sb.append("\"groupid\" INTEGER(10,0) NOT NULL,");
		sb.append("\"memberid\" INTEGER(10,0) NOT NULL,");
		sb.append(" \"jointime\" INTEGER(13,0),");
		sb.append(" \"callstatus\" INTEGER(1,0),");
		sb.append("\"iscalling\" INTEGER(1,0),");	
		// The composite key allows one membership row per member per group; saveMemberTalkGroup
		// checks for that row before writing.
		sb.append("PRIMARY KEY(\"groupid\",\"memberid\")");
		sb.append(")");
		db.execSQL(sb.toString());
	}

	/* (non-Javadoc)
	 * @see cn.com.altalix.android.dao.SXBaseMgr#updateTable(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void updateTable(SQLiteDatabase db, int newVersion, int oldVersion) {
	}

}
