package cn.gx189.esurfing.travel.model;

import java.util.List;

/**
 * Body of a video topic (type 2), read with Gson from the JSON string that
 * ChannelReleaseTopicActivity posts: {"text","videos":[{"url","img_url","duration","width","height"}]}.
 */
public class TopicVideosBeans {

	public List<VideoBean> videos;
	private String text;

	public String getText() {
		return text;
	}

	/**
	 * One video: url is the uploaded video, img_url its uploaded thumbnail. Duration, width and
	 * height are sent as strings.
	 */
	public static class VideoBean {
		private String url;
		private String img_url;
		private String duration;
		private String width;
		private String height;

		public String getUrl() {
			return url;
		}

		public String getImg_url() {
			return img_url;
		}
	}
}
