/*
 * Shows, hides or toggles the soft keyboard through the system InputMethodManager, from one lazily
 * created shared instance. Showing and toggling reach the service through the application's base
 * context, while hiding uses the given activity and the window token of its focused view.
 */
package cn.com.altalix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.com.altalix.android.SXBaseApplication;

/**
 * 描述 : 控制软键盘显示或者是隐藏的工具类<br>
 */
public class SXSoftKeyBoardManager {

	private static SXSoftKeyBoardManager sharedInstance = null;

	public static SXSoftKeyBoardManager getSharedInstance() {

		// Locking on the class on every call makes concurrent first callers end up with the same
		// single instance.
		synchronized (SXSoftKeyBoardManager.class) {
			if (sharedInstance == null) {
				sharedInstance = new SXSoftKeyBoardManager();
			}
		}

		return sharedInstance;
	}

	/**
	 * Description：打开键盘<br>
	 * Method:showInputMethodManager<br>
	 * Parameters：@param v<br>
	 * Return：void<br>
	 */
	public void showInputMethodManager(View v) {
		// The view is made focusable and focused before showSoftInput, since the keyboard is
		// attached to the focused view.
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) SXBaseApplication
				.getSharedInstance().getBaseContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Description：隐藏键盘(用的时候要拿到当前的activity)<br>
	 * Method:hideInputMethodManager<br>
	 * Parameters：@param act<br>
	 * Return：void<br>
	 */
	public void hideInputMethodManager(Activity act) {
		// Without an activity, a focused view or its window token there is nothing to hide from,
		// so the call does nothing.
		if (act == null || act.getCurrentFocus() == null
				|| act.getCurrentFocus().getWindowToken() == null)
			return;
		InputMethodManager inputManger = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManger.hideSoftInputFromWindow(act.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Description：隐藏或者显示软键盘 <br>
	 * Method:hideOrShowInputMethodManager<br>
	 * Return：void<br>
	 */
	public void hideOrShowInputMethodManager() {
		InputMethodManager imm = (InputMethodManager) SXBaseApplication
				.getSharedInstance().getBaseContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A show flag of 0 means the keyboard is not forced on, and HIDE_NOT_ALWAYS means a
		// keyboard shown with SHOW_FORCED is not hidden by this toggle.
		imm.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
