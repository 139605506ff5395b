/*
 * Shows a QR code that encodes the app's download address and offers four share buttons.
 * create2DCode turns the address into a black-on-transparent bitmap through ZXing. Each button
 * builds share parameters with the same title and link and hands them to the matching ShareSDK
 * platform. Every platform gets the same listener; its error and completion callbacks go through
 * mHandler, and SHARE_FAIL messages end up as a toast in handlerHandleMessage. ShareSDK.initSDK
 * must have run in initApplicationView before a button calls getPlatform.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.Px2Dip;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import cn.gx189.esurfing.travel.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import java.util.HashMap;

public class MemberTravelCodeActivity extends SXBaseActivity implements View.OnClickListener{
	private ImageView image_code;
	private TextView tv_name,tv_share_rcode,tv;
	private ImageButton bt_weibo,bt_weixin,bt_friends,bt_yixin;
	
	/**
	 * Message code used only between onError and handlerHandleMessage; any other what value
	 * reaching the handler is ignored there.
	 */
	private static final int SHARE_FAIL = 17;
	
	private PlatformActionListener platformActionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action,Throwable throwable) {
			throwable.printStackTrace();
			// The error is passed to mHandler so that handlerHandleMessage shows the toast.
			// onComplete posts its toast through mHandler too.
			Message msg = mHandler.obtainMessage();
    		msg.what = SHARE_FAIL;
    		mHandler.sendMessage(msg);
		}
		@Override
		public void onComplete(Platform platform, int action,HashMap<String, Object> res) {
			// The library may call back on its own thread, so the toast is shown through mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					NameToast.show(mContext,"请进行分享");
				}
			});
		}
		// A cancelled share gives the user no feedback.
		@Override
		public void onCancel(Platform platform, int action) {
		}
	};
	
    @Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_session_getgroup_code);
		super.initApplicationView();
		pushActivityToStack(this);
		image_code=(ImageView)findViewById(R.id.image_code);
		tv_name=(TextView)findViewById(R.id.tv_name);
		tv_share_rcode=(TextView)findViewById(R.id.tv_share_rcode);
		tv=(TextView)findViewById(R.id.tv);
		bt_weibo=(ImageButton)findViewById(R.id.bt_weibo);
		bt_weixin=(ImageButton)findViewById(R.id.bt_weixin);
		bt_friends=(ImageButton)findViewById(R.id.bt_friends);
		bt_yixin=(ImageButton)findViewById(R.id.bt_yixin);
		
		ShareSDK.initSDK(mContext);
	}

	@Override
	protected void setupApplicationSkin() {
		// The name label is removed from the layout, while tv only becomes invisible and so still
		// takes up its space.
		tv_name.setVisibility(View.GONE);
		tv.setVisibility(View.INVISIBLE);
	}
	
    @Override
    protected void initApplicationData() {
        setTitle("二维码");
        tv_share_rcode.setText("扫一扫二维码下载该应用");
        // An encoding failure is only printed, and the image view keeps whatever image it already
        // had.
        try {
            String url = "http://trap.travel.example/";
            image_code.setImageBitmap(create2DCode(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override
	protected void initApplicationListenner() {
		bt_weibo.setOnClickListener(this);
		bt_weixin.setOnClickListener(this);
		bt_friends.setOnClickListener(this);
		bt_yixin.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// The title, link and text are rebuilt on every click, and each case below copies them
		// into its platform's own ShareParams type.
		String title = "旅行对讲机";
		String url = "http://trap.travel.example/";
		String shareText= "我正在使用“带上天翼去旅行”客户端, 大家快去下载吧！"
		+"下载地址 ：http://trap.travel.example/";
		
		switch (v.getId()) {
		case R.id.bt_weibo:
			SinaWeibo.ShareParams weibosp = new SinaWeibo.ShareParams();
			weibosp.setShareType(4);
			weibosp.setTitle(title);
			weibosp.setTitleUrl(url); // 标题的超链接
			weibosp.setUrl(url);
			weibosp.setText(shareText);
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			// 执行图文分享
			weibo.share(weibosp);
	
			break;
		case R.id.bt_weixin:
			Wechat.ShareParams wechatSp = new Wechat.ShareParams();
			wechatSp.setShareType(4);
			wechatSp.setTitle(title);
			wechatSp.setTitleUrl(url); // 标题的超链接
			wechatSp.setUrl(url);
			wechatSp.setText(shareText);
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			// 执行图文分享
			wechat.share(wechatSp);
			break;
		case R.id.bt_friends:
			WechatMoments.ShareParams wmSp = new WechatMoments.ShareParams();
			wmSp.setShareType(4);
			wmSp.setTitle(title);
			wmSp.setTitleUrl(url); // 标题的超链接
			wmSp.setUrl(url);
			wmSp.setTitle(title);
			wmSp.setText(shareText);
			Platform wemomentchat = ShareSDK.getPlatform(WechatMoments.NAME);
			wemomentchat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			// 执行图文分享
			wemomentchat.share(wmSp);
			break;
		// Yixin gets a shorter text without the download address; the address still goes in the
		// title link and the url.
		case R.id.bt_yixin:
			Yixin.ShareParams yxSp = new Yixin.ShareParams();
			yxSp.setTitle(title);
			yxSp.setShareType(4);
			yxSp.setTitleUrl(url); // 标题的超链接
			yxSp.setUrl(url);
			yxSp.setText("我正在使用“带上天翼去旅行”客户端, 大家快去下载吧");
			Platform yxchat = ShareSDK.getPlatform(Yixin.NAME);
			yxchat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
			// 执行图文分享
			yxchat.share(yxSp);
			break;
		}
		
	}
	
	/**
     * 事件处理
     */
    @Override
    protected void handlerHandleMessage(Message msg){
    	switch (msg.what) {
    	case SHARE_FAIL:
    		// The same toast is shown for a share failure on any platform, whichever button
    		// started it.
    		NameToast.show(mContext, R.string.wechat_client_inavailable);
    		break;
	
    	default:
    		break;
    	}
    }
	/**
	 * Encodes str as a square QR code whose side is 150 dp converted to pixels, then copies the
	 * module matrix into an ARGB pixel array and a bitmap. Throws WriterException when ZXing
	 * cannot encode the text.
	 */
	public  Bitmap create2DCode(String str) throws WriterException {
		int heigh=Px2Dip.dip2px(mContext, 150);
		BitMatrix matrix = new MultiFormatWriter().encode(str,
				BarcodeFormat.QR_CODE, heigh, heigh);
		// The size is read back from the matrix rather than reusing heigh, so the pixel array
		// always matches what the encoder returned.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		// 下面这里按照二维码的算法，逐个生成二维码的图片，
		// 两个for循环是图片横列扫描的结果
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only dark modules are written, as opaque black; every other entry stays 0, which
				// is fully transparent in ARGB_8888.
				if (matrix.get(x, y)){
					// Row-major index: with width 300, the module at x 5, y 2 lands at 2 * 300 + 5
					// = 605.
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// The stride equals width because the rows sit back to back in the array with no padding.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
