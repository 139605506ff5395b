/*
 * Carries one dynamic entry with its ids, sender nickname and avatar, message, cover, body, type
 * and update time, built from a Gson JsonObject or a string-keyed row map. Both factories read the
 * same eleven keys and return null only for null input. The JSON path defaults absent or JSON-null
 * keys to "" or 0 and returns DynamicModel directly, so no cast is needed. The map path copies
 * strings unchanged and converts numbers through SXStringUtils.
 */
package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

public class DynamicModel extends SXBaseModel {
	/**
	 * These are values of the type field, and 4 has no constant here. A JSON entry with no type
	 * parses to 0, which matches DYNAMIC_TYPE_ASSISTANT.
	 */
	public static final byte DYNAMIC_TYPE_ASSISTANT = 0;
	public static final byte DYNAMIC_TYPE_NOTICE = 1;
	public static final byte DYNAMIC_TYPE_VERSION = 2;
	public static final byte DYNAMIC_TYPE_TALK_GROUP_INVITE = 3;
	public static final byte DYNAMIC_TYPE_CHANNEL_TOPIC_DIG = 5;

	/**
	 * dynamicid is numeric while did is kept as a string, and each is read on its own, so either
	 * can be filled while the other is empty.
	 */
	private long dynamicid;
	private String did;
	private long memberid;
	private long friendid;
	private String nickname;
	private String avatar;
	private String message;
	private String cover;
	private int type;
	private String body;
	private long updatetime;

	public long getDynamicid() {
		return dynamicid;
	}

	public void setDynamicid(long dynamicid) {
		this.dynamicid = dynamicid;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public long getMemberid() {
		return memberid;
	}

	public void setMemberid(long memberid) {
		this.memberid = memberid;
	}

	public long getFriendid() {
		return friendid;
	}

	public void setFriendid(long friendid) {
		this.friendid = friendid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public static DynamicModel initWithDataDic(JsonObject dic) {
		DynamicModel model = null;
		if (dic == null) {
			return null;
		} else {
			model = new DynamicModel();
			// Reads run in field order, and the first one that throws stops the rest. For example,
			// a JSON object in place of the message string makes getAsString throw, so the model
			// comes back with message and the later fields at null or 0.
			try {
				model.dynamicid = (dic.get("dynamicid") == null || dic.get(
						"dynamicid").isJsonNull()) ? 0 : dic.get("dynamicid")
						.getAsLong();
				model.did = (dic.get("did") == null || dic.get("did")
						.isJsonNull()) ? "" : dic.get("did").getAsString();
				model.memberid = (dic.get("memberid") == null || dic.get(
						"memberid").isJsonNull()) ? 0 : dic.get("memberid")
						.getAsLong();
				model.friendid = (dic.get("friendid") == null || dic.get(
						"friendid").isJsonNull()) ? 0 : dic.get("friendid")
						.getAsLong();
				model.nickname = (dic.get("nickname") == null || dic.get(
						"nickname").isJsonNull()) ? "" : dic.get("nickname")
						.getAsString();
				model.avatar = (dic.get("avatar") == null || dic.get("avatar")
						.isJsonNull()) ? "" : dic.get("avatar").getAsString();
				model.message = (dic.get("message") == null || dic
						.get("message").isJsonNull()) ? "" : dic.get("message")
						.getAsString();
				model.cover = (dic.get("cover") == null || dic.get("cover")
						.isJsonNull()) ? "" : dic.get("cover").getAsString();
				model.type = (dic.get("type") == null || dic.get("type")
						.isJsonNull()) ? 0 : dic.get("type").getAsInt();
				model.body = (dic.get("body") == null || dic.get("body")
						.isJsonNull()) ? "" : dic.get("body").getAsString();
				// Parsed as a long, so values beyond the int range, such as 13-digit numbers, come
				// through intact; the map path uses toLong for the same reason.
				model.updatetime = (dic.get("updatetime") == null || dic.get(
						"updatetime").isJsonNull()) ? 0 : dic.get("updatetime")
						.getAsLong();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	/**
	 * Every one of the eleven keys is read here, so a model saved as a row and read back has the
	 * same fields as one parsed from JSON.
	 */
	public static DynamicModel initWithResultSet(Map<String, String> result) {
		DynamicModel model = null;
		if (result == null) {
			return null;
		} else {
			model = new DynamicModel();
			model.dynamicid = SXStringUtils.toLong(result.get("dynamicid"));
			// Text columns are copied as they are, so an absent key gives null instead of "".
			model.did = result.get("did");
			model.memberid = SXStringUtils.toLong(result.get("memberid"));
			model.friendid = SXStringUtils.toLong(result.get("friendid"));
			model.nickname = result.get("nickname");
			model.avatar = result.get("avatar");
			model.message = result.get("message");
			model.cover = result.get("cover");
			// The type is converted to an int, so callers can compare it against the DYNAMIC_TYPE_
			// constants.
			model.type = SXStringUtils.toInt(result.get("type"));
			model.body = result.get("body");
			model.updatetime = SXStringUtils.toLong(result.get("updatetime"));
		}
		return model;
	}
}
