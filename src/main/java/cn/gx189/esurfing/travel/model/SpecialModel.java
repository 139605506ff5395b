/*
 * Holds one topic entry with an id, title, summary, cover, type and two type-dependent strings,
 * built from a Gson JsonObject or from a map of strings. The type field holds one of the three
 * constants declared at the top: 0 for a normal entry, 1 when link carries a URL, and 2 when data
 * carries special content. Both factories fill link and data whatever the type is, and both return
 * the base type SXBaseModel.
 */
package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * 专题实体类。
 * 
 */
public class SpecialModel extends SXBaseModel {

	/**
	 * Declared as byte while type is an int; Java widens byte to int, so type == SPECIAL_TYPE_URL
	 * holds when type is 1.
	 */
	public final static byte SPECIAL_TYPE_NORMAL = 0;// 普通消息
	public final static byte SPECIAL_TYPE_URL = 1;// URL独立链接
	public final static byte SPECIAL_TYPE_DATA = 2;// 专题数据显示

	// 专题标识
	private long specialid;
	// 标题
	private String title;
	// 摘要
	private String summary;
	// 专题封面
	private String cover;
	// 专题类型
	private int type;
	// 类型link,type=1为url链接
	private String link;
	// 类型data,type=2特殊数据
	private String data;

	public long getSpecialid() {
		return specialid;
	}

	public void setSpecialid(long specialid) {
		this.specialid = specialid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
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

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * 初始化
	 */
	public static SXBaseModel initWithDataDic(JsonObject jsonSpecial) {
		SpecialModel special = null;
		if (jsonSpecial == null) {
			return special;
		}
		special = new SpecialModel();
		// Absent keys and JSON nulls fall back to 0 or an empty string. A value that cannot be
		// converted, such as a type of "abc", stops parsing, and the fields after it keep their
		// null or 0.
		try {
			special.specialid = jsonSpecial.get("specialid") == null
					|| jsonSpecial.get("specialid").isJsonNull() ? 0
					: jsonSpecial.get("specialid").getAsLong();
			special.title = jsonSpecial.get("title") == null
					|| jsonSpecial.get("title").isJsonNull() ? "" : jsonSpecial
					.get("title").getAsString();
			special.summary = jsonSpecial.get("summary") == null
					|| jsonSpecial.get("summary").isJsonNull() ? ""
					: jsonSpecial.get("summary").getAsString();
			special.cover = jsonSpecial.get("cover") == null
					|| jsonSpecial.get("cover").isJsonNull() ? "" : jsonSpecial
					.get("cover").getAsString();
			special.type = jsonSpecial.get("type") == null
					|| jsonSpecial.get("type").isJsonNull() ? 0 : jsonSpecial
					.get("type").getAsInt();
			special.link = jsonSpecial.get("link") == null
					|| jsonSpecial.get("link").isJsonNull() ? "" : jsonSpecial
					.get("link").getAsString();
			special.data = jsonSpecial.get("data") == null
					|| jsonSpecial.get("data").isJsonNull() ? "" : jsonSpecial
					.get("data").getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return special;
	}

	/**
	 * Unlike the JSON path, string fields come straight from the map, so missing keys leave them
	 * null; only specialid and type are converted.
	 */
	public static SXBaseModel initWithResultSet(Map<String, String> map) {
		if (null == map)
			return null;
		SpecialModel model = new SpecialModel();
		model.specialid = SXStringUtils.toLong(map.get("specialid"));
		model.title = map.get("title");
		model.summary = map.get("summary");
		model.cover = map.get("cover");
		model.type =SXStringUtils.toInt(map.get("type"));
		model.link = map.get("link");
		model.data = map.get("data");
		return model;
	}
}
