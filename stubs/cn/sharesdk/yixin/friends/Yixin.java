// Stand-in for ShareSDK's Yixin platform (cn.sharesdk.yixin.friends), a sharing service no registry serves.
package cn.sharesdk.yixin.friends;

import cn.sharesdk.framework.Platform;

public class Yixin extends Platform {

	public static final String NAME = "Yixin";

	public static class ShareParams extends Platform.ShareParams {
	}

	public Yixin() {
		super(NAME);
	}
}
