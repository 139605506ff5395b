/*
 * Shows a QR code for one talk group and lets the user share a join link for it through four
 * ShareSDK platforms. The group model is read from the launching intent in initApplicationData.
 * That step builds the link from Constants.QR_GROUP_URL plus the group id and renders it with
 * ZXing into the image view. Each share button goes to onClick, which fills that platform's
 * ShareParams with the group name, cover image and the same link. All shares report to one
 * listener that only logs the outcome. onClick depends on talkGroupModel having been set by
 * initApplicationData.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.Px2Dip;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import java.util.HashMap;

public class GetGroupCodeActivity extends SXBaseActivity implements
        View.OnClickListener {
    /**
     * 二维码
     */
    private ImageView image_code;
    private TextView tv_name;
    private ImageButton bt_weibo;
    private ImageButton bt_weixin;
    private ImageButton bt_friends;
    private ImageButton bt_yixin;
    /**
     * Group passed in under the intent extra key talkGroupModel; the QR content and every share
     * read its id, name and cover from here, so it must be set before any button click.
     */
    private TalkGroupModel talkGroupModel;

    @Override
    protected void initApplicationView() {
        // The layout is set before the base setup and before any findViewById call, which would
        // return null without a content view.
        setContentView(R.layout.activity_session_getgroup_code);
        super.initApplicationView();
        pushActivityToStack(this);
        image_code = (ImageView) findViewById(R.id.image_code);
        tv_name = (TextView) findViewById(R.id.tv_name);
        bt_weibo = (ImageButton) findViewById(R.id.bt_weibo);
        bt_weixin = (ImageButton) findViewById(R.id.bt_weixin);
        bt_friends = (ImageButton) findViewById(R.id.bt_friends);
        bt_yixin = (ImageButton) findViewById(R.id.bt_yixin);
        // ShareSDK is initialized here so that the getPlatform calls in onClick run on a ready
        // SDK.
        ShareSDK.initSDK(mContext);
    }

    @Override
    protected void setupApplicationSkin() {
    }

    @Override
    protected void initApplicationData() {
        setTitle("群二维码");
        // The launching intent must carry this extra; without it the next line throws a
        // NullPointerException.
        talkGroupModel = (TalkGroupModel) getIntent().getSerializableExtra(
                "talkGroupModel");
        tv_name.setText("群组ID:" + talkGroupModel.getGroupid());
        // Encoding errors are only printed, which leaves the image view empty while the group id
        // text is still shown.
        try {
            String url = Constants.QR_GROUP_URL + talkGroupModel.getGroupid();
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
        switch (v.getId()) {
        case R.id.bt_weibo:
            // Every case uses the same link, Constants.QR_GROUP_URL followed by the group id, as
            // both title link and page link; only this case also appends the link to the share
            // text.
            SinaWeibo.ShareParams weibosp = new SinaWeibo.ShareParams();
            weibosp.setTitle(talkGroupModel.getName());
            weibosp.setShareType(Platform.SHARE_WEBPAGE);
            weibosp.setText("加入对讲群，和你的好朋友开始互动吧！"
                    + Constants.QR_GROUP_URL + talkGroupModel.getGroupid());
            weibosp.setImageUrl(talkGroupModel.getCover());// 这里要是网络图片，不是本地图片
            weibosp.setTitleUrl(Constants.QR_GROUP_URL
                    + talkGroupModel.getGroupid());
            weibosp.setUrl(Constants.QR_GROUP_URL + talkGroupModel.getGroupid());
            // The shared listener below receives the result of every platform's share.
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.setPlatformActionListener(platformActionListener);
            weibo.share(weibosp); // 执行图文分享
            break;
        case R.id.bt_weixin:
            // This and the next two cases differ only in the platform class, and they leave the
            // link out of the text.
            final Wechat.ShareParams wechatsp = new Wechat.ShareParams();
            wechatsp.setTitle(talkGroupModel.getName());
            wechatsp.setShareType(Platform.SHARE_WEBPAGE);
            wechatsp.setText("加入对讲群，和你的好朋友开始互动吧！");
            wechatsp.setImageUrl(talkGroupModel.getCover());// 这里要是网络图片，不是本地图片
            wechatsp.setTitleUrl(Constants.QR_GROUP_URL
                    + talkGroupModel.getGroupid());
            wechatsp.setUrl(Constants.QR_GROUP_URL + talkGroupModel.getGroupid());
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            wechat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
            wechat.share(wechatsp);// 执行图文分享
            break;
        case R.id.bt_friends:
            final WechatMoments.ShareParams wmSp = new WechatMoments.ShareParams();
            wmSp.setShareType(Platform.SHARE_WEBPAGE);
            wmSp.setTitle(talkGroupModel.getName());
            wmSp.setImageUrl(talkGroupModel.getCover());// 这里是网络图片，非本地文件
            wmSp.setText("加入对讲群，和你的好朋友开始互动吧！");
            wmSp.setTitleUrl(Constants.QR_GROUP_URL
                    + talkGroupModel.getGroupid());
            wmSp.setUrl(Constants.QR_GROUP_URL + talkGroupModel.getGroupid());
            Platform wemomentchat = ShareSDK
                    .getPlatform(WechatMoments.NAME);
            wemomentchat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
            wemomentchat.share(wmSp);// 执行图文分享
            break;
        case R.id.bt_yixin:
            final Yixin.ShareParams yxSp = new Yixin.ShareParams();
            yxSp.setShareType(Platform.SHARE_WEBPAGE);
            yxSp.setTitle(talkGroupModel.getName());
            yxSp.setText("加入对讲群，和你的好朋友开始互动吧！");
            yxSp.setImageUrl(talkGroupModel.getCover());// 这里要是网络图片，不是本地图片
            yxSp.setTitleUrl(Constants.QR_GROUP_URL
                    + talkGroupModel.getGroupid());
            yxSp.setUrl(Constants.QR_GROUP_URL + talkGroupModel.getGroupid());
            Platform yxchat = ShareSDK.getPlatform(Yixin.NAME);
            yxchat.setPlatformActionListener(platformActionListener); // 设置分享事件回调
            yxchat.share(yxSp);// 执行图文分享
            break;
        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        switch (msg.what) {
        default:
            break;
        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request,
            SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // Only failures are handled here, by showing the error message to the user.
        if (!requestResult.isResponseSuccess()) { // Request Error
            requestResult.showErrorMessage(mContext);
        }
    }

    /**
     * 分享结果回调，仅记录日志
     */
    private PlatformActionListener platformActionListener = new PlatformActionListener() {

        // Failures are printed and logged only; the user sees no message from this listener.
        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            throwable.printStackTrace();
            Log.info("分享失败");
        }

        @Override
        public void onComplete(Platform platform, int action,
                HashMap<String, Object> result) {
            Log.info("分享成功");
        }

        @Override
        public void onCancel(Platform platform, int action) {
            Log.info("取消成功");
        }
    };

    /**
     * 生成二维码
     */
    public Bitmap create2DCode(String content) throws WriterException {
        // The side length is 150 dp converted to pixels, so at a density of 2.0 the requested code
        // is 300 by 300 px.
        int heigh = Px2Dip.dip2px(mContext, 150.0F);
        // ZXing can return a matrix of a different size than requested, so the loops below use the
        // matrix's own width and height.
        BitMatrix matrix = new MultiFormatWriter().encode(content,
                BarcodeFormat.QR_CODE, heigh, heigh);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major buffer: module (x, y) maps to index y * width + x, so x = 5, y = 2 in a
        // 300-wide matrix gives 605.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Only set modules are painted opaque black; the rest keep the array's default
                    // 0, which is fully transparent in ARGB_8888.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the buffer has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
