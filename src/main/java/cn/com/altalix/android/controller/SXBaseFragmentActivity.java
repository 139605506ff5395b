/*
 * Abstract host activity that runs tabbed fragments, a loading dialog, one data request at a time,
 * and an optional periodic update check that can download an APK and open its installer. onCreate
 * pushes the activity onto the shared SXActivityStackManager, runs the four setup hooks, then
 * compares a cached last-check time with checkVersionInterval to decide whether to call
 * checkVersion. Tab clicks reach onTabBarItemSelected, which hides the previous tab's fragment,
 * adds or shows the chosen one in android.R.id.tabcontent, and records the index in
 * cuttentFragmentIndex. newVersionNotify shows the update dialog. Its confirm button runs
 * downLoadApk on a worker thread, which reports failure back through mHandler.
 */
package cn.com.altalix.android.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import cn.com.altalix.android.R;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXDownloadManager;
import cn.com.altalix.android.net.SXHttpClientBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.view.SXLoadingWaitView;
import cn.com.altalix.android.view.tabbar.SXBaseTabBarView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 基本FragmentActivity
 */
public abstract class SXBaseFragmentActivity extends FragmentActivity implements
		SXBaseDataRequest.SXBaseDataRequestListener, SXBaseTabBarView.SXBaseTabBarViewListener {

	// 获取最新版本时间
	private static final String SX_VERSION_LAST_CHECK_TIME = "SX_VERSION_LAST_CHECK_TIME";

	// Context上下文对象
	protected Context mContext = this;
	// Handler
	protected Handler mHandler = new BaseHandler();
	// 页面FragmentManager
	protected FragmentManager fragmentManager;
	// 当前的Fragment索引
	protected int cuttentFragmentIndex;
	// 加载等待框对象
	private SXLoadingWaitView loadingWaitView;
	// 请求对象
	private SXHttpClientBaseDataRequest baseDataRequest;
	// 最新版本的状态信息
	private JsonObject versionNotifyInfo = null;
	/**
	 * Interval in seconds between update checks; 0 or less turns the check off. Since the check
	 * runs inside onCreate, a subclass must set it beforehand, for example in its field
	 * initializer, which runs at construction.
	 */
	public long checkVersionInterval = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 压入activity到堆栈中
		SXActivityStackManager.getSharedInstance().pushActivity(this);
		mContext = this;
		// The loading view and fragmentManager are set before the hooks, so a hook can already
		// start requests or push fragments.
		loadingWaitView = getLoadingWaitView();
		fragmentManager = this.getSupportFragmentManager();
		// Tab 0 counts as current at start, so the first onTabBarItemSelected for another tab
		// hides tab 0's fragment if the manager holds it.
		cuttentFragmentIndex = 0;
		this.initApplicationView();
		this.setupApplicationSkin();
		this.initApplicationListenner();
		// After the hooks, the update check runs: with checkVersionInterval 3600, a last check
		// 3,700,000 ms ago stores the current time and calls checkVersion, while one 1,000,000 ms
		// ago is skipped.
		this.initApplicationData();

		// 获得当前的时间
		long nowTime = System.currentTimeMillis();

		// 获得上一次检查版本的时间
		long lastCheckTime = SXStringUtils.toLong(BaseDataCacheManager.getSharedInstance().getCachedString(
				SX_VERSION_LAST_CHECK_TIME));
		// 超过检查间隔时检查新版本（间隔以秒计）
		if (this.checkVersionInterval > 0 && nowTime - lastCheckTime > checkVersionInterval * 1000) {
			// 更新cache中的上次检查时间
			BaseDataCacheManager.getSharedInstance().addString(SX_VERSION_LAST_CHECK_TIME,
					SXStringUtils.toString(Long.valueOf(nowTime)));
			// 检查新版本
			this.checkVersion();
		}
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
		// Runs on every resume, the first one included; subclasses decide whether to reload.
		this.reloadDataWhenDataEmpty(false);
	}

	/**
	 * 检查新版本，子类按需重写
	 */
	public void checkVersion() {
	}

	/**
	 * 更新程序
	 */
	public void newVersionNotify(JsonObject jsonObject) {
		// Kept so downLoadApk can read its url field later; a null argument shows nothing.
		versionNotifyInfo = jsonObject;
		if (versionNotifyInfo != null) {
			Log.e("data", "-------" + versionNotifyInfo);
			// Requires title, message, confirmtitle, cancletitle and force string fields, plus url
			// for the download.
			String title = jsonObject.get("title").getAsString();
			String message = jsonObject.get("message").getAsString();
			String confirmTitle = jsonObject.get("confirmtitle").getAsString();
			// 非强制更新时取消按钮的文字
			String cancleTitle = jsonObject.get("cancletitle").getAsString();
			AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
			builer.setTitle(title);
			builer.setMessage(message);
			builer.setPositiveButton(confirmTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downLoadApk();
				}
			});
			// force "0" marks the update as optional: the cached check time is reset to 0 so the
			// next onCreate with a positive interval checks again, and a cancel button is added.
			// Any other value leaves only the confirm button.
			if (jsonObject.get("force").getAsString().equals("0")) {
				BaseDataCacheManager.getSharedInstance().addString(SX_VERSION_LAST_CHECK_TIME, "0");
				builer.setNegativeButton(cancleTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			AlertDialog dialog = builer.create();
			dialog.show();
		}
	}

	/**
	 * 下载apk
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		// This dialog is passed to SXDownloadManager.getFileFromServer on the worker thread.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		// Downloads off the main thread; any exception, a missing url included, becomes message
		// MSG_WHAT_MESSAGE_UPDATE_ERROR, whose toast then runs on the handler's thread.
		new Thread() {
			@Override
			public void run() {
				try {
					String url = versionNotifyInfo.get("url").getAsString();
					File file = SXDownloadManager.getFileFromServer(url, pd);
					sleep(3000);
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					// 获取apk 失败
					mHandler.sendEmptyMessage(MSG_WHAT_MESSAGE_UPDATE_ERROR);
				}
			}
		}.start();
	}

	/**
	 * 安装APK内容
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW with the APK MIME type asks the system to open the file with its package
		// installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/** 初始化页面View **/
	protected abstract void initApplicationView();

	/** 初始化页面数据 **/
	protected abstract void initApplicationData();

	/** 初始化页面事件 **/
	protected abstract void initApplicationListenner();

	/** 设置应用程序皮肤 **/
	protected abstract void setupApplicationSkin();

	/**
	 * 获取所有的LoadingWaitView，根据各自的项目的实际情况来重写此方法，设置项目专用的LoadingWaitView 父类默认为SXLoadingWaitView型。
	 */
	protected SXLoadingWaitView getLoadingWaitView() {
		// Called once from onCreate, before the setup hooks.
		return new SXLoadingWaitView(mContext);
	}

	protected void handlerHandleMessage(Message msg) {
		switch (msg.what) {
		// 5000 is posted when the download thread fails; 39321 is posted by requestDidStarted.
		case MSG_WHAT_MESSAGE_UPDATE_ERROR:
			NameToast.show(mContext, "获取服务器更新信息失败");
			break;
		// 开始加载
		case 39321:
			startLoadingWait(mContext);
			break;
		}
	}

	/**
	 * 展现或者隐藏底部的工具条
	 */
	protected void showOrHideTabBarView(boolean isShow) {
		// Requires btbv_tab_bottom_bar in the layout; the helper view is optional. Hosted
		// fragments call this from their onStart and onStop.
		View baseTabBarView = this.findViewById(R.id.btbv_tab_bottom_bar);
		baseTabBarView.setVisibility(isShow ? View.VISIBLE : View.GONE);

		View baseTabBarHelperView = this.findViewById(R.id.btbv_tab_bottom_bar_helper);
		if (baseTabBarHelperView != null) {
			baseTabBarHelperView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 处理左边按钮点击事件的方法
	 */
	protected void onClickLeftButtonHandler(View view) {
	}

	/**
	 * 处理右边按钮点击事件的方法
	 */
	protected void onClickRightButtonHandler(View view) {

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
		// Only one request is tracked; a new call cancels the held one first.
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
	 * 请求开始
	 */
	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
		mHandler.sendEmptyMessage(39321);
	}

	/**
	 * 请求结束
	 */
	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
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
	 * @param ctx
	 */
	protected void startLoadingWait(Context ctx) {
		if (!loadingWaitView.isShowing()) {
			loadingWaitView.show();
		}
	}

	/**
	 * 停止加载
	 */
	protected void stopLoadingWait() {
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

	/**
	 * 推Fragment到堆栈中
	 * 
	 * @param fragment
	 * @param backStack
	 *            是否加入回退栈
	 */
	public void pushFragmentToStack(Fragment fragment, boolean backStack) {
		// replace removes every fragment in tabcontent, including tab fragments added by
		// onTabBarItemSelected; only with backStack true can popFragmentFromStack undo it.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		fragmentTransaction.replace(android.R.id.tabcontent, fragment);
		if (backStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * 弹出一个Fragment
	 */
	public void popFragmentFromStack() {
		this.fragmentManager.popBackStack();
	}

	// ....................TabBar处理.....................................
	/**
	 * 根据选中的索引来得到指定的Fragment
	 * 
	 * @param itemIndex
	 * @return 对应的Fragment
	 */
	protected abstract Fragment getFragmentByItemIndex(int itemIndex);

	/**
	 * 当底部的工具条被点击时响应该事件
	 * 
	 * @param tabIndex
	 */
	@Override
	synchronized public void onTabBarItemSelected(int tabIndex) {
		// synchronized keeps calls on this activity from interleaving, since each one reads and
		// then rewrites cuttentFragmentIndex.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment lastFragment = getFragmentByItemIndex(cuttentFragmentIndex);
		// Example: current 0, tab 2 tapped, so fragment 0 is hidden if the manager holds it,
		// fragment 2 is added if new and then shown, and the index becomes 2. Re-tapping the
		// current tab skips the hide and just shows the same fragment again.
		Fragment fragmentToShow = cuttentFragmentIndex == tabIndex ? lastFragment : getFragmentByItemIndex(tabIndex);

		// 比较两次点击的Index是否相同，如果相同就不再进行隐藏操作
		if (cuttentFragmentIndex != tabIndex && lastFragment != null
				&& getSupportFragmentManager().getFragments() != null
				&& getSupportFragmentManager().getFragments().contains(lastFragment)) {
			fragmentTransaction.hide(lastFragment);
		}

		if (fragmentToShow != null) {
			// A fragment is added only when the manager neither lists it nor reports it as added,
			// so each tab's fragment is added once and afterwards only switched between hidden and
			// shown.
			if ((getSupportFragmentManager().getFragments() == null || !getSupportFragmentManager().getFragments()
					.contains(fragmentToShow)) && !fragmentToShow.isAdded()) {
				fragmentTransaction.add(android.R.id.tabcontent, fragmentToShow);
			}
			fragmentTransaction.show(fragmentToShow);
		}
		fragmentTransaction.commitAllowingStateLoss();
		// 保存当前的Tab Index
		cuttentFragmentIndex = tabIndex;
	}

	/** 下载更新失败的消息 */
	private final int MSG_WHAT_MESSAGE_UPDATE_ERROR = 5000;

	/**
	 * 基本Handler
	 */
	class BaseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Lets subclasses extend message handling by overriding handlerHandleMessage.
			SXBaseFragmentActivity.this.handlerHandleMessage(msg);
		}

	}
}
