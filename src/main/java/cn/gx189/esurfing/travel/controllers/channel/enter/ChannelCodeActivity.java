/*
 * Shows a newly created channel's name, a fixed invitation text and a QR code built on the device
 * from Constants.QR_CHANNLE_URL plus the channelid extra. It also fetches the channel's details
 * with GetChannelInformationRequest. The ChannelModel from that response feeds four ShareSDK share
 * buttons, for Sina Weibo, WeChat, WeChat Moments and Yixin. Results come back on
 * platformActionListener: errors are forwarded to mHandler as SHARE_FAIL and shown as a toast,
 * completions post a toast, and cancels are ignored.
 */
package cn.gx189.esurfing.travel.controllers.channel.enter;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.channel.GetChannelInformationRequest;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import java.util.HashMap;
import java.util.Map;

public class ChannelCodeActivity extends SXBaseActivity implements View.OnClickListener {
	private TextView tv_name, tv_introduce, tv_share_rcode;
	private ImageView image_code;
	private ImageButton bt_weibo, bt_weixin, bt_friends, bt_yixin;
	private ChannelModel channelModel;
	/**
	 * The what value that handlerHandleMessage turns into the wechat_client_inavailable toast,
	 * used for an error from any of the four platforms.
	 */
	private static final int SHARE_FAIL = 17;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_main_create_channel_confirm);
		super.initApplicationView();
        pushActivityToStack(this);
        tv_name = (TextView) findViewById(R.id.tv_name);
		image_code = (ImageView) findViewById(R.id.image_code);
		tv_introduce = (TextView) findViewById(R.id.tv_introduce);
		tv_share_rcode = (TextView) findViewById(R.id.tv_share_rcode);
		bt_weibo = (ImageButton) findViewById(R.id.bt_weibo);
		bt_weixin = (ImageButton) findViewById(R.id.bt_weixin);
		bt_friends = (ImageButton) findViewById(R.id.bt_friends);
		bt_yixin = (ImageButton) findViewById(R.id.bt_yixin);
		// ShareSDK is initialised here, before any share button can be tapped.
		ShareSDK.initSDK(mContext);

	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		setTitle(getIntent().getStringExtra("name"));
		tv_share_rcode.setText("分享二维码邀请朋友一起玩");
		tv_name.setText(getIntent().getStringExtra("name"));
		tv_introduce.setText("您已成功创建" + getIntent().getStringExtra("name") + "频道，邀请几个兴趣相投的好朋友让你的频道更热闹吧");
		try {
			// The channelid extra goes through SXStringUtils.toInt before it is appended to the
			// URL; any exception from that or from encoding is caught and printed, and image_code
			// is then left without a generated bitmap.
			String str = Constants.QR_CHANNLE_URL + SXStringUtils.toInt(getIntent().getStringExtra("channelid"));
			image_code.setImageBitmap(create2DCode(str));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The share buttons read channelModel, which is set only when this request succeeds; until
		// then they do nothing.
		Map<String, String> params = new HashMap<String, String>();
		params.put("channelid", getIntent().getStringExtra("channelid"));
		GetChannelInformationRequest inforrequest = new GetChannelInformationRequest();
		inforrequest.setupWithListener(this, params).execute();
	}

	@Override
	protected void initApplicationListenner() {
		bt_weibo.setOnClickListener(this);
		bt_weixin.setOnClickListener(this);
		bt_friends.setOnClickListener(this);
		bt_yixin.setOnClickListener(this);

	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		// Does not call super; only SHARE_FAIL is acted on.
		switch (msg.what) {
		case SHARE_FAIL:
			NameToast.show(mContext, R.string.wechat_client_inavailable);
			break;
		default:
			break;
		}

	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// On failure channelModel stays null, so the share buttons keep doing nothing.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			// 获取频道信息
			if (request instanceof GetChannelInformationRequest) {
				// This is the only place channelModel is set, and onClick reads it for every
				// share.
				channelModel = (ChannelModel) requestResult.responseData;
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (channelModel == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.bt_weibo:
			// 微博分享的操作
			final SinaWeibo.ShareParams weibosp = new SinaWeibo.ShareParams();
			weibosp.setTitle(channelModel.getName());
			weibosp.setText(channelModel.getIntroduce() + Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			weibosp.setTitleUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			weibosp.setUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			weibosp.setImageUrl(channelModel.getCover());
			weibosp.setShareType(Platform.SHARE_WEBPAGE);
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			// 执行分享
			weibo.share(weibosp);
			break;
		case R.id.bt_weixin:
			// 微信分享的操作
			final Wechat.ShareParams wechatSp = new Wechat.ShareParams();
			wechatSp.setTitle(channelModel.getName());
			wechatSp.setText(channelModel.getIntroduce());
			wechatSp.setText(channelModel.getIntroduce());
			wechatSp.setTitleUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			wechatSp.setImageUrl(channelModel.getCover());
			wechatSp.setUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			wechatSp.setShareType(Platform.SHARE_WEBPAGE);
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			wechat.share(wechatSp);
			break;
		case R.id.bt_friends:
			// 朋友圈分享的操作
			final WechatMoments.ShareParams wmSp = new WechatMoments.ShareParams();
			wmSp.setTitle(channelModel.getName());
			wmSp.setText(channelModel.getIntroduce());
			wmSp.setImageUrl(channelModel.getCover());
			wmSp.setTitleUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			wmSp.setUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			wmSp.setShareType(Platform.SHARE_WEBPAGE);
			Platform wemomentchat = ShareSDK.getPlatform(WechatMoments.NAME);
			wemomentchat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			wemomentchat.share(wmSp);
			break;
		case R.id.bt_yixin:
			// 易信分享的操作
			final Yixin.ShareParams yxSp = new Yixin.ShareParams();
			yxSp.setTitle(channelModel.getName());
			yxSp.setText(channelModel.getIntroduce());
			yxSp.setImageUrl(channelModel.getCover());
			yxSp.setTitleUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			yxSp.setUrl(Constants.QR_CHANNLE_URL + channelModel.getChannelid());
			yxSp.setShareType(Platform.SHARE_WEBPAGE);
			Platform yxchat = ShareSDK.getPlatform(Yixin.NAME);
			yxchat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			yxchat.share(yxSp);
			break;
		}
	}

	// 将字符串转成二维码
	public Bitmap create2DCode(String str) throws WriterException {
		// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,
				Px2Dip.dip2px(mContext, 150), Px2Dip.dip2px(mContext, 150));
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set modules become opaque black (0xff000000); unset ones stay 0, which in
				// ARGB_8888 is fully transparent, so the view's background shows through.
				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// setPixels reads rows of width ints starting at offset 0, so pixel (x, y) sits at index y
		// * width + x; for example x 5, y 2 in a 300-wide matrix is index 605.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	// 回调监听,分享成功和失败的处理
	private PlatformActionListener platformActionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			// 失败处理
			throwable.printStackTrace();
			// Only sends SHARE_FAIL to mHandler, and handlerHandleMessage shows the toast, so the
			// same text appears whichever platform failed.
			Message msg = mHandler.obtainMessage();
			msg.what = SHARE_FAIL;
			mHandler.sendMessage(msg);
		}

		
		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> result) {
			// The library may call back on its own thread, so the toast is shown through mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					NameToast.show(mContext, "请进行分享");
				}
			});
		}

		@Override
		public void onCancel(Platform platform, int action) {
			// 取消处理
		}
	};
}
