/*
 * Shows the result of creating a channel: the name and a welcome line from the intent extras, plus
 * a QR code for the channel's URL. The received intent is kept and reused. The top-right button
 * unwinds to MainFragmentActivity and starts that same intent retargeted at ChannelActivity, so
 * its extras pass through unchanged. The four share buttons get this activity as listener, but
 * onClick handles only the top-right button id.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;

public class CreateChannelConfirmActivity extends SXBaseActivity implements View.OnClickListener {

    /**
     * Kept so the extras received here can be forwarded unchanged to ChannelActivity.
     */
    private Intent intent;
    private TextView tv_name, tv_introduce;
    private ImageView image_code;
    private ImageButton bt_weibo, bt_weixin, bt_friends, bt_yixin;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_main_create_channel_confirm);
        super.initApplicationView();
        pushActivityToStack(this);

        intent = getIntent();
        tv_name = (TextView) findViewById(R.id.tv_name);
        image_code = (ImageView) findViewById(R.id.image_code);
        tv_introduce = (TextView) findViewById(R.id.tv_introduce);

        bt_weibo = (ImageButton) findViewById(R.id.bt_weibo);
        bt_weixin = (ImageButton) findViewById(R.id.bt_weixin);
        bt_friends = (ImageButton) findViewById(R.id.bt_friends);
        bt_yixin = (ImageButton) findViewById(R.id.bt_yixin);
    }

    @Override
    protected void setupApplicationSkin() {
        bt_top_right.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initApplicationData() {
        setTitle("创建成功");
        bt_top_right.setText("进入频道");

        tv_name.setText(intent.getStringExtra("name"));
        tv_introduce.setText("您已成功创建" + intent.getStringExtra("name") + "频道，邀请几个兴趣相投的好朋友让你的频道更热闹吧");

        try {
            // The id extra is turned from string to int and appended to the base URL; for example
            // "42" gives Constants.QR_CHANNLE_URL + 42. Any exception from this or from encoding
            // is printed and leaves the image unset.
            String channelUrl = Constants.QR_CHANNLE_URL + SXStringUtils.toInt(intent.getStringExtra("channelid"));
            image_code.setImageBitmap(create2DCode(channelUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initApplicationListenner() {
        bt_top_right.setOnClickListener(this);
        bt_weibo.setOnClickListener(this);
        bt_weixin.setOnClickListener(this);
        bt_friends.setOnClickListener(this);
        bt_yixin.setOnClickListener(this);
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_top_nav_right:
                popToTheActivity(MainFragmentActivity.class);
                // Only the target class changes, so the "channelid" and "name" extras go along as
                // they are.
                intent.setClass(mContext, ChannelActivity.class);
                startActivity(intent);
                break;
        }
    }

    public Bitmap create2DCode(String str) throws WriterException {

        // The code is drawn as a square 150 dp on each side, converted to pixels.
        int widthAndHeight = Px2Dip.dip2px(mContext, 150);
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // A new int array is all zero, which is fully transparent in ARGB, so unset modules show
        // whatever lies behind the ImageView.
        int[] pixels = new int[width * height];


        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Dark modules become opaque black. The index is row-major; for example, with
                    // width 450, x=10 and y=2 gives 2*450+10 = 910.
                    pixels[y * width + x] = 0xff000000;
                }

            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the rows are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
