/*
 * Holds one user's profile, verification flags, location and login details as plain fields with
 * getters and setters, and builds instances from two sources. initWithDataDic reads a Gson
 * JsonObject, replacing each missing or JSON-null key with 0, 0.0, an empty string or, for notify,
 * 1. initWithResultSet reads a map of strings keyed by the same names and converts the numeric
 * ones through SXStringUtils. Both factories return the base type SXBaseModel, so callers cast the
 * result back to MemberModel. Neither factory sets selected, which stays false until setSelected
 * is called.
 */
package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * 用户实体类。
 * 
 */
public class MemberModel extends SXBaseModel {

	// 用户ID
	public long memberid;

	// 用户名
	public String username;
	// 手机号码
	public String mobile;
	// 电子邮箱地址
	public String email;

	// 用户昵称
	public String nickname;
	// 用户头像
	public String avatar;

	// 手机是否验证通过, 0默认为未审核，1审核通过
	public int checkmobile;
	// 邮箱是否验证通过, 0默认为未审核，1审核通过
	public int checkemail;

	// 用户积分
	public int integral;
	// 用户性别，默认0
	public int sex;
	// 用户生日时间戳
	public long birthday;
	// 用户城市
	public String location;
	// 用户行业
	public String industry;
	// 用户介绍
	public String desc;

	// 用户最后活动组ID
	public long lasttalkgroupid;
	// 用户状态，默认0
	public int status;
	// 是否在线，0不在线，1在线
	public int online;
	// 用户最后纬度
	public double latitude;
	// 用户最后经度
	public double longitude;
	// 是否接收通知，0不接收，1接收通知
	public int notify = 1;
	// 用户最后登录IP,长整形
	public long lastloginip;
	// 用户最后登录时间UNIX时间戳
	public long lastlogintime;
	// 用户初始注册IP
	public long createip;
	// 用户初始注册时间
	public long createtime;

	// 是否已选中
	public boolean selected;
	// 通信状态
	public int callstatus;

	/**
	 * Leaves every field at its declared default: zeros, nulls and false, with notify at 1.
	 */
	public MemberModel() {
		super();
	}

	public long getMemberid() {
		return memberid;
	}

