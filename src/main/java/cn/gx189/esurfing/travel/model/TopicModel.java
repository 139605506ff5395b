package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

public class TopicModel extends SXBaseModel {

	public static final byte TOPIC_TYPE_TEXT = 0;
	public static final byte TOPIC_TYPE_PICTURE = 1;
	public static final byte TOPIC_TYPE_VIDEO = 2;
	public static final byte TOPIC_TYPE_PICTURES = 3;
	public static final byte TOPIC_TYPE_VIDEOS = 4;

	private long topicid;
	private long channelid;
	private int hasview;
	private String title;
	private long memberid;
	private String nickname;
	private String avatar;
	private String body;
	private int type;
	private int views;
	private int collects;
	private int digs;
	private int isdig;
	private long createtime;
	private long updatetime;
	private int status;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getTopicid() {
		return topicid;
	}

	public void setTopicid(long topicid) {
		this.topicid = topicid;
	}

	public long getChannelid() {
		return channelid;
	}

	public void setChannelid(long channelid) {
		this.channelid = channelid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getCollects() {
		return collects;
	}

	public void setCollects(int collects) {
		this.collects = collects;
	}

	public int getDigs() {
		return digs;
	}

	public void setDigs(int digs) {
		this.digs = digs;
	}

	public int getIsdig() {
		return isdig;
	}

	public void setIsdig(int isdig) {
		this.isdig = isdig;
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

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getHasview() {
		return hasview;
	}

	public void setHasview(int hasview) {
		this.hasview = hasview;
	}

	public static SXBaseModel initWithDataDic(JsonObject dic) {
		if (dic == null)
			return null;

		TopicModel model = null;

		try {
			model = new TopicModel();
			model.topicid = dic.get("topicid") != null && !dic.get("topicid").isJsonNull() ? dic.get("topicid").getAsLong() : 0;
			model.channelid = dic.get("channelid") != null && !dic.get("channelid").isJsonNull() ? dic.get("channelid").getAsLong() : 0;
			model.title = dic.get("title") != null && !dic.get("title").isJsonNull() ? dic.get("title").getAsString() : "";
			model.avatar = dic.get("avatar") != null && !dic.get("avatar").isJsonNull() ? dic.get("avatar").getAsString() : "";
			model.memberid = dic.get("memberid") != null && !dic.get("memberid").isJsonNull() ? dic.get("memberid").getAsLong() : 0;
			model.nickname = dic.get("nickname") != null && !dic.get("nickname").isJsonNull() ? dic.get("nickname").getAsString() : "";
			model.body = dic.get("body") != null && !dic.get("body").isJsonNull() ? dic.get("body").getAsString() : "";
			model.type = dic.get("type") != null && !dic.get("type").isJsonNull() ? dic.get("type").getAsInt() : 0;
			model.views = dic.get("views") != null && !dic.get("views").isJsonNull() ? dic.get("views").getAsInt() : 0;
			model.collects = dic.get("collects") != null && !dic.get("collects").isJsonNull() ? dic.get("collects").getAsInt() : 0;
			model.digs = dic.get("digs") != null && !dic.get("digs").isJsonNull() ? dic.get("digs").getAsInt() : 0;
			model.isdig = dic.get("isdig") != null && !dic.get("isdig").isJsonNull() ? dic.get("isdig").getAsInt() : 0;
			model.status = dic.get("status") != null && !dic.get("status").isJsonNull() ? dic.get("status").getAsInt() : 0;
			model.updatetime = dic.get("updatetime") != null && !dic.get("updatetime").isJsonNull() ? dic.get("updatetime").getAsLong() : 0;
			model.createtime = dic.get("createtime") != null && !dic.get("createtime").isJsonNull() ? dic.get("createtime").getAsLong() : 0;
			model.hasview = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}

	public static SXBaseModel initWithResultSet(Map<String, String> dic) {
		if (dic == null)
			return null;

		TopicModel model = null;
		model = new TopicModel();
		model.topicid = SXStringUtils.toLong(dic.get("topicid"));
		model.channelid = SXStringUtils.toLong(dic.get("channelid"));
		model.title = dic.get("title");
		model.memberid = SXStringUtils.toLong(dic.get("memberid"));
		model.nickname = dic.get("nickname");
		model.body = dic.get("body");
		model.type = SXStringUtils.toInt(dic.get("type"));
		model.views = SXStringUtils.toInt(dic.get("views"));
		model.collects = SXStringUtils.toInt(dic.get("collects"));
		model.digs = SXStringUtils.toInt(dic.get("digs"));
		model.isdig = SXStringUtils.toInt(dic.get("isdig"));
		model.status = SXStringUtils.toInt(dic.get("status"));
		model.updatetime = SXStringUtils.toLong(dic.get("updatetime"));
		model.createtime = SXStringUtils.toLong(dic.get("createtime"));
		model.hasview = 0;

		return model;
	}
}
