/*
 * Subclasses the ShareSDK Yixin handler activity so that messages coming back from the Yixin app
 * arrive in onReceiveMessageFromYX.
 */
package nordarix;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {

    /**
     * 此方法处理从当前App唤起易信或易信返回的结果
     * 
     * @param message
     *            易信消息
     */
    @Override
    public void onReceiveMessageFromYX(YXMessage message) {
        
    }

}
