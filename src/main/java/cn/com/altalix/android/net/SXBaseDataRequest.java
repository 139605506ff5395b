/*
 * Runs a network request as an AsyncTask: setupWithListener stores the listener, the URL after a
 * system-property prefix rewrite, user data and parameters, and startRequest executes it. On the
 * worker thread, doInBackground passes the parameters through warpRequestParameters to the
 * subclass's doRequestWithParams, then processRequestResult decompresses if needed and turns the
 * bytes into raw data, text, or the parsed JSON envelope with its result and message.
 * onPostExecute hands the same requestResult to the listener on the main thread.
 */
package cn.com.altalix.android.net;

import android.os.AsyncTask;

import cn.com.altalix.android.utils.ZLibUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步数据请求基类：工作线程中包装参数、执行请求、处理结果，完成后在主线程通知监听者。
 * 服务器响应为Json信封 {"result": 结果码, "message": 消息, "data": 数据}。
 */
public abstract class SXBaseDataRequest extends AsyncTask<Integer, Double, SXRequestResult> {

	/**
	 * 请求事件监听
	 */
	public interface SXBaseDataRequestListener {
		/** 请求开始，可能在工作线程中调用 **/
		public void requestDidStarted(SXBaseDataRequest request);

		/** 请求结束，在主线程中调用 **/
		public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult);

		/** 上传进度改变 **/
		public void sendProgressChanged(SXBaseDataRequest request, double fProgress);

