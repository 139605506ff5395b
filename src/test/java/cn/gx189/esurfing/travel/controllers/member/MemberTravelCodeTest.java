/*
 * Reads the QR bitmap from the image view on the code screen and decodes it with ZXing's
 * QRCodeReader to check the encoded text. It then clicks each of the four share buttons and checks
 * the URL recorded for the matching platform. The buttons and platform names are paired by index
 * in two parallel arrays.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.toastShown;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

/** The app's QR code: it reads as the download address, and each platform button shares it. */
@RunWith(RobolectricTestRunner.class)
public class MemberTravelCodeTest {

    @Test
    public void showsTheCodeAndSharesToEachPlatform() throws Exception {
        MemberTravelCodeActivity code = open(MemberTravelCodeActivity.class, null);
        Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.image_code)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // light modules are transparent: read them as white
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
        }
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        assertEquals("http://trap.travel.example/", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        int[] buttons = {R.id.bt_weibo, R.id.bt_weixin, R.id.bt_friends, R.id.bt_yixin};
        String[] platforms = {SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, Yixin.NAME};
        // Index i pairs buttons[i] with platforms[i], so adding a platform means changing both
        // arrays together.
        for (int i = 0; i < buttons.length; i++) {
            click(code, buttons[i]);
            assertEquals("http://trap.travel.example/", ShareSDK.getLastShare(platforms[i]).getUrl());
        }
        toastShown("请进行分享");
    }
}
