package cn.gx189.esurfing.travel.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.dao.SXBaseDao;
import cn.com.altalix.android.dao.SXBaseMgr;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;

import com.obtetia.chat.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local store for chat messages, one row per ChatMessage field. Every row belongs to the account
 * in its receiverUserId, so members who log in on the same device in turn keep their own
 * messages; a row is keyed by msgLid and receiverUserId. A conversation is a group (isGroup 1,
 * receiverId = groupid) or a peer (isGroup 0, the peer is the sender or the receiver). Status 3
 * is unread, 4 read.
 */
public class TalkGroupMessageMgr extends SXBaseMgr {

	public TalkGroupMessageMgr(SXBaseDao baseDao) {
		super(baseDao);
		this.tableName = "talk_group_message";
	}

	/**
	 * The logged-in member's id, 0 for a guest.
	 */
	private long loginMemberId() {
		Application application = (Application) SXBaseApplication.getSharedInstance();
		return application == null || application.loginMember == null ? 0 : application.loginMember.memberid;
	}

	/**
	 * The where clause of one conversation of the logged-in member; its arguments come from
	 * conversationArgs.
	 */
	private String conversationWhere(boolean isGroup) {
		if (isGroup) {
			return "`receiverUserId`=? AND `isGroup`=1 AND `receiverId`=?";
		}
		return "`receiverUserId`=? AND `isGroup`=0 AND (`senderId`=? OR `receiverId`=?)";
	}

	private String[] conversationArgs(long id, boolean isGroup) {
		String me = SXStringUtils.toString(loginMemberId());
		if (isGroup) {
			return new String[] { me, SXStringUtils.toString(id) };
		}
		return new String[] { me, SXStringUtils.toString(id), SXStringUtils.toString(id) };
	}

	/**
	 * A message without receiverUserId (a notice made on this device) is kept for the logged-in
	 * member.
	 */
	private ContentValues toContentValues(ChatMessage message) {
		ContentValues cv = new ContentValues();
		cv.put("msgLid", message.getMsgLid());
		cv.put("msgId", message.getMsgId());
		cv.put("msgType", message.getMsgType());
		cv.put("isGroup", message.getIsGroup());
		cv.put("senderId", message.getSenderId());
		cv.put("senderName", message.getSenderName());
		cv.put("senderToken", message.getSenderToken());
		cv.put("deviceId", message.getDeviceId());
		cv.put("receiverId", message.getReceiverId());
		cv.put("receiverUserId", message.getReceiverUserId() > 0 ? message.getReceiverUserId() : loginMemberId());
		// from is an SQL keyword, and the insert and update statements name columns as given
		cv.put("`from`", message.getFrom());
		cv.put("serverName", message.getServerName());
		cv.put("channelId", message.getChannelId());
		cv.put("connectType", message.getConnectType());
		cv.put("body", message.getBody());
		cv.put("bodyType", message.getBodyType());
		cv.put("longitude", message.getLongitude());
		cv.put("latitude", message.getLatitude());
		cv.put("status", message.getStatus());
		cv.put("createtime", message.getCreatetime());
		return cv;
	}

	/**
	 * Inserts the message, or replaces the stored one with the same msgLid.
	 */
	public void saveTalkGroupMessage(ChatMessage message) {
		this.replaceObject(tableName, toContentValues(message));
	}

	/**
	 * Overwrites the stored message with the same msgLid, for example with the server's echo of
	 * a message sent from here.
	 */
	public void updateLocalTalkGroupMessage(ChatMessage message) {
		updateTalkGroupMessage(message);
	}

	public void updateTalkGroupMessage(ChatMessage message) {
		ContentValues cv = toContentValues(message);
		String whereClause = "`msgLid`=? AND `receiverUserId`=?";
		String[] whereArgs = new String[] { message.getMsgLid(), cv.getAsString("receiverUserId") };
		this.updateObject(tableName, cv, whereClause, whereArgs);
	}

	/**
	 * Returns null when the logged-in member has no message with this msgLid.
	 */
	public ChatMessage getLocalTalkGroupMessage(String msgLid) {
		String sql = String.format("SELECT * FROM `%s` WHERE `msgLid`=? AND `receiverUserId`=?", this.tableName);
		String[] selectionArgs = new String[] { msgLid, SXStringUtils.toString(loginMemberId()) };
		Map<String, String> rs = this.getObject(sql, selectionArgs);
		return (rs != null) ? (ChatMessage) ChatMessage.initWithResultSet(rs) : null;
	}

	public boolean deleteTalkGroupTalkGroupMessage(long id, boolean isGroup) {
		return this.deleteObject(tableName, conversationWhere(isGroup), conversationArgs(id, isGroup));
	}

