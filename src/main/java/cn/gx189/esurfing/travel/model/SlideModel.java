package cn.gx189.esurfing.travel.model;

import cn.com.altalix.android.dao.SXBaseModel;

import com.google.gson.JsonObject;

/**
 * One slide of the channel home's slide show: a cover image with a title, and the link a tap
 * opens.
 */
public class SlideModel extends SXBaseModel {

	private long slideid;
	private String title;
	private String cover;
	private String link;

	public long getSlideid() {
		return slideid;
	}

	public String getTitle() {
		return title;
	}

	public String getCover() {
		return cover;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Returns null only for a null object. Missing or JSON null keys give 0 or "".
	 */
	public static SXBaseModel initWithDataDic(JsonObject dic) {
		if (dic == null) {
			return null;
		}
		SlideModel model = new SlideModel();
		try {
			model.slideid = dic.get("slideid") == null || dic.get("slideid").isJsonNull() ? 0 : dic.get("slideid").getAsLong();
			model.title = dic.get("title") == null || dic.get("title").isJsonNull() ? "" : dic.get("title").getAsString();
			model.cover = dic.get("cover") == null || dic.get("cover").isJsonNull() ? "" : dic.get("cover").getAsString();
			model.link = dic.get("link") == null || dic.get("link").isJsonNull() ? "" : dic.get("link").getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
}
