/*
 * Keeps the running Application in a static field set during onCreate, so code without a Context
 * can reach it through getSharedInstance; before onCreate it returns null.
 */
package cn.com.altalix.android;

import android.app.Application;

/**
 * 应用程序基类，保存全局唯一的Application对象
 */
public class SXBaseApplication extends Application {
	// 全局的Application对象，onCreate之前为null
	private static SXBaseApplication sharedInstance = null;

	/**
	 * 获取全局的Application对象，返回值可直接赋给Application的子类型
	 */
	@SuppressWarnings("unchecked")
	public static <T extends SXBaseApplication> T getSharedInstance() {
		// The cast is unchecked, so asking for a subclass the Application is not makes the caller
		// fail with ClassCastException where the result is assigned.
		return (T) sharedInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sharedInstance = this;
	}
}
