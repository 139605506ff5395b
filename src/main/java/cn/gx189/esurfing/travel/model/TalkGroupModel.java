package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Row and JSON form of a talk group. jointime is not a talk_group column, so the TalkGroupMgr
 * queries never supply it.
 */
public class TalkGroupModel extends SXBaseModel {
	
	/**
	 * 显示的类型。0：隐藏
	 */
	public static final int TALK_GROUP_CALL_DISPLAY_HIDE  = 0;
	/**
	 * 显示的类型。1：显示
	 */
	public static final int TALK_GROUP_CALL_DISPLAY_SHOW = 1;
	
	/**
	 * 群类型。1：普通群
	 */
	public static final int TALK_GROUP_CALL_TYPE_GROUP  = 1;
	/**
	 * 群类型。0：同行者群
	 */
	public static final int TALK_GROUP_CALL_TYPE_MEMBER = 0;
	
	/**
	 * 呼叫的状态。0:呼叫中 
	 */
	public static final int TALK_GROUP_CALL_STATUS_CALLING = 0;
	/**
	 * 呼叫的状态。1:无应答
	 */
	public static final int TALK_GROUP_CALL_STATUS_NOREPLAY = 1;
	/**
	 * 呼叫的状态。2:应答 
	 */
	public static final int TALK_GROUP_CALL_STATUS_ACCEPT   = 2;
	/**
	 * 呼叫的状态。3:拒绝
	 */
	public static final int TALK_GROUP_CALL_STATUS_REJECT   = 3;
	/**
	 * 呼叫的状态。4:离线
	 */
	public static final int TALK_GROUP_CALL_STATUS_OFFLINE  = 4;
	
	// 群ID
	public long groupid;
	// 群名
	public String name;
	// 群小图标
	public String cover;
	// 描述
	public String introduce;
	// 群主
	public long owenid;
	// 群类型。1：普通群
	public int type;
	// 呼叫的显示状态。1：显示，0：隐藏
	public int display;
	// 群状态
	public int status;
	// 加入的时间戳
	public long jointime;
	// 最后更新的时间
	public long updatetime;
	// 创建时IP
	public long createip;
	// 创建时间
	public long createtime;

	/**
	 * @return the groupid
	 */
	public long getGroupid() {
		return groupid;
	}

	/**
	 * @param groupid
	 *            the groupid to set
	 */
	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the cover
	 */
	public String getCover() {
		return cover;
	}

	/**
	 * @param cover
	 *            the cover to set
	 */
	public void setCover(String cover) {
		this.cover = cover;
	}

	/**
	 * @return the introduce
	 */
	public String getIntroduce() {
		return introduce;
	}

	/**
	 * @param introduce
	 *            the introduce to set
	 */
	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	/**
	 * @return the owenid
	 */
	public long getOwenid() {
		return owenid;
	}

