/*
 * A process-wide singleton that stores strings and Gson-serialized objects in one private
 * SharedPreferences file of the global Application. Every read and write looks the preferences up
 * again through SXBaseApplication, so it only works after the Application's onCreate has run.
 * Writes use commit, which blocks until the value is on disk.
 */
package cn.com.altalix.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.altalix.android.SXBaseApplication;

import com.google.gson.Gson;

/**
 * 持久化的键值数据缓存，保存在Application的SharedPreferences中，程序重启后仍然有效；
 * 对象以Gson的Json字符串保存。
 */
public class BaseDataCacheManager {
	private static final String CACHE_PREFERENCES_NAME = "SX_BASE_DATA_CACHE";
	private static BaseDataCacheManager sharedInstance = null;
	private final Gson gson = new Gson();

	/**
	 * Lazily created under the class lock, so concurrent first calls still share one instance.
	 */
	public static synchronized BaseDataCacheManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new BaseDataCacheManager();
		}
		return sharedInstance;
	}

	// 当前Application的缓存存储
	private SharedPreferences getPreferences() {
		SXBaseApplication application = SXBaseApplication.getSharedInstance();
		return application.getSharedPreferences(CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 缓存字符串
	 */
	public void addString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	/**
	 * 缓存对象，保存对象的Json字符串；对象为null时删除该键
	 */
	public void addObject(String key, Object value) {
		if (value == null) {
			getPreferences().edit().remove(key).commit();
		} else {
			// Objects are stored as JSON strings, so getCachedString on the same key returns that
			// JSON text.
			getPreferences().edit().putString(key, gson.toJson(value)).commit();
		}
	}

	/**
	 * 获取缓存的字符串，不存在时返回null
	 */
	public String getCachedString(String key) {
		return getCachedString(key, null);
	}

	/**
	 * 获取缓存的字符串，不存在时返回默认值
	 */
	public String getCachedString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	/**
	 * 获取缓存的对象，不存在或无法解析时返回null
	 */
	public <T> T getCachedObject(String key, Class<T> classOfT) {
		String json = getCachedString(key);
		if (json == null) {
			return null;
		}
		try {
			// Parse failures, including a JSON shape that does not fit classOfT, are swallowed and
			// reported as null, the same as a missing key.
			return gson.fromJson(json, classOfT);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 是否缓存了该键
	 */
	public boolean hasObject(String key) {
		return getPreferences().contains(key);
	}
}
