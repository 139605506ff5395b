/*
 * Static helpers that read app, device, network and screen information from the shared application
 * instance. Each method first checks that the application exists, and returns early or returns a
 * fallback value when it is null: an empty string, 0, false, NOT_REACHABLE, or true for
 * isBackground. Most of the methods also swallow exceptions from system services and return the
 * same fallback. Because of this, callers cannot tell a failure apart from a real empty or zero
 * result.
 */
package cn.com.altalix.android.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.altalix.android.SXBaseApplication;

import java.util.List;

/**
 * 此工具类封装了一些快速方法
 */
public class SXUtil {

	/**
	 * These are the network kinds returned by getNetworkType. 0 means there is no usable
	 * connection, 1 a mobile link whose subtype is not mapped, 2 to 4 the mobile generations, and
	 * 5 Wi-Fi.
	 */
	public static final byte SXDEVICE_NETWROK_TYPE_UNKONW = 1;
	public static final byte SXDEVICE_NETWROK_TYPE_NOT_REACHABLE = 0;
	public static final byte SXDEVICE_NETWROK_TYPE_GRPS = 2;
	public static final byte SXDEVICE_NETWROK_TYPE_3G = 3;
	public static final byte SXDEVICE_NETWROK_TYPE_4G = 4;
	public static final byte SXDEVICE_NETWROK_TYPE_WIFI = 5;

