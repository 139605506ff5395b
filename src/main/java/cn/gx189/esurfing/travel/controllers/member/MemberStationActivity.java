/*
 * Screen that only sets its layout and title. It registers no listeners and sends no requests of
 * its own, and it reports any failed request reply through the result's own error message.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.os.Message;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.R;

/**
 * 流量加油站
 * */
public class MemberStationActivity extends SXBaseActivity {

    @Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_member_station);
		super.initApplicationView();
	}

	@Override
	protected void setupApplicationSkin() {
	}
	
    @Override
    protected void initApplicationData() {
        setTitle("流量加油站");
    }

	@Override
	protected void initApplicationListenner() {
	}

    @Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}
    
    @Override
    public void requestDidFinished(SXBaseDataRequest request,SXRequestResult requestResult){
    	super.requestDidFinished(request, requestResult);
    	// Successful replies need no handling here beyond what the base class does.
    	if (!requestResult.isResponseSuccess()){
    		requestResult.showErrorMessage(this.mContext);
    	}
    }
}
