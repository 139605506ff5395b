package cn.gx189.esurfing.travel.model;

import java.util.List;

/**
 * Body of a picture topic (type 1), read with Gson from the JSON string that
 * ChannelReleaseTopicActivity posts: {"images":[{"url","cover","width","height"}],"text"}.
 * "text" is left out when the poster wrote none, so getText() is then null.
 */
public class TopicImagesBeans {

	public List<ImageBean> images;
	private String text;

	public String getText() {
		return text;
	}

	/**
	 * One picture: url is the original upload, cover the cropped one shown in lists. Width and
	 * height are sent as strings.
	 */
	public static class ImageBean {
		private String url;
		private String cover;
		private String width;
		private String height;

		public String getUrl() {
			return url;
		}

		public String getCover() {
			return cover;
		}
	}
}