	/**
	 * Description：获取本App的版本名称<br>
	 * Method:getAppVersionName<br>
	 * Parameters：@return<br>
	 * Return：String<br>
	 */
	public static String getAppVersionName() {
		// Stays empty if the package lookup throws.
		String versionName = "";
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return versionName;
		}
		try {
			PackageManager pm = mApp.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mApp.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Description：获取本App的版本号<br>
	 * Method:getAppVersionCode<br>
	 * Parameters：@return<br>
	 * Return：int<br>
	 */
	public static int getAppVersionCode() {
		// 0 doubles as the value for a missing application or a failed lookup.
		int versionCode = 0;
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return versionCode;
		}
		try {
			PackageManager pm = mApp.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mApp.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Description：获取应用的唯一标识<br>
	 * Method:getDeviceIdentifier<br>
	 * Parameters：@return<br>
	 * Return：String<br>
	 */
	public static String getDeviceIdentifier() {
		Application mApp = SXBaseApplication.getSharedInstance();
		StringBuilder builder = new StringBuilder();
		if (mApp == null) {
			return MD5.MD5Encode(builder.toString());
		}

		try {
			// Parts are appended in this order: MAC, device ID, SIM serial, Android ID. A null
			// part is appended by StringBuilder as the text null. An exception part-way keeps
			// whatever was appended so far, so the hashed input depends on which calls succeed.
			builder.append(getDeviceMacAddress());
			TelephonyManager tm = (TelephonyManager) mApp
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			builder.append(tm.getDeviceId());
			builder.append(tm.getSimSerialNumber());
			String androidId = android.provider.Settings.Secure.getString(mApp
					.getApplicationContext().getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			builder.append(androidId);
		} catch (Exception e) {
		}

		return MD5.MD5Encode(builder.toString());
	}

	/**
	 * Description：获取网络联通状态<br>
	 * Method:isConnectNetwork<br>
	 * Parameters：@return<br>
	 * Return：boolean<br>
	 */
	public static boolean isConnectNetwork() {
		boolean status = false;
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return status;
		}

		try {
			ConnectivityManager connectivity = (ConnectivityManager) mApp
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo currentNetwork = connectivity.getActiveNetworkInfo();
			// A network counts only when one is active, available and connected; otherwise the
			// status stays false.
			if (currentNetwork != null && currentNetwork.isAvailable()) {
				status = currentNetwork.isConnected();
			}
		} catch (Exception e) {
		}

		return status;
	}

	/**
	 * Description：获取网络状态信息<br>
	 * Method:getNetworkType<br>
	 * Parameters：@return<br>
	 * Return：byte<br>
	 */
	public static byte getNetworkType() {
		byte networkType = SXDEVICE_NETWROK_TYPE_NOT_REACHABLE;
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return networkType;
		}

		try {
			ConnectivityManager connectivity = (ConnectivityManager) mApp
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo currentNetwork = connectivity.getActiveNetworkInfo();
			// Only an active, available and connected network is classified. A type other than
			// Wi-Fi or mobile keeps NOT_REACHABLE.
			if (currentNetwork != null && currentNetwork.isAvailable()
					&& currentNetwork.isConnected()) {
				if (currentNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					networkType = SXDEVICE_NETWROK_TYPE_WIFI;
				} else if (currentNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					int subType = currentNetwork.getSubtype();
					// Maps the radio subtype to a generation. For example, HSDPA falls in the 3G
					// group and returns 3, LTE returns 4, and any subtype not listed returns 1.
					switch (subType) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						networkType = SXDEVICE_NETWROK_TYPE_GRPS;
						break;
					// 中国联通3G
					// 中国电信3G
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						networkType = SXDEVICE_NETWROK_TYPE_3G;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkType = SXDEVICE_NETWROK_TYPE_4G;
						break;
					default:
						networkType = SXDEVICE_NETWROK_TYPE_UNKONW;
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		return networkType;
	}

	/**
	 * Description：获取设备的MAC地址<br>
	 * Method:getDeviceMacAddress<br>
	 * Parameters：@return<br>
	 * Return：String<br>
	 */
	public static String getDeviceMacAddress() {
		String mac = "";
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return mac;
		}

		try {
			WifiManager wifi = (WifiManager) mApp.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
		} catch (Exception e) {
		}

		return mac;
	}

	/**
	 * Description：获取设备屏幕的宽度<br>
	 * Method:getScreenWidth<br>
	 * Parameters：@return<br>
	 * Return：int<br>
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth() {
		int width = 0;
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return width;
		}
		try {
			// Pixel sizes come from the default display of the window service; width and height
			// use the same lookup.
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager mWm = (WindowManager) mApp
					.getSystemService(Context.WINDOW_SERVICE);
			mWm.getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
		} catch (Exception e) {
		}
		return width;
	}

	/**
	 * Description：获取设备屏幕的高度<br>
	 * Method:getScreenHeight<br>
	 * Parameters：@return<br>
	 * Return：int<br>
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight() {
		int height = 0;
		Application mApp = SXBaseApplication.getSharedInstance();
		if (mApp == null) {
			return height;
		}
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager mWm = (WindowManager) mApp
					.getSystemService(Context.WINDOW_SERVICE);
			mWm.getDefaultDisplay().getMetrics(dm);
			height = dm.heightPixels;
		} catch (Exception e) {
		}
		return height;
	}

	/**
	 * Description：屏幕熄灭时短暂点亮屏幕<br>
	 * Method:brightScreen<br>
	 * Return：void<br>
	 */
	public static void brightScreen() {
		Application application = SXBaseApplication.getSharedInstance();
		if (application == null) {
			return;
		}
		PowerManager pm = (PowerManager) application
				.getSystemService(Context.POWER_SERVICE);
		// A wake lock is requested only while the screen is off. ACQUIRE_CAUSES_WAKEUP makes
		// acquiring it turn the screen on, and acquire(5000) caps the hold at five seconds.
		boolean isScreenOn = pm.isScreenOn();
		if (!isScreenOn) {
			PowerManager.WakeLock mWakeLock = pm
					.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, "");
			mWakeLock.acquire(5000);
			mWakeLock.release();
		}
	}

	/**
	 * Description：判断App是否在后台运行<br>
	 * Method:isBackground<br>
	 * Parameters：@return<br>
	 * Return：boolean<br>
	 */
	public static boolean isBackground() {
		// Defaults to true, so a missing application, or a process list without this package,
		// reports background.
		boolean isBackground = true;
		Application application = SXBaseApplication.getSharedInstance();
		if (application == null) {
			return isBackground;
		}
		ActivityManager activityManager = (ActivityManager) application
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Only the process named after the package is checked, and the loop stops at the first
			// match. Any importance other than FOREGROUND, such as VISIBLE, counts as background.
			if (appProcess.processName.equals(application.getPackageName())) {
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isBackground = false;
				}
				break;
			}
		}
		return isBackground;
	}

}
