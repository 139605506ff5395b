/*
 * Shows one picture full screen with pinch-and-drag zoom. The picture is loaded from the "url"
 * extra. The screen offers two actions: saving the picture, and setting it as the cover of the
 * channel named by the "channelid" extra. At startup a channel-information request is sent, and
 * its reply decides whether the cover button is shown; the cover request's reply closes the
 * screen. Saving runs on a worker thread, while the success toast comes from a
 * "NOTIFICATION_DOWN_LOAD" broadcast routed through the handler.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.BitmapUtils;
import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.channel.GetChannelInformationRequest;
import cn.gx189.esurfing.travel.requests.channel.ToSetChannelCoverRequest;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.polites.android.GestureImageView;

import java.util.HashMap;
import java.util.Map;

public class ImageScaleActivity extends SXBaseActivity {

	private GestureImageView mGI;
	private String mUrl;
	private Button bt_setting, bt_save;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private String localImagePath;
	private Bitmap bitMap;
	/**
	 * Message code that the download broadcast posts to the handler; only this value produces the
	 * saved toast.
	 */
	private final int MSG_WHAT_DOWN_LOAD = 17;

	@Override
	protected void initApplicationView() {
		this.setContentView(R.layout.activity_image_scale);
		super.initApplicationView();
		mGI = (GestureImageView) findViewById(R.id.image);
		bt_setting = (Button) this.findViewById(R.id.bt_setting);
		bt_save = (Button) this.findViewById(R.id.bt_save);
		mUrl = this.getIntent().getStringExtra("url");
		if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
			mUrl = "file://" + mUrl;
		}
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(15)).build();

	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		this.setTitle("大图详情");
		// The reply arrives in requestDidFinished, which compares the channel owner with the
		// logged-in member to decide whether bt_setting appears.
		GetChannelInformationRequest request = new GetChannelInformationRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("channelid",
				this.getIntent().getStringExtra("channelid"));
		request.setupWithListener(this, params).execute();
	}

	/**
	 * 下载接收器
	 */
	private BroadcastReceiver downLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is turned into a handler message, so the toast is shown from
			// handlerHandleMessage.
			mHandler.sendEmptyMessage(MSG_WHAT_DOWN_LOAD);
		}
	};

	@Override
	protected void initApplicationListenner() {
		bt_setting.setOnClickListener(this);
		bt_save.setOnClickListener(this);
		// The decoded bitmap and its URI are kept in bitMap and localImagePath, and the bitmap
		// goes into the gesture view only when loading completes. Failure and cancel leave the
		// view empty.
		imageLoader.loadImage(mUrl, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {

			}

			@Override
			public void onLoadingFailed(String arg0, View arg1,
					FailReason arg2) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View arg1,
					Bitmap loadedImage) {
				Log.i("ExternalStorage", "Scanned " + imageUri + ":");
				localImagePath = imageUri;
				bitMap = loadedImage;
				mGI.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		mContext.registerReceiver(downLoadReceiver, new IntentFilter(
				"NOTIFICATION_DOWN_LOAD"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This removes the receiver registered in initApplicationListenner.
		mContext.unregisterReceiver(downLoadReceiver);
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		case MSG_WHAT_DOWN_LOAD: {
			NameToast.show(mContext, "保存成功");
		}
		default:
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// A failed reply from either request only shows the server error; a successful reply is
		// then told apart by its request class.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else if (request instanceof ToSetChannelCoverRequest) {
			NameToast.show(mContext, "设置成功");
			this.finish();
		} else if (request instanceof GetChannelInformationRequest) {
			ChannelModel model = (ChannelModel) requestResult.responseData;
			MemberModel loginMember = BaseDataCacheManager.getSharedInstance()
					.getCachedObject("KEY_LOGIN_USER",
							MemberModel.class);
			Application application = (Application) Application
					.getSharedInstance();
			// The button becomes visible only when a member is logged in with a positive id and
			// the cached login member's id equals the channel owner's id. Otherwise it keeps the
			// visibility the layout gives it.
			if (application.loginMember != null
					&& application.loginMember.memberid > 0) {
				if (model.getMemberid() == loginMember.getMemberid()) {
					bt_setting.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_setting: {
			this.toSetCover();
		}
			break;
		case R.id.bt_save: {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The download runs off the main thread. The message posted 3000 ms later has
					// what 0, which handlerHandleMessage passes to default, so the saved toast
					// depends on the broadcast.
					BitmapUtils.getBitmap(ImageScaleActivity.this.getIntent().getStringExtra("url"),mContext);
					mHandler.sendEmptyMessageDelayed(0, 3000);
				}
			}).start();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置为封面
	 */
	public void toSetCover() {
		ToSetChannelCoverRequest request = new ToSetChannelCoverRequest();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("channelid",getIntent().getStringExtra("channelid"));
		parmas.put("cover",getIntent().getStringExtra("url"));
		request.setupWithListener(this, parmas).execute();
	}
}
