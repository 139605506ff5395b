/*
 * Shows a pull-to-refresh list of special entries fetched with GetspecialListRequest.
 * initApplicationView finds the list views, and initApplicationData creates mBeans, starts the
 * first load and binds an adapter to that same list. Each pull-to-refresh sends the same request
 * again. requestDidFinished replaces the contents of mBeans with the response and notifies the
 * adapter, so the adapter always reads the list this fragment changes. The refresh indicator is
 * closed on a failure and on a successful list reply.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelSpecialAdapter;
import cn.gx189.esurfing.travel.model.SpecialModel;
import cn.gx189.esurfing.travel.requests.special.GetspecialListRequest;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChannelSpecialFragment extends SXBaseFragment {

    private LinearLayout ll_main;
    private PullToRefreshListView pullToRefreshListView;
    private ListView mlistview;

    /**
     * Handed to the adapter once and then only changed in place with clear and addAll, never
     * reassigned, so the adapter keeps reading the current data.
     */
    private List<SpecialModel> mBeans;
    private ChannelSpecialAdapter adapter;

    @Override
    protected View onCreateRootView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutinflater.inflate(R.layout.fragment_channel_special, null);
    }

    @Override
    protected void initApplicationView() {
        ll_main = (LinearLayout) rootView.findViewById(R.id.ll_main);
        pullToRefreshListView=(PullToRefreshListView) rootView.findViewById(R.id.mlistview);
        // The adapter is set on this inner ListView, not on the pull-to-refresh wrapper.
        mlistview=pullToRefreshListView.getRefreshableView();
    }

    @Override
    protected void setupApplicationSkin() {

    }

    /**
     * Relies on initApplicationView having run first, because mlistview and pullToRefreshListView
     * are used here.
     */
    @Override
    protected void initApplicationData() {
        mBeans = new ArrayList<SpecialModel>();
        // The response arrives later in requestDidFinished, which fills mBeans and refreshes the
        // adapter created below.
        toLoadSpecial();


        // Each row is a quarter of the screen height left after 108 dp. For example, if dip2px
        // turns 108 into 324 px on a 1920 px screen, each row is (1920 - 324) / 4 = 399 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(SXUtil.getScreenHeight() - Px2Dip.dip2px(mContext, 108)) / 4);
        params.bottomMargin = Px2Dip.dip2px(mContext, 5);


        // One params object is shared by every row the adapter lays out.
        adapter = new ChannelSpecialAdapter(mContext, mBeans, params);
        mlistview.setAdapter(adapter);
    }


    @Override
    protected void initApplicationListenner() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                toLoadSpecial();
            }
        });
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        super.handlerHandleMessage(msg);
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // Stopping the refresh here too keeps a failed pull from leaving the indicator running.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
            pullToRefreshListView.onRefreshComplete();
        } else {
            if (request instanceof GetspecialListRequest) {
                List<SpecialModel> returnBeans = (List<SpecialModel>) requestResult.responseData;
                // Clearing first makes the list show only the latest response; a refresh replaces
                // the rows and does not append to them.
                mBeans.clear();
                mBeans.addAll(returnBeans);
                adapter.notifyDataSetChanged();
                pullToRefreshListView.onRefreshComplete();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Public so a reload can be started from outside. Each call sends a new request with this
     * fragment as listener, and the result comes back through requestDidFinished.
     */
    public void toLoadSpecial() {
        GetspecialListRequest request = new GetspecialListRequest();
        request.setupWithListener(this).execute();
    }
}
