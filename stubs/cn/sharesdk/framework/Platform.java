// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), a sharing service no registry serves:
// a share is recorded (see ShareSDK.getLastShare) and reported complete on the main thread.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;

public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;

	/** The parameters of a share; each platform's ShareParams extends this. */
	public static class ShareParams {

		private String platform;
		private String title;
		private String titleUrl;
		private String text;
		private String url;
		private String imageUrl;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		/** The name of the platform it was shared to. */
		public String getPlatform() {
			return platform;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

	}

	private final String name;
	private PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		params.platform = name;
		ShareSDK.recordShare(params);
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}
}