	/**
	 * @param owenid
	 *            the owenid to set
	 */
	public void setOwenid(long owenid) {
		this.owenid = owenid;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the display
	 */
	public int getDisplay() {
		return display;
	}

	/**
	 * @param display
	 *            the display to set
	 */
	public void setDisplay(int display) {
		this.display = display;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the jointime
	 */
	public long getJointime() {
		return jointime;
	}

	/**
	 * @param jointime
	 *            the jointime to set
	 */
	public void setJointime(long jointime) {
		this.jointime = jointime;
	}

	/**
	 * @return the updatetime
	 */
	public long getUpdatetime() {
		return updatetime;
	}

	/**
	 * @param updatetime
	 *            the updatetime to set
	 */
	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	/**
	 * @return the createip
	 */
	public long getCreateip() {
		return createip;
	}

	/**
	 * @param createip
	 *            the createip to set
	 */
	public void setCreateip(long createip) {
		this.createip = createip;
	}

	/**
	 * @return the createtime
	 */
	public long getCreatetime() {
		return createtime;
	}

	/**
	 * @param createtime
	 *            the createtime to set
	 */
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	
	/**
	 * Returns null for a null object. Missing or JSON-null fields default to 0 for numbers and ""
	 * for strings, except display, which defaults to 1 (TALK_GROUP_CALL_DISPLAY_SHOW). type
	 * therefore defaults to TALK_GROUP_CALL_TYPE_MEMBER.
	 */
	public static SXBaseModel initWithDataDic(JsonObject jsonObject) {

		TalkGroupModel talkGroupModel = null;
		if (jsonObject != null) {
			talkGroupModel = new TalkGroupModel();
			try {
				// 群ID
				talkGroupModel.groupid = jsonObject.get("groupid") != null
						&& !jsonObject.get("groupid").isJsonNull() ? jsonObject
						.get("groupid").getAsLong() : 0;
				// 群名
				talkGroupModel.name = jsonObject.get("name") != null
						&& !jsonObject.get("name").isJsonNull() ? jsonObject
						.get("name").getAsString() : "";
				// 群小图标
				talkGroupModel.cover = jsonObject.get("cover") != null
						&& !jsonObject.get("cover").isJsonNull() ? jsonObject
						.get("cover").getAsString() : "";
				// 描述
				talkGroupModel.introduce = jsonObject.get("introduce") != null
						&& !jsonObject.get("introduce").isJsonNull() ? jsonObject
						.get("introduce").getAsString() : "";
				// 群主
				talkGroupModel.owenid = jsonObject.get("owenid") != null
						&& !jsonObject.get("owenid").isJsonNull() ? jsonObject
						.get("owenid").getAsLong() : 0;
				// 群类型。1：普通群
				talkGroupModel.type = jsonObject.get("type") != null
						&& !jsonObject.get("type").isJsonNull() ? jsonObject
						.get("type").getAsInt() : 0;
				// 呼叫的显示状态。1：显示，0：隐藏
				talkGroupModel.display = jsonObject.get("display") != null
						&& !jsonObject.get("display").isJsonNull() ? jsonObject
						.get("display").getAsInt() : 1;

				talkGroupModel.status = jsonObject.get("status") != null
						&& !jsonObject.get("status").isJsonNull() ? jsonObject
						.get("status").getAsInt() : 0;
				// 加入的时间戳
				talkGroupModel.jointime = jsonObject.get("jointime") != null
						&& !jsonObject.get("jointime").isJsonNull() ? jsonObject
						.get("jointime").getAsLong() : 0;
				// 最后更新的时间
				talkGroupModel.updatetime = jsonObject.get("updatetime") != null
						&& !jsonObject.get("updatetime").isJsonNull() ? jsonObject
						.get("updatetime").getAsLong() : 0;
				// 创建时IP
				talkGroupModel.createip = jsonObject.get("createip") != null
						&& !jsonObject.get("createip").isJsonNull() ? jsonObject
						.get("createip").getAsLong() : 0;
				// 创建时间
				talkGroupModel.createtime = jsonObject.get("createtime") != null
						&& !jsonObject.get("createtime").isJsonNull() ? jsonObject
						.get("createtime").getAsLong() : 0;

			} catch (Exception e) {
				// A value that cannot be converted, e.g. a non-numeric groupid, is swallowed here
				// and a partly filled model is returned. Fields after the failing one keep Java
				// defaults: null strings, and display 0 rather than 1.
				e.printStackTrace();
			}
		}
		return talkGroupModel;
	}

	/**
	 * Returns null for a null map. Strings are taken as stored, so a missing or NULL column gives
	 * a null field, unlike the "" default of initWithDataDic.
	 */
	public static SXBaseModel initWithResultSet(Map<String, String> rs) {

		TalkGroupModel talkGroupModel = null;
		if (rs != null) {
			talkGroupModel = new TalkGroupModel();
			talkGroupModel.groupid = SXStringUtils.toLong(rs.get("groupid"));
			talkGroupModel.name = rs.get("name");
			talkGroupModel.cover = rs.get("cover");
			talkGroupModel.introduce = rs.get("introduce");
			talkGroupModel.owenid = SXStringUtils.toLong(rs.get("owenid"));
			talkGroupModel.type = SXStringUtils.toInt(rs.get("type"));
			talkGroupModel.display = SXStringUtils.toInt(rs.get("display"));
			talkGroupModel.status = SXStringUtils.toInt(rs.get("status"));
			talkGroupModel.jointime = SXStringUtils.toLong(rs.get("jointime"));
			talkGroupModel.updatetime = SXStringUtils.toLong(rs.get("updatetime"));
			talkGroupModel.createip = SXStringUtils.toLong(rs.get("createip"));
			talkGroupModel.createtime = SXStringUtils.toLong(rs.get("createtime"));
		}
		return talkGroupModel;
	}

}
