/*
 * Represents a channel with its owner, cover, introduction, counters, flags and timestamps, built
 * from a Gson JsonObject or from a string-keyed row map. initWithDataDic reads fourteen keys and
 * uses "" for strings and 0 for numbers when a key is absent or JSON null. initWithResultSet reads
 * twelve keys and converts the numeric ones through SXStringUtils. Both return null for null input
 * and otherwise a new instance, typed as SXBaseModel, so callers cast the result to ChannelModel.
 */
package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

public class ChannelModel extends SXBaseModel {
	private String name;
	private String avatar;
	private long memberid;
	private String nickname;
	private String cover;
	private String introduce;
	private int type;
	private int iscollect;
	private int status;
	private long updatetime;
	/**
	 * Kept as a long number rather than text; both factories read it with getAsLong or toLong.
	 */
	private long createip;
	private long createtime;
	private long channelid;
	private int topiccount;

	public int getTopiccount() {
		return topiccount;
	}

	public void setTopiccount(int topiccount) {
		this.topiccount = topiccount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getMemberid() {
		return memberid;
	}

	public void setMemberid(long memberid) {
		this.memberid = memberid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIscollect() {
		return iscollect;
	}

	public void setIscollect(int iscollect) {
		this.iscollect = iscollect;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public long getCreateip() {
		return createip;
	}

	public void setCreateip(long createip) {
		this.createip = createip;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public long getChannelid() {
		return channelid;
	}

	public void setChannelid(long channelid) {
		this.channelid = channelid;
	}

	/**
	 * Returns null only for a null argument; a value that fails to parse still yields a model.
	 */
	public static SXBaseModel initWithDataDic(JsonObject dic) {
		ChannelModel model = null;
		if (dic == null) {
			return null;
		} else {
			model = new ChannelModel();
			// Keys are read in the order below. If getAsLong or getAsInt cannot convert a value,
			// such as "abc" for channelid, it throws, the catch prints the error, and every later
			// field keeps its Java default of null or 0 in the returned model.
			try {
				model.channelid = (dic.get("channelid") == null || dic.get(
						"channelid").isJsonNull()) ? 0 : dic.get("channelid")
						.getAsLong();
				model.name = (dic.get("name") == null || dic.get("name")
						.isJsonNull()) ? "" : dic.get("name").getAsString();
				model.memberid = (dic.get("memberid") == null || dic.get(
						"memberid").isJsonNull()) ? 0 : dic.get("memberid")
						.getAsLong();
				model.nickname = (dic.get("nickname") == null || dic.get(
						"nickname").isJsonNull()) ? "" : dic.get("nickname")
						.getAsString();
				model.cover = (dic.get("cover") == null || dic.get("cover")
						.isJsonNull()) ? "" : dic.get("cover").getAsString();
				model.avatar = (dic.get("avatar") == null || dic.get("avatar")
						.isJsonNull()) ? "" : dic.get("avatar").getAsString();
				model.introduce = (dic.get("introduce") == null || dic.get(
						"introduce").isJsonNull()) ? "" : dic.get("introduce")
						.getAsString();
				model.type = (dic.get("type") == null || dic.get("type")
						.isJsonNull()) ? 0 : dic.get("type").getAsInt();
				// topiccount is filled only on this JSON path.
				model.topiccount = (dic.get("topiccount") == null || dic.get(
						"topiccount").isJsonNull()) ? 0 : dic.get("topiccount")
						.getAsInt();
				model.iscollect = (dic.get("iscollect") == null || dic.get(
						"iscollect").isJsonNull()) ? 0 : dic.get("iscollect")
						.getAsInt();
				model.status = (dic.get("status") == null || dic.get("status")
						.isJsonNull()) ? 0 : dic.get("status").getAsInt();
				model.updatetime = (dic.get("updatetime") == null || dic.get(
						"updatetime").isJsonNull()) ? 0 : dic.get("updatetime")
						.getAsLong();
				model.createip = (dic.get("createip") == null || dic.get(
						"createip").isJsonNull()) ? 0 : dic.get("createip")
						.getAsLong();
				model.createtime = (dic.get("createtime") == null || dic.get(
						"createtime").isJsonNull()) ? 0 : dic.get("createtime")
						.getAsLong();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	/**
	 * Returns null only for a null map; otherwise every listed key is read, whether or not it is
	 * present.
	 */
	public static SXBaseModel initWithResultSet(Map<String, String> result) {
		ChannelModel model = null;
		if (result == null) {
			return null;
		} else {
			// avatar and topiccount are not read from the map, so a model built this way has
			// avatar null and topiccount 0.
			model = new ChannelModel();
			model.memberid = SXStringUtils.toLong(result.get("memberid"));
			model.channelid = SXStringUtils.toLong(result.get("channelid"));
			// Text columns are copied directly, so a missing key gives null here rather than the
			// "" the JSON path would give.
			model.name = result.get("name");
			model.cover = result.get("cover");
			model.introduce = result.get("introduce");
			model.nickname = result.get("nickname");
			model.type = SXStringUtils.toInt(result.get("type"));
			model.iscollect = SXStringUtils.toInt(result.get("iscollect"));
			model.status = SXStringUtils.toInt(result.get("status"));
			model.updatetime = SXStringUtils.toLong(result.get("updatetime"));
			model.createip = SXStringUtils.toLong(result.get("createip"));
			model.createtime = SXStringUtils.toLong(result.get("createtime"));
		}
		return model;
	}
}
