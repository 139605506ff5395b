/*
 * Shows a pull-to-refresh list of DynamicModel entries, and moves the first entry of each server
 * response into a clickable assistant header above the list. A GetDynamicRequest is sent from
 * initApplicationData and again on every pull, and its result comes back to requestDidFinished on
 * this fragment. That callback refills the shared mBeans list, which the adapter renders. A
 * NOTIFICATION_DYNAMIC_MESSAGE_CHANGE broadcast is passed through the handler to redraw the list,
 * and the receiver is unregistered in onDestroy.
 */
package cn.gx189.esurfing.travel.controllers.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.dynamic.DynamicListAdapter;
import cn.gx189.esurfing.travel.model.DynamicModel;
import cn.gx189.esurfing.travel.requests.dynamic.GetDynamicRequest;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends SXBaseFragment {

	private TextView tv_name;
	private ImageView iv_headface;
	private LinearLayout ll_assitant;
	private PullToRefreshListView pullToRefreshListView;

	private List<DynamicModel> mBeans;
	private ListView mlistview;
	private DynamicListAdapter adapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private final int MSG_WHAT_UPDATE_TALK_GROUP = 1;
	/**
	 * Runs on each matching broadcast and only posts a message, so the adapter refresh happens
	 * later in handlerHandleMessage rather than inside the receiver callback.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_TALK_GROUP);
		}
	};

	@Override
	protected View onCreateRootView(LayoutInflater inflate, ViewGroup viewGroup, Bundle savedInstanceState) {

		return inflate.inflate(R.layout.fragment_dynamic, null);
	}

	@Override
	protected void initApplicationView() {
		super.initApplicationView();
		
		// The header layout is inflated with no parent, so the assistant name, avatar and click
		// area below are looked up in this view, not in rootView.
		View view=View.inflate(mContext, R.layout.layout_dynamic_assistant, null);

		ll_assitant = (LinearLayout) view.findViewById(R.id.ll_assitant);

		pullToRefreshListView = (PullToRefreshListView)rootView.findViewById(R.id.mlistview);
		// BOTH lets a pull from either the top or the bottom fire onRefresh, and each pull reloads
		// the whole list with a request built with no arguments.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mlistview= pullToRefreshListView.getRefreshableView();

		tv_name = (TextView) view.findViewById(R.id.tv_name);
		iv_headface = (ImageView) view.findViewById(R.id.iv_headface);
		imageLoader = ImageLoader.getInstance();
		// Avatar settings: the default head image is shown for an empty URI or a failed load, and
		// corners are rounded with a radius of 90 dp converted to pixels.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90))) 
				.build(); 

		mlistview.addHeaderView(view);
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		setTitle("动态");
		mBeans = new ArrayList<DynamicModel>();
		toLoadDynamic();
		// requestDidFinished refills mBeans in place and never assigns a new list, so the list
		// handed to the adapter here is the one that later gets updated.
		adapter = new DynamicListAdapter(mContext, mBeans);
		mlistview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void initApplicationListenner() {
		ll_assitant.setOnClickListener(this);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				toLoadDynamic();
			}
		});
		// Paired with unregisterReceiver in onDestroy, and the filter matches only this exact
		// action string.
		mContext.registerReceiver(updateReceiver, new IntentFilter("NOTIFICATION_DYNAMIC_MESSAGE_CHANGE"));
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		case MSG_WHAT_UPDATE_TALK_GROUP:
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);

		// On failure the refresh indicator is still stopped so the pull does not keep spinning,
		// and the list keeps its previous rows.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
			pullToRefreshListView.onRefreshComplete();
			return;
		}

		if (request instanceof GetDynamicRequest) {
			// The response must hold at least one entry, because entry 0 is read for the header
			// and then dropped from the rows.
			List<DynamicModel> list = (List<DynamicModel>) requestResult.responseData;
			// 第一条为助手，显示在列表头部
			DynamicModel assistantModel = list.get(0);
			iv_headface.setImageResource(R.drawable.assistant_icon);
			tv_name.setText(assistantModel.getNickname());
			
			
			mBeans.clear();
			mBeans.addAll(list);
			// Removing index 0 after addAll keeps the assistant out of the rows, so a response of
			// 5 entries gives 1 to the header and 4 to the list.
			mBeans.remove(0);
			adapter.notifyDataSetChanged();
			
			pullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_assitant:
	
			Intent intent=new Intent(mContext,ChatAssitantActivity.class);
			startActivity(intent);
			
			break;

		default:
			break;
		}
	}
	
	

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy to match the registration in
		// initApplicationListenner, so later broadcasts no longer reach the handler.
		mContext.unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	/**
	 * 加载动态列表
	 */
	public void toLoadDynamic() {
		final GetDynamicRequest request = new GetDynamicRequest();
		request.setupWithListener(this).execute();
	}

}