	/**
	 * Marks the unread messages (status 3) of a conversation read (status 4); isGroup is 1 for a
	 * group.
	 */
	public void updateTalkGroupUnReadMessageToRead(long id, int isGroup) {
		ContentValues cv = new ContentValues();
		cv.put("status", 4);
		String whereClause = conversationWhere(isGroup == 1) + " AND `status`=3";
		this.updateObject(tableName, cv, whereClause, conversationArgs(id, isGroup == 1));
	}

	public int getTalkGroupMessageCount(long id, boolean isGroup) {
		String sql = String.format("SELECT COUNT(*) as c FROM `%s` WHERE %s", this.tableName, conversationWhere(isGroup));
		return this.countObject(sql, conversationArgs(id, isGroup));
	}

	/**
	 * The messages at positions offset to offset+limit-1 of a conversation, oldest first. A
	 * negative offset shortens the window: with offset -15 and limit 20 the first 5 are returned.
	 */
	public List<ChatMessage> getTalkGroupMessages(long id, boolean isGroup, int offset, int limit) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		if (offset < 0) {
			limit += offset;
			offset = 0;
		}
		if (limit <= 0) {
			return messages;
		}
		String sql = String.format("SELECT * FROM `%s` WHERE %s ORDER BY `createtime` ASC, `rowid` ASC LIMIT %d OFFSET %d",
				this.tableName, conversationWhere(isGroup), limit, offset);
		List<Map<String, String>> rsList = this.getObjectList(sql, conversationArgs(id, isGroup));
		if (rsList != null) {
			for (Map<String, String> rs : rsList) {
				messages.add((ChatMessage) ChatMessage.initWithResultSet(rs));
			}
		}
		return messages;
	}

	/**
	 * The newest message of a conversation, or null when it has none.
	 */
	public ChatMessage getTalkGroupLastMessages(long id, boolean isGroup) {
		String sql = String.format("SELECT * FROM `%s` WHERE %s ORDER BY `createtime` DESC, `rowid` DESC LIMIT 1",
				this.tableName, conversationWhere(isGroup));
		Map<String, String> rs = this.getObject(sql, conversationArgs(id, isGroup));
		return (rs != null) ? (ChatMessage) ChatMessage.initWithResultSet(rs) : null;
	}

	public int getTalkGroupUnReadMessageCount(long id, boolean isGroup) {
		String sql = String.format("SELECT COUNT(*) as c FROM `%s` WHERE %s AND `status`=3", this.tableName, conversationWhere(isGroup));
		return this.countObject(sql, conversationArgs(id, isGroup));
	}

	/**
	 * All unread messages of the member, in every conversation.
	 */
	public int getMemberTalkGroupUnReadMessageCount(long memberid) {
		String sql = String.format("SELECT COUNT(*) as c FROM `%s` WHERE `receiverUserId`=? AND `status`=3", this.tableName);
		return this.countObject(sql, new String[] { SXStringUtils.toString(memberid) });
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE \"talk_group_message\" (");
		sb.append("\"msgLid\" TEXT(32,0) NOT NULL,");
		sb.append("\"msgId\" INTEGER(13,0),");
		sb.append("\"msgType\" INTEGER(2,0),");
		sb.append("\"isGroup\" INTEGER(1,0),");
		sb.append("\"senderId\" INTEGER(10,0),");
		sb.append("\"senderName\" TEXT(48,0),");
		sb.append("\"senderToken\" TEXT(64,0),");
		sb.append("\"deviceId\" TEXT(64,0),");
		sb.append("\"receiverId\" INTEGER(10,0),");
		sb.append("\"receiverUserId\" INTEGER(10,0) NOT NULL,");
		sb.append("\"from\" INTEGER(2,0),");
		sb.append("\"serverName\" TEXT(50,0),");
		sb.append("\"channelId\" INTEGER(10,0),");
		sb.append("\"connectType\" INTEGER(1,0),");
		sb.append("\"body\" TEXT,");
		sb.append("\"bodyType\" INTEGER(2,0),");
		sb.append("\"longitude\" REAL,");
		sb.append("\"latitude\" REAL,");
		sb.append("\"status\" INTEGER(1,0),");
		sb.append("\"createtime\" INTEGER(13,0),");
		sb.append("PRIMARY KEY(\"msgLid\",\"receiverUserId\")");
		sb.append(")");
		db.execSQL(sb.toString());
	}

	@Override
	public void updateTable(SQLiteDatabase db, int newVersion, int oldVersion) {
	}
}
