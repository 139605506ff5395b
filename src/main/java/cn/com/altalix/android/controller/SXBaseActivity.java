/*
 * Abstract base screen that ties a top navigation bar, a loading dialog and one HTTP data request
 * to each activity. onCreate builds the loading view first, then calls initApplicationView,
 * setupApplicationSkin, initApplicationListenner and initApplicationData in that order, so a
 * subclass hook can rely on the nav-bar fields already being set. requestData starts an
 * SXHttpClientBaseDataRequest with this screen as its listener. Its start callback posts message
 * 39321 to mHandler, whose handler shows the loading dialog, and its finish callback dismisses it.
 * Back navigation goes through the shared SXActivityStackManager.
 */
package cn.com.altalix.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.altalix.android.R;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXHttpClientBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.view.SXLoadingWaitView;

import java.util.HashMap;
import java.util.Map;

public abstract class SXBaseActivity extends Activity implements SXBaseDataRequest.SXBaseDataRequestListener,
		View.OnClickListener {
	// 交互上下文
	protected Context mContext = this;
	// 当前的activity
	protected Activity mActivity = this;
	// 加载等待框对象
	private SXLoadingWaitView loadingWaitView;
	// Handler
	protected Handler mHandler = new BaseHandler();
	// 标题
	protected String title;

	// 导航条
	protected ImageButton ibt_top_left;
	protected Button bt_top_left;
	protected ImageButton ibt_top_right;
	protected Button bt_top_right;
	protected TextView tv_top_title;
	/**
	 * Only the latest request is kept: requestData cancels the previous one before replacing it,
	 * and onDestroy cancels whatever is still held.
	 */
	private SXHttpClientBaseDataRequest baseDataRequest;// 请求对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Built before the setup hooks, so a hook that starts a request already has a loading view
		// to show.
		loadingWaitView = getLoadingWaitView();
		initApplicationView();
		setupApplicationSkin();
		initApplicationListenner();
		initApplicationData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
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
		// Runs on every resume, including the first one right after onCreate, so a subclass
		// decides for itself whether its data must be loaded again.
		reloadDataWhenDataEmpty(false);
	}

	/**
	 * 初始化页面View，主要获得View的引用。
	 */
	protected void initApplicationView() {
		// The first lookup tests for presence, so a layout without a given nav item leaves its
		// field null; the listener wiring below checks each field for null before using it.
		this.ibt_top_left = this.findViewById(R.id.ibt_top_nav_left) != null ? (ImageButton) this
				.findViewById(R.id.ibt_top_nav_left) : null;
		this.bt_top_left = this.findViewById(R.id.bt_top_nav_left) != null ? (Button) this
				.findViewById(R.id.bt_top_nav_left) : null;
		this.ibt_top_right = this.findViewById(R.id.ibt_top_nav_right) != null ? (ImageButton) this
				.findViewById(R.id.ibt_top_nav_right) : null;
		this.bt_top_right = this.findViewById(R.id.bt_top_nav_right) != null ? (Button) this
				.findViewById(R.id.bt_top_nav_right) : null;
		this.tv_top_title = this.findViewById(R.id.tv_top_nav_title) != null ? (TextView) this
				.findViewById(R.id.tv_top_nav_title) : null;

		// These clicks reach onClick, which does nothing here, so a subclass must override it to
		// react; the left image button is wired separately in setTopNavLeftButton.
		if (this.bt_top_left != null) {
			this.bt_top_left.setOnClickListener(this);
		}
		if (ibt_top_right != null) {
			ibt_top_right.setOnClickListener(this);
		}
		if (bt_top_right != null) {
			bt_top_right.setOnClickListener(this);
		}

		// 设置左关闭按钮
		this.setTopNavLeftButton();
	}

	/**
	 * 获取LoadingWaitView，根据各自的项目的实际情况来重写此方法，设置项目专用的LoadingWaitView 父类默认为SXLoadingWaitView型。
	 */
	protected SXLoadingWaitView getLoadingWaitView() {
		// Called once from onCreate, and the result is kept for the activity's whole lifetime.
		return new SXLoadingWaitView(mActivity);
	}

	/**
	 * 设置页面的标题
	 * 
	 * @param title
	 */
	protected void setTitle(String title) {
		this.title = title;
		// Requires tv_top_title, which initApplicationView looks up, to exist in the layout.
		tv_top_title.setText(this.title);
	}

	@Override
	public void onClick(View v) {
	}

	protected void handlerHandleMessage(Message msg) {
		// Message 39321 is the one requestDidStarted posts, so the dialog is shown from the
		// handler's thread rather than from the request callback.
		switch (msg.what) {
		// 开始加载
		case 39321:
			startLoadingWait(mContext);
			break;
		}

	}

	/**
	 * 设置Top的后退按钮
	 */
	protected void setTopNavLeftButton() {
		// The back button is made visible only when the shared activity stack reports at least one
		// back entry; otherwise it keeps the visibility set in the layout.
		if (this.ibt_top_left != null && SXActivityStackManager.getSharedInstance().getBackStackEntryCount() > 0) {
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
		// 隐藏键盘
		SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
		// The soft keyboard is hidden before this activity is removed through the stack manager.
		this.popActivity(this);
	}

	protected void onClickRightButtonHandler(View view) {

	}

	/**
	 * 将Activity压入到当前的堆栈中
	 * 
	 * @param activity
	 */
	public void pushActivityToStack(Activity activity) {
		SXActivityStackManager.getSharedInstance().pushActivity(activity);
	}

	/**
	 * 弹出一个Activity
	 */
	public void popActivity(Activity activity) {
		SXActivityStackManager.getSharedInstance().popActivity(activity);
	}

	/**
	 * 弹出顶层的Activity得到指定的Activity
	 * 
	 * @param toActivity
	 *            目标Activity类型，为null时使用当前类型
	 */
	@SuppressWarnings("rawtypes")
	public void popToTheActivity(Class toActivity) {
		// A null argument stands for this screen's own class, which is then passed to
		// popTopActivitys.
		Class targetActivityClas = toActivity == null ? this.getClass() : toActivity;
		SXActivityStackManager.getSharedInstance().popTopActivitys(targetActivityClas);
	}

	/**
	 * 弹出所有的Activity
	 */
	public void popAllActivity() {
		SXActivityStackManager.getSharedInstance().popAllActivitys();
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
		// Starting a new request cancels the one still held, so at most one request per screen is
		// tracked.
		if (baseDataRequest != null) {
			baseDataRequest.cancel(true);
			baseDataRequest = null;
		}

		// 请求的参数
		Map<String, String> params = param == null ? new HashMap<String, String>() : param;

		// A null param map was replaced by an empty HashMap, so the request always receives a map.
		baseDataRequest = new SXHttpClientBaseDataRequest();
		baseDataRequest.setupWithListener(this, url, userInfo, params);
		baseDataRequest.startRequest();
	}

	/**
	 * 处理请求开始之后的事件
	 */
	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
		// 发送handler消息
		mHandler.sendEmptyMessage(39321);
	}

	/**
	 * 处理请求结束之后的事件；此时应该关闭“加载中”页面
	 */
	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		// Dismisses the dialog whether the result succeeded or failed; an override that skips
		// super leaves the dialog open.
		stopLoadingWait();
	}

	/**
	 * 请求上传进度改变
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
	 * @param context
	 */
	protected void startLoadingWait(Context context) {
		// isFinishing keeps the dialog from opening on a closing window, and the isShowing check
		// makes repeated starts show it only once.
		if (!this.isFinishing() && !loadingWaitView.isShowing()) {
			loadingWaitView.show();
		}
	}

	/**
	 * 停止加载
	 */
	protected void stopLoadingWait() {
		// Runs from onDestroy and from every finished request, so it can be reached when the
		// dialog was never shown.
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

	/** 初始化页面数据 **/
	protected abstract void initApplicationData();

	/** 初始化页面事件 **/
	protected abstract void initApplicationListenner();

	/** 设置页面背景的皮肤 **/
	protected abstract void setupApplicationSkin();

	/**
	 * 基本Handler
	 */
	class BaseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			SXBaseActivity.this.handlerHandleMessage(msg);
		}

	}
}
