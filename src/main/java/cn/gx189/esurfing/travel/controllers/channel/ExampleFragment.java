/*
 * Inflates activity_channel_release and leaves every setup hook empty. For any failed request that
 * reaches it, it only shows the error message.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.R;

public class ExampleFragment extends SXBaseFragment {

    @Override
    protected View onCreateRootView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params of the XML root are not applied
        // against container.
        return layoutinflater.inflate(R.layout.activity_channel_release, null);
    }

    @Override
    protected void initApplicationView() {

    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {

    }

    @Override
    protected void initApplicationListenner() {

    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        super.handlerHandleMessage(msg);

    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // Success results are ignored because no request type is handled here; only failures
        // produce visible output.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        }
    }


}
