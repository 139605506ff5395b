/*
 * Splash screen that shows the app version, waits for a cached display time, then opens either the
 * help tip screen or the main screen and closes itself. The wait runs as a delayed handler
 * message, and hasEnter lets only the first such message navigate.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.content.Intent;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;

/**
 * 启动封面页
 */

public class BootCoverActivity extends SXBaseActivity {

	/**
	 * Handler message code for leaving the splash screen.
	 */
	private final byte TAG_ENTET_APP = 0;

	private boolean hasEnter = false;
	private ImageView im_launch_cover;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_bootcover);
		im_launch_cover = (ImageView) findViewById(R.id.im_launch_cover);
		TextView versionTV = (TextView)findViewById(R.id.tv_view_version);
		// The version name gets a "V" prefix, e.g. "1.2" shows as "V1.2".
		versionTV.setText("V"+SXUtil.getAppVersionName());
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		int displayTime = SXStringUtils
				.toInt(BaseDataCacheManager.getSharedInstance().getCachedString(
						"KEY_LAUNCH_COVER_DISPLAY_TIME"));
		// A cached time of zero or less falls back to 1000 ms; e.g. a cached 2500 waits 2500 ms
		// and a cached 0 waits 1000 ms.
		displayTime = displayTime <= 0 ? 1000 : displayTime;
		BaseDataCacheManager.getSharedInstance()
				.getCachedString("KEY_LAUNCH_COVER");
		mHandler.sendEmptyMessageDelayed(TAG_ENTET_APP, displayTime);
	}

	@Override
	protected void initApplicationListenner() {
		BaseDataCacheManager.getSharedInstance()
				.getCachedString("KEY_LAUNCH_COVER_LINK");

	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		switch (msg.what) {
		case TAG_ENTET_APP:
			if (!hasEnter) {
				// Set before navigating, so a repeated message cannot start a second activity.
				hasEnter = true;
				int help_showed = SXStringUtils
						.toInt(BaseDataCacheManager.getSharedInstance()
								.getCachedString("KEY_USE_HELP_TIP"));
				// A help flag of zero or less sends the user to the help tip screen with "from"
				// set to 0 instead of the main screen.
				if (help_showed <= 0) {
					Intent intent = new Intent(mContext,
							UseHelpTipActivity.class);
					intent.putExtra("from", 0);
					startActivity(intent);
					finish();
				} else {
					Intent mainIntent = new Intent(mContext,
							MainFragmentActivity.class);
					startActivity(mainIntent);
					finish();
					// Only the path to the main screen uses the slide animation.
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}
			}
			break;
		}
	}
}