		/** 下载进度改变 **/
		public void downloadProgressChanged(SXBaseDataRequest request, double fProgress);
	}

	/** 服务器地址设置：系统属性travel.api替换该前缀 **/
	private static final String API_SETTING = "travel.api";
	/**
	 * Server prefixes that the travel.api system property may replace; a URL is matched against
	 * them in order.
	 */
	private static final String[] API_PREFIXES = { "http://api.travel.example", "https://api.travel.example" };

	// 请求监听对象
	protected SXBaseDataRequestListener listener;
	// 请求地址
	public String requestUrl;
	// 请求参数
	public Map<String, String> requestParameters;
	// 需要上传的文件，键为表单字段名，值为本地路径
	public Map<String, String> requestPostFile = new HashMap<String, String>();
	// 请求结果
	public SXRequestResult requestResult = new SXRequestResult();
	// 用户透传数据
	public Object userInfo;
	// 是否正在请求
	public boolean isRequesting = false;
	// 服务器返回的原始数据
	protected byte[] responseBytes;

	public SXBaseDataRequest setupWithListener(SXBaseDataRequestListener listener) {
		return setupWithListener(listener, getRequestUrl(), null, new HashMap<String, String>());
	}

	public SXBaseDataRequest setupWithListener(SXBaseDataRequestListener listener, Map<String, String> params) {
		return setupWithListener(listener, getRequestUrl(), null, params);
	}

	public SXBaseDataRequest setupWithListener(SXBaseDataRequestListener listener, Object userInfo,
			Map<String, String> params) {
		return setupWithListener(listener, getRequestUrl(), userInfo, params);
	}

	public SXBaseDataRequest setupWithListener(SXBaseDataRequestListener listener, String url, Object userInfo,
			Map<String, String> params) {
		this.listener = listener;
		this.requestUrl = applyApiSetting(url);
		this.userInfo = userInfo;
		// A null parameter map is replaced with an empty one, so warpRequestParameters and
		// subclasses can always add to it.
		this.requestParameters = params == null ? new HashMap<String, String>() : params;
		// A fresh result drops values left by an earlier setup, and userInfo is copied into it so
		// the listener can read it from the result alone.
		this.requestResult = new SXRequestResult();
		this.requestResult.userInfo = userInfo;
		return this;
	}

	// 设置了travel.api时，用它替换地址中的服务器前缀
	private static String applyApiSetting(String url) {
		String base = System.getProperty(API_SETTING);
		// With no URL, or an unset or empty property, the URL is returned unchanged.
		if (url == null || base == null || base.length() == 0) {
			return url;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		for (String prefix : API_PREFIXES) {
			// The prefix must end the URL or be followed by '/', so a longer host name that merely
			// starts with a prefix is left alone; on a match, the property value with any trailing
			// slash removed takes the prefix's place and the rest of the path is kept.
			if (url.startsWith(prefix) && (url.length() == prefix.length() || url.charAt(prefix.length()) == '/')) {
				return base + url.substring(prefix.length());
			}
		}
		return url;
	}

	/**
	 * 开始请求
	 */
	public void startRequest() {
		// AsyncTask allows execute only once per instance, so each request needs a new object.
		execute();
	}

	/**
	 * 取消请求，停止异步调用
	 */
	public void cancleRequest() {
		// Passes true so the worker thread is interrupted; a null response then leads to the
		// cancel code in processRequestResult.
		cancel(true);
	}

	/** 请求地址，子类重写 **/
	public String getRequestUrl() {
		return null;
	}

	/** 请求方式：0为GET，1为POST **/
	protected byte getRequestMethod() {
		return 0;
	}

	/** 响应数据类型，SXRequestResult.SXRESPONSE_TYPE_*的值 **/
	protected byte getResponseType() {
		return SXRequestResult.SXRESPONSE_TYPE_UNCOMPRESS_JSON;
	}

	/** 响应数据编码 **/
	protected String getResponseEncoding() {
		return "UTF-8";
	}

	/** 请求头，可为null **/
	protected Map<String, String> getRequestHeaders() {
		return null;
	}

	/** 包装请求参数，子类可加入公共参数 **/
	protected Map<String, String> warpRequestParameters(Map<String, String> params) {
		return params;
	}

	/** 执行请求，返回响应数据；失败时返回null **/
	protected abstract byte[] doRequestWithParams(Map<String, String> params);

	/** 通知监听者请求开始 **/
	protected void requestStartedHandler() {
		if (listener != null) {
			listener.requestDidStarted(this);
		}
	}

	/**
	 * 服务器响应是否成功
	 */
	public boolean isResponseSuccess() {
		return requestResult.isResponseSuccess();
	}

	/**
	 * 把响应数据转换为请求结果；子类重写时先调用super
	 */
	public void processRequestResult() {
		// No bytes means the request failed or was cancelled; isCancelled decides which code and
		// message are set, and responseResult 0 marks failure.
		if (responseBytes == null) {
			requestResult.requestResultCode = isCancelled() ? SXRequestResult.SXREQUEST_ERROR_CODE_CANCLE
					: SXRequestResult.SXREQUEST_ERROR_CODE_CONNECTION_ERROR;
			requestResult.responseResult = 0;
			requestResult.message = isCancelled() ? "请求已取消" : "网络连接异常，请稍后重试";
			return;
		}

		byte responseType = getResponseType();
		byte[] data = responseBytes;
		// The three compressed types are inflated through ZLibUtil; an exception and a null result
		// both end as a compress error.
		if (responseType == SXRequestResult.SXRESPONSE_TYPE_COMPRESS_JSON
				|| responseType == SXRequestResult.SXRESPONSE_TYPE_COMPRESS_STRING
				|| responseType == SXRequestResult.SXRESPONSE_TYPE_COMPRESS_DATA) {
			try {
				data = ZLibUtil.decompress(responseBytes);
			} catch (Exception e) {
				data = null;
			}
			if (data == null) {
				requestResult.requestResultCode = SXRequestResult.SXREQUEST_ERROR_CODE_COMPRESS_ERROR;
				requestResult.responseResult = 0;
				requestResult.message = "数据解析失败";
				return;
			}
		}

		// Raw data types keep the byte array as responseData, with no text decoding.
		if (responseType == SXRequestResult.SXRESPONSE_TYPE_COMPRESS_DATA
				|| responseType == SXRequestResult.SXRESPONSE_TYPE_UNCOMPRESS_DATA) {
			requestResult.responseData = data;
			return;
		}

		try {
			// An unknown encoding name throws here and ends in the internal-error branch.
			String text = new String(data, getResponseEncoding());
			if (responseType == SXRequestResult.SXRESPONSE_TYPE_COMPRESS_STRING
					|| responseType == SXRequestResult.SXRESPONSE_TYPE_UNCOMPRESS_STRING) {
				requestResult.responseData = text;
				return;
			}
			// A top-level value that is not a JSON object, a non-numeric result, or text that is
			// not JSON throws, and the catch sets internal error.
			JsonElement envelope = JsonParser.parseString(text);
			JsonObject envelopeObject = envelope.getAsJsonObject();
			JsonElement result = envelopeObject.get("result");
			// A missing or null result leaves responseResult as the fresh result holds it.
			if (result != null && !result.isJsonNull()) {
				requestResult.responseResult = result.getAsInt();
			}
			JsonElement message = envelopeObject.get("message");
			if (message != null && !message.isJsonNull()) {
				requestResult.responseMessage = message.getAsString();
				// The server's message replaces the user-facing message only when the envelope has
				// one.
				requestResult.message = requestResult.responseMessage;
			}
			// The whole envelope is stored, not just its data member, so callers read data from it
			// themselves.
			requestResult.responseData = envelope;
		} catch (Exception e) {
			requestResult.requestResultCode = SXRequestResult.SXREQUEST_ERROR_CODE_INTERNAL_ERROR;
			requestResult.responseResult = 0;
			requestResult.message = "数据解析失败";
		}
	}

	@Override
	protected SXRequestResult doInBackground(Integer... params) {
		// True only while the worker runs; the finally resets it even when the subclass request or
		// parsing throws.
		isRequesting = true;
		try {
			Map<String, String> parameters = warpRequestParameters(requestParameters);
			responseBytes = doRequestWithParams(parameters);
			processRequestResult();
		} finally {
			isRequesting = false;
		}
		return requestResult;
	}

	@Override
	protected void onPostExecute(SXRequestResult result) {
		if (listener != null) {
			// Passes the field, which is the same object doInBackground returned as result.
			listener.requestDidFinished(this, requestResult);
		}
	}
}
