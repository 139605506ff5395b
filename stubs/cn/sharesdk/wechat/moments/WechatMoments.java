// Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments), a sharing service no registry serves.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
	}

	public WechatMoments() {
		super(NAME);
	}
}
