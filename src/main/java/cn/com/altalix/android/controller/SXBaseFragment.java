/*
 * Abstract base for fragments hosted in an SXBaseFragmentActivity, with the same nav-bar, loading
 * dialog and single-request handling as the activity base. onCreateView takes the root view from
 * the subclass's onCreateRootView. The setup hooks (initApplicationView, setupApplicationSkin,
 * initApplicationListenner, initApplicationData) run later, in onActivityCreated, once the host
 * activity exists. A request start posts message 39321 through mHandler to show the loading
 * dialog, and a request end dismisses it. onStart and onStop ask the host to hide or show its
 * bottom tab bar, and back navigation uses the fragment back stack.
 */
package cn.com.altalix.android.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.altalix.android.R;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXHttpClientBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.view.SXLoadingWaitView;

import java.util.HashMap;
import java.util.Map;

/**
 * 基本的Fragment，所有的Fragment都继承自此Fragment，此Fragment只能被继承，不能直接显示
 */
public abstract class SXBaseFragment extends Fragment implements SXBaseDataRequest.SXBaseDataRequestListener,
		View.OnClickListener {
	// Fragment的最上层View
	protected View rootView;
	// Fragment的上下文Context
	protected Context mContext = this.getActivity();
	// 加载等待Dialog的引用
	private SXLoadingWaitView loadingWaitView;
	// Handler
	protected Handler mHandler = new BaseHandler();

	protected String title;

	// 头部导航组件
	protected ImageButton ibt_top_left;
	protected Button bt_top_left;
	protected ImageButton ibt_top_right;
	protected Button bt_top_right;
	protected TextView tv_top_title;
	private SXHttpClientBaseDataRequest baseDataRequest;// 请求对象
	/**
	 * When true, the host's bottom tab bar is hidden while this fragment is started; onStop always
	 * shows it again.
	 */
	public boolean hidesBottomBarWhenPushed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refreshed here because the host activity is attached by now; the field initializer runs
		// at construction, before the fragment is attached.
		mContext = this.getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the root is built here; view lookups wait for onActivityCreated and read from
		// rootView, so onCreateRootView must return the full layout.
		this.rootView = this.onCreateRootView(inflater, container, savedInstanceState);
		// 设置左关闭按钮
		this.setTopNavLeftButton();
		return this.rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here rather than in onCreate so that mContext, the host activity, is ready for the
		// dialog; the four hooks then run in fixed order after it.
		loadingWaitView = getLoadingWaitView();
		this.initApplicationView();
		this.setupApplicationSkin();
		this.initApplicationListenner();
		this.initApplicationData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cast requires the host to be an SXBaseFragmentActivity; with
		// hidesBottomBarWhenPushed true, this calls showOrHideTabBarView(false).
		SXBaseFragmentActivity mainFragmentActivity = (SXBaseFragmentActivity) mContext;
		mainFragmentActivity.showOrHideTabBarView(!hidesBottomBarWhenPushed);
	}

	@Override
	public void onStop() {
		super.onStop();
		SXBaseFragmentActivity mainFragmentActivity = (SXBaseFragmentActivity) mContext;
		// Shows the tab bar whatever this fragment's setting is, so a fragment that hid the bar
		// gives it back when it stops.
		mainFragmentActivity.showOrHideTabBarView(true);
	}

	@Override
	public void onDestroy() {
		// A request still running is cancelled and its loading dialog closed with the screen.
		if (baseDataRequest != null) {
			baseDataRequest.cancel(true);
			baseDataRequest = null;
		}
		stopLoadingWait();
		super.onDestroy();
	}

	/**
	 * 恢复运行时重新加载数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onActivityCreated; the subclass decides
		// whether to reload.
		this.reloadDataWhenDataEmpty(false);
	}

	/**
	 * 初始化页面View，主要获得View的引用。
	 */
	protected void initApplicationView() {
		// Views are looked up inside rootView; a nav item missing from the layout leaves its field
		// null.
		this.ibt_top_left = rootView.findViewById(R.id.ibt_top_nav_left) != null ? (ImageButton) rootView
				.findViewById(R.id.ibt_top_nav_left) : null;
		this.bt_top_left = rootView.findViewById(R.id.bt_top_nav_left) != null ? (Button) rootView
				.findViewById(R.id.bt_top_nav_left) : null;
		this.ibt_top_right = rootView.findViewById(R.id.ibt_top_nav_right) != null ? (ImageButton) rootView
				.findViewById(R.id.ibt_top_nav_right) : null;
		this.bt_top_right = rootView.findViewById(R.id.bt_top_nav_right) != null ? (Button) rootView
				.findViewById(R.id.bt_top_nav_right) : null;
		this.tv_top_title = rootView.findViewById(R.id.tv_top_nav_title) != null ? (TextView) rootView
				.findViewById(R.id.tv_top_nav_title) : null;

		// Here the left image button first gets this fragment as its listener; setTopNavLeftButton
		// may then replace that with one that calls onClickLeftButtonHandler.
		if (this.ibt_top_left != null) {
			this.ibt_top_left.setOnClickListener(this);
		}
		if (this.bt_top_left != null) {
			this.bt_top_left.setOnClickListener(this);
		}
		if (this.ibt_top_right != null) {
			this.ibt_top_right.setOnClickListener(this);
		}
		if (this.bt_top_right != null) {
			this.bt_top_right.setOnClickListener(this);
		}

		// 设置左关闭按钮
		this.setTopNavLeftButton();
	}

	/**
	 * 设置页面的标题
	 * 
	 * @param title
	 */
	protected void setTitle(String title) {
		this.title = title;
		// Requires tv_top_title to exist in rootView's layout.
		this.tv_top_title.setText(this.title);
	}

	/**
	 * 获取LoadingWaitView，根据各自的项目的实际情况来重写此方法，设置项目专用的LoadingWaitView 父类默认为SXLoadingWaitView型。
	 */
	protected SXLoadingWaitView getLoadingWaitView() {
		// Uses mContext, which holds the host activity by the time onActivityCreated calls this.
		return new SXLoadingWaitView(mContext);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Handler事件处理
	 * 
	 * @param msg
	 */
	protected void handlerHandleMessage(Message msg) {
		// Message 39321 is posted by requestDidStarted; any other message is ignored unless a
		// subclass overrides this method.
		switch (msg.what) {
		// 请求开始
		case 39321:
			this.startLoadingWait(mContext);
			break;
		// 其他操作
		default:
			break;
		}

	}

	/**
	 * 设置Top的后退按钮
	 */
	protected void setTopNavLeftButton() {
		// The back button appears only when the fragment manager exists and its back stack holds
		// at least one entry.
		if (this.ibt_top_left != null && this.getFragmentManager() != null
				&& this.getFragmentManager().getBackStackEntryCount() > 0) {
			this.ibt_top_left.setVisibility(View.VISIBLE);
			this.ibt_top_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLeftButtonHandler(v);
				}
			});
		}
	}

	/**
	 * 处理后退按钮点击事件的方法
	 */
	protected void onClickLeftButtonHandler(View view) {
		// Pops the top back-stack entry, undoing a pushFragmentToStack call made with backStack
		// true.
		this.popFragmentFromStack();
	}

	/**
	 * 处理右边按钮点击事件的方法
	 */
	protected void onClickRightButtonHandler(View view) {

	}

	/**
	 * 将Fragment压入堆栈
	 * 
	 * @param fragment
	 * @param backStack
	 *            是否加入回退栈
	 */
	public void pushFragmentToStack(Fragment fragment, boolean backStack) {
		// The first two animations play on this push and the last two when it is popped; replace
		// removes every fragment currently in tabcontent, the same container the host's tabs use.
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		fragmentTransaction.replace(android.R.id.tabcontent, fragment);
		if (backStack) {
			fragmentTransaction.addToBackStack(null);
		}
		// commitAllowingStateLoss lets the push go through even after the host has saved its
		// state, but then the change may not be restored later.
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 弹出一个Fragment
	 */
	public void popFragmentFromStack() {
		this.getFragmentManager().popBackStack();
	}

	/**
	 * 处理请求事件
	 * 
	 * @param url
	 *            请求地址
	 * @param userInfo
	 *            请求信息
	 */
	protected void requestData(String url, Object userInfo, Map<String, String> param) {
		// At most one request is tracked: a new call cancels the held one before creating the
		// next.
		if (baseDataRequest != null) {
			baseDataRequest.cancel(true);
			baseDataRequest = null;
		}

		// 请求的参数
		Map<String, String> params = param == null ? new HashMap<String, String>() : param;

		baseDataRequest = new SXHttpClientBaseDataRequest();
		baseDataRequest.setupWithListener(this, url, userInfo, params);
		baseDataRequest.startRequest();
	}

	/**
	 * 请求开始事件
	 */
	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
		// Posts rather than showing the dialog directly, so the show happens on the handler's
		// thread.
		mHandler.sendEmptyMessage(39321);
	}

	/**
	 * 请求结束事件
	 */
	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		// Dismisses the dialog for any result; an override must call super to keep this.
		stopLoadingWait();

	}

	/**
	 * 请求发送进度改变
	 * 
	 * @param request
	 * @param fProgress
	 */
	@Override
	public void sendProgressChanged(SXBaseDataRequest request, double fProgress) {

	}

	/**
	 * 请求下载进度改变
	 * 
	 * @param request
	 * @param fProgress
	 */
	@Override
	public void downloadProgressChanged(SXBaseDataRequest request, double fProgress) {

	}

	/**
	 * 加载页面数据，在onResume时调用，子类按需重写。
	 */
	protected void reloadDataWhenDataEmpty(boolean ifResume) {
	};

	/**
	 * 开始加载
	 * 
	 * @param ctx
	 */
	protected void startLoadingWait(Context ctx) {
		// The isShowing test means repeated starts show the dialog only once.
		if (!loadingWaitView.isShowing()) {
			loadingWaitView.show();
		}
	}

	/**
	 * 停止加载
	 */
	protected void stopLoadingWait() {
		// Reached from onDestroy and from every finished request, shown dialog or not.
		loadingWaitView.dismiss();
	}

	/**
	 * 显示没有数据加载现实页面
	 * 
	 * @param errorMsg
	 * @param context
	 */
	protected void showNoResultView(String errorMsg, Context context) {
	}

	/**
	 * 隐藏无结果显示页面
	 */
	protected void hiddenNoResultView() {
	}

	/** 初始化界面数据 **/
	protected abstract void initApplicationData();

	/** 初始化界面事件 **/
	protected abstract void initApplicationListenner();

	/** 初始化根View **/
	protected abstract View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/** 初始化皮肤设置 **/
	protected abstract void setupApplicationSkin();

	/**
	 * 基本Handler
	 */
	class BaseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Lets subclasses add message cases by overriding handlerHandleMessage.
			SXBaseFragment.this.handlerHandleMessage(msg);
		}

	}
}
