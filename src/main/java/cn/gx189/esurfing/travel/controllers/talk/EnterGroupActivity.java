/*
 * Shows a new group's id and a QR code for it, built from Constants.QR_GROUP_URL followed by the
 * group id. initApplicationData reads "talkGroupModel" and "name" from the received intent. The
 * top-right button returns to the main screen and reuses that same intent, retargeted to
 * TalkGroupActivity with type 1, so its extras carry over.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.utils.Px2Dip;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

/**
 * 进入群组
 */
public class EnterGroupActivity extends SXBaseActivity implements
        View.OnClickListener {

    private ImageView image_code;
    /**
     * Kept because onClick reuses this intent, with its extras, to open TalkGroupActivity.
     */
    private Intent intent;
    private TextView tv_group_id;
    private String name;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_session_getgroup_code);
        super.initApplicationView();
        pushActivityToStack(this);

        intent = getIntent();
        tv_group_id = (TextView) findViewById(R.id.tv_name);
        image_code = (ImageView) findViewById(R.id.image_code);

    }

    @Override
    protected void setupApplicationSkin() {
        bt_top_right.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initApplicationData() {

        TalkGroupModel talkGroupModel = (TalkGroupModel) intent.getSerializableExtra("talkGroupModel");

        name = intent.getExtras().getString("name");

        bt_top_right.setText("进入群组");
        tv_group_id.setText("群组ID:" + talkGroupModel.getGroupid());
        setTitle(name);
        try {
            // If encoding fails, the error is only logged and the QR image stays empty.
            String baseUrl = Constants.QR_GROUP_URL + talkGroupModel.getGroupid();
            Bitmap bitmap = create2DCode(baseUrl);
            image_code.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initApplicationListenner() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_top_nav_right:
                popToTheActivity(MainFragmentActivity.class);
                // setClass keeps the received extras, so TalkGroupActivity gets the same
                // talkGroupModel and name.
                intent.setClass(mContext, TalkGroupActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
    }

    public Bitmap create2DCode(String str) throws WriterException {
        // The code is drawn as a square 150 dp wide, converted to pixels for this screen.
        int heightPix = Px2Dip.dip2px(mContext, 150);
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, heightPix, heightPix);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels start as 0, which is fully transparent, and only set modules become opaque black;
        // pixel (x, y) sits at index y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y))
                    pixels[y * width + x] = 0xff000000;
            }
        }
        // ARGB_8888 keeps the alpha channel, so the unset modules stay transparent in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

}
