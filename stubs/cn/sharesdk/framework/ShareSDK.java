// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework), a sharing service no registry serves:
// hands out the platforms and keeps the last share made on each.
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

public class ShareSDK {

	/** The last share made on each platform, one entry per platform, oldest first. */
	public static final List<Platform.ShareParams> LAST_SHARES = new ArrayList<Platform.ShareParams>();

	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			if (SinaWeibo.NAME.equals(name)) {
				platform = new SinaWeibo();
			} else if (Wechat.NAME.equals(name)) {
				platform = new Wechat();
			} else if (WechatMoments.NAME.equals(name)) {
				platform = new WechatMoments();
			} else if (Yixin.NAME.equals(name)) {
				platform = new Yixin();
			} else {
				return null;
			}
			platforms.put(name, platform);
		}
		return platform;
	}

	/** The last share made on the platform of that name, or null. */
	public static synchronized Platform.ShareParams getLastShare(String name) {
		for (Platform.ShareParams params : LAST_SHARES) {
			if (params.getPlatform().equals(name)) {
				return params;
			}
		}
		return null;
	}

	static synchronized void recordShare(Platform.ShareParams params) {
		LAST_SHARES.remove(getLastShare(params.getPlatform()));
		LAST_SHARES.add(params);
	}
}