	public void setMemberid(long memberid) {
		this.memberid = memberid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public int getCheckmobile() {
		return checkmobile;
	}

	public void setCheckmobile(int checkmobile) {
		this.checkmobile = checkmobile;
	}

	public int getCheckemail() {
		return checkemail;
	}

	public void setCheckemail(int checkemail) {
		this.checkemail = checkemail;
	}

	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public long getLasttalkgroupid() {
		return lasttalkgroupid;
	}

	public void setLasttalkgroupid(long lasttalkgroupid) {
		this.lasttalkgroupid = lasttalkgroupid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOnline() {
		return online;
	}

	/**
	 * Stores the value as given; the JSON factory only ever puts 0 or 1 here, while the map
	 * factory stores whatever integer the map yields.
	 */
	public void setOnline(int online) {
		this.online = online;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getNotify() {
		return notify;
	}

	public void setNotify(int notify) {
		this.notify = notify;
	}

	public long getLastloginip() {
		return lastloginip;
	}

	/**
	 * The IP is held as a single long number, which is how both factories read it, not as dotted
	 * text.
	 */
	public void setLastloginip(long lastloginip) {
		this.lastloginip = lastloginip;
	}

	public long getLastlogintime() {
		return lastlogintime;
	}

	public void setLastlogintime(long lastlogintime) {
		this.lastlogintime = lastlogintime;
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

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getCallstatus() {
		return callstatus;
	}

	public void setCallstatus(int callstatus) {
		this.callstatus = callstatus;
	}

	/**
	 * 初始化
	 */
	public static SXBaseModel initWithDataDic(JsonObject dittmMember) {
		// Starts as null so that a null input returns null rather than an empty model.
		MemberModel member = null;
		if (dittmMember == null) {
			return member;
		}
		// Created before parsing, so if a later conversion throws, a partly filled model is
		// returned rather than null.
		member = new MemberModel();
		// Each field uses the same test. Gson's get returns null for an absent key and a JsonNull
		// for an explicit null, and both fall back to a default; otherwise the element is
		// converted to the field's type. For example, {"memberid":"42"} gives memberid 42 because
		// getAsLong parses the string, and a missing username gives an empty string.
		try {
			member.memberid = dittmMember.get("memberid") == null
					|| dittmMember.get("memberid").isJsonNull() ? 0
					: dittmMember.get("memberid").getAsLong();
			member.username = dittmMember.get("username") == null
					|| dittmMember.get("username").isJsonNull() ? "" : dittmMember
					.get("username").getAsString();
			member.mobile = dittmMember.get("mobile") == null
					|| dittmMember.get("mobile").isJsonNull() ? "" : dittmMember
					.get("mobile").getAsString();
			member.email = dittmMember.get("email") == null
					|| dittmMember.get("email").isJsonNull() ? "" : dittmMember
					.get("email").getAsString();
			member.nickname = dittmMember.get("nickname") == null
					|| dittmMember.get("nickname").isJsonNull() ? ""
					: dittmMember.get("nickname").getAsString();
			member.avatar = dittmMember.get("avatar") == null
					|| dittmMember.get("avatar").isJsonNull() ? "" : dittmMember
					.get("avatar").getAsString();

			member.checkmobile = dittmMember.get("checkmobile") == null
					|| dittmMember.get("checkmobile").isJsonNull() ? 0
					: dittmMember.get("checkmobile").getAsInt();
			member.checkemail = dittmMember.get("checkemail") == null
					|| dittmMember.get("checkemail").isJsonNull() ? 0
					: dittmMember.get("checkemail").getAsInt();

			member.integral = dittmMember.get("integral") == null
					|| dittmMember.get("integral").isJsonNull() ? 0
					: dittmMember.get("integral").getAsInt();
			member.sex = dittmMember.get("sex") == null
					|| dittmMember.get("sex").isJsonNull() ? 0 : dittmMember
					.get("sex").getAsInt();
			member.birthday = dittmMember.get("birthday") == null
					|| dittmMember.get("birthday").isJsonNull() ? 0
					: dittmMember.get("birthday").getAsLong();

			member.location = dittmMember.get("location") == null
					|| dittmMember.get("location").isJsonNull() ? ""
					: dittmMember.get("location").getAsString();
			member.industry = dittmMember.get("industry") == null
					|| dittmMember.get("industry").isJsonNull() ? ""
					: dittmMember.get("industry").getAsString();
			member.desc = dittmMember.get("desc") == null
					|| dittmMember.get("desc").isJsonNull() ? ""
					: dittmMember.get("desc").getAsString();

			member.lasttalkgroupid = dittmMember.get("lasttalkgroupid") == null
					|| dittmMember.get("lasttalkgroupid").isJsonNull() ? 0
					: dittmMember.get("lasttalkgroupid").getAsLong();
			member.status = dittmMember.get("status") == null
					|| dittmMember.get("status").isJsonNull() ? 0 : dittmMember
					.get("status").getAsInt();
			// Unlike the other int fields, online is read as a boolean: true becomes 1 and false
			// becomes 0.
			member.online = dittmMember.get("online") == null
					|| dittmMember.get("online").isJsonNull() ? 0
					: (dittmMember.get("online").getAsBoolean() ? 1 : 0);
			member.latitude = dittmMember.get("latitude") == null
					|| dittmMember.get("latitude").isJsonNull() ? 0.0
					: dittmMember.get("latitude").getAsDouble();
			member.longitude = dittmMember.get("longitude") == null
					|| dittmMember.get("longitude").isJsonNull() ? 0.0
					: dittmMember.get("longitude").getAsDouble();
			// A missing or null notify falls back to 1, matching the field initializer, not 0 like
			// the other ints.
			member.notify = dittmMember.get("notify") == null
					|| dittmMember.get("notify").isJsonNull() ? 1 : dittmMember
					.get("notify").getAsInt();

			member.lastloginip = dittmMember.get("lastloginip") == null
					|| dittmMember.get("lastloginip").isJsonNull() ? 0
					: dittmMember.get("lastloginip").getAsLong();
			member.lastlogintime = dittmMember.get("lastlogintime") == null
					|| dittmMember.get("lastlogintime").isJsonNull() ? 0
					: dittmMember.get("lastlogintime").getAsLong();
			member.createip = dittmMember.get("createip") == null
					|| dittmMember.get("createip").isJsonNull() ? 0
					: dittmMember.get("createip").getAsLong();
			member.createtime = dittmMember.get("createtime") == null
					|| dittmMember.get("createtime").isJsonNull() ? 0
					: dittmMember.get("createtime").getAsLong();

			member.callstatus = dittmMember.get("callstatus") == null
					|| dittmMember.get("callstatus").isJsonNull() ? 0
					: dittmMember.get("callstatus").getAsInt();
		} catch (Exception e) {
			// Any conversion failure, such as getAsInt on a non-numeric string, stops parsing at
			// that field. The fields after it keep their constructor defaults, and the exception
			// is only printed, not rethrown.
			e.printStackTrace();
		}
		return member;
	}

	/**
	 * Builds a model from a map of column names to string values and returns null for a null map.
	 * Numeric fields go through the SXStringUtils converters. String fields are copied straight
	 * from the map, so a missing key leaves them null instead of the empty string the JSON factory
	 * uses.
	 */
	public static SXBaseModel initWithResultSet(Map<String, String> map) {
		if (null == map)
			return null;
		MemberModel model = new MemberModel();
		model.memberid = SXStringUtils.toLong(map.get("memberid"));
		model.username = map.get("username");
		model.mobile = map.get("mobile");
		model.email = map.get("email");
		model.nickname = map.get("nickname");
		model.avatar = map.get("avatar");
		model.checkmobile = SXStringUtils.toInt(map.get("checkmobile"));
		model.checkemail = SXStringUtils.toInt(map.get("checkemail"));
		model.integral = SXStringUtils.toInt(map.get("integral"));
		model.sex = SXStringUtils.toInt(map.get("sex"));
		model.birthday = SXStringUtils.toLong(map.get("birthday"));
		model.location = map.get("location");
		model.industry = map.get("industry");
		model.desc = map.get("desc");
		model.lasttalkgroupid = SXStringUtils.toLong(map.get("lasttalkgroupid"));
		model.status = SXStringUtils.toInt(map.get("status"));
		// Here online goes through toInt, whereas the JSON factory reads it as a boolean, so the
		// two sources encode this flag differently.
		model.online = SXStringUtils.toInt(map.get("online"));
		model.latitude = SXStringUtils.toDouble(map.get("latitude"));
		model.longitude = SXStringUtils.toDouble(map.get("longitude"));
		// notify is always overwritten from the map, so the field default of 1 only survives on
		// this path if toInt yields 1.
		model.notify = SXStringUtils.toInt(map.get("notify"));
		model.lastloginip = SXStringUtils.toLong(map.get("lastloginip"));
		model.lastlogintime = SXStringUtils.toLong(map.get("lastlogintime"));
		model.createip = SXStringUtils.toLong(map.get("createip"));
		model.createtime = SXStringUtils.toLong(map.get("createtime"));
		// callstatus is converted like the other ints; selected has no key in the map and stays
		// false.
		model.callstatus = SXStringUtils.toInt(map.get("callstatus"));
		return model;
	}
}
