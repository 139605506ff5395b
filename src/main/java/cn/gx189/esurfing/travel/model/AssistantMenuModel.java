/*
 * Holds one assistant menu entry (title, numeric type, link, color) and builds it from either a
 * parsed Gson JsonObject or a string-keyed row map. The JSON path puts "" or 0 in place of absent
 * or JSON-null keys. The map path copies strings unchanged, so absent keys there stay null.
 */
package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;
import cn.com.altalix.android.utils.SXStringUtils;

import com.google.gson.JsonObject;

import java.util.Map;

public class AssistantMenuModel extends SXBaseModel {
	/**
	 * The type field is compared against these values, and a JSON entry with no type parses to 0,
	 * which equals ASSISTANT_TYPE_WEB_VIEW.
	 */
	public static final byte ASSISTANT_TYPE_WEB_VIEW = 0;
	public static final byte ASSISTANT_TYPE_BUG_COMMIT = 2;
	private String title;
	private int type;
	private String link;
	private String color;
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public static SXBaseModel initWithDataDic(JsonObject dic) {
		AssistantMenuModel model = null;
		if (dic == null) {
			return null;
		} else {
			model = new AssistantMenuModel();
			// Fields are read in the order title, type, link, color. If one read throws, for
			// example a non-numeric string for type, the catch prints it and the half-filled model
			// is still returned, with link and color left null.
			try {
				model.title = (dic.get("title") == null || dic.get("title")
						.isJsonNull()) ? "" : dic.get("title").getAsString();
				model.type = (dic.get("type") == null || dic.get("type")
						.isJsonNull()) ? 0 : dic.get("type").getAsInt();
				model.link = (dic.get("link") == null || dic.get("link")
						.isJsonNull()) ? "" : dic.get("link").getAsString();
				model.color = (dic.get("color") == null || dic.get("color")
						.isJsonNull()) ? "" : dic.get("color").getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	/**
	 * Returns null only for a null map; type goes through SXStringUtils.toInt while the three
	 * strings are copied directly.
	 */
	public static SXBaseModel initWithResultSet(Map<String, String> result) {
		AssistantMenuModel model = null;
		if (result == null) {
			return null;
		} else {
			model = new AssistantMenuModel();
			model.title = result.get("title");
			model.type = SXStringUtils.toInt(result.get("type"));
			model.link = result.get("link");
			model.color = result.get("color");
		}
		return model;
	}
}
