// Stand-in for ShareSDK's YixinHandlerActivity (cn.sharesdk.yixin.utils), a sharing service no
// registry serves: a plain activity that closes at once, as nothing comes from the Yixin app here.
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

public class YixinHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	public void onReceiveMessageFromYX(YXMessage message) {
	}
}
