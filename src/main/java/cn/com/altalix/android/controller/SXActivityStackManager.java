/*
 * Tracks open Activities in push order so callers can finish the top ones, all of them, or one
 * given instance. The manager is a singleton bound to the Application that existed when it was
 * built; once the global Application object changes, getSharedInstance drops the old stack and
 * starts empty. Every member that touches the list is synchronized on the manager.
 */
package cn.com.altalix.android.controller;

import android.app.Activity;

import cn.com.altalix.android.SXBaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity堆栈管理，后压入的在栈顶
 */
public class SXActivityStackManager {
	private static SXActivityStackManager sharedInstance = null;
	// Activity堆栈，最后一个为栈顶
	private final List<Activity> activityStack = new ArrayList<Activity>();
	// 堆栈所属的Application
	private final SXBaseApplication application = SXBaseApplication.getSharedInstance();

	/**
	 * 获取堆栈管理对象；全局Application更换后（重新启动）从空堆栈开始
	 */
	public static synchronized SXActivityStackManager getSharedInstance() {
		// Compares by identity, so a new Application object in the same process also yields a
		// fresh, empty stack.
		if (sharedInstance == null || sharedInstance.application != SXBaseApplication.getSharedInstance()) {
			sharedInstance = new SXActivityStackManager();
		}
		return sharedInstance;
	}

	/**
	 * 压入Activity到栈顶
	 */
	public synchronized void pushActivity(Activity activity) {
		if (activity != null) {
			activityStack.add(activity);
		}
	}

	/**
	 * 结束并移除指定的Activity
	 */
	public synchronized void popActivity(Activity activity) {
		if (activity != null) {
			// Removes the first equal entry, and the Activity is finished even when it was never
			// pushed.
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * 结束指定类型最上层实例之上的所有Activity，保留该实例；栈中没有该类型时不做处理
	 */
	@SuppressWarnings("rawtypes")
	public synchronized void popTopActivitys(Class activityClass) {
		int targetIndex = -1;
		// Searches from the top and matches the exact class only, so subclasses do not count.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i).getClass().equals(activityClass)) {
				targetIndex = i;
				break;
			}
		}
		if (targetIndex < 0) {
			return;
		}
		// Example: stack A, B, C, B, D with class B gives index 3, so only D is removed and
		// finished; the upper B stays on top.
		while (activityStack.size() > targetIndex + 1) {
			Activity activity = activityStack.remove(activityStack.size() - 1);
			activity.finish();
		}
	}

	/**
	 * 结束并移除所有的Activity
	 */
	public synchronized void popAllActivitys() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.remove(activityStack.size() - 1);
			activity.finish();
		}
	}

	/**
	 * 堆栈中Activity的数量
	 */
	public synchronized int getBackStackEntryCount() {
		return activityStack.size();
	}
}
