/*
 * Holds the outcome of one request: requestResultCode reports the network-level result and
 * responseResult the server-level result, plus messages, data and caller data. Both codes default
 * to SXREQUEST_ERROR_CODE_NO_ERROR (1), so a newly created result reports success on both checks
 * until a code is set. The error-code constants start at 100, and the response-type bytes 0 to 5
 * pair compressed and uncompressed JSON, string and byte data.
 */
package cn.com.altalix.android.net;

import android.content.Context;

import cn.com.altalix.android.utils.NameToast;

import org.apache.commons.lang3.StringUtils;

/**
 * 请求的结果信息
*/
public class SXRequestResult {
    /**
    * 简单的请求成功
    */
    public static final int SXREQUEST_ERROR_CODE_NO_ERROR = 1;
    /**
    * 网络连接异常
    */
    public static final int SXREQUEST_ERROR_CODE_CONNECTION_ERROR = 100;
    /**
    * 请求超时
    */
    public static final int SXREQUEST_ERROR_CODE_TIMEOUT = 101;
    /**
    * 用户权限验证失败
    */
    public static final int SXREQUEST_ERROR_CODE_AUTH_ERROR = 102;
    /**
    * 请求被取消
    */
    public static final int SXREQUEST_ERROR_CODE_CANCLE = 103;
    /**
    * 请求被重定向次数过多
    */
    public static final int SXREQUEST_ERROR_CODE_MUCH_REDIRECT = 104;
    /**
    * 压缩数据解析失败
    */
    public static final int SXREQUEST_ERROR_CODE_COMPRESS_ERROR = 105;
    /**
    * 内部逻辑错误
    */
    public static final int SXREQUEST_ERROR_CODE_INTERNAL_ERROR = 106;
    
    /**
    * 压缩Json第一层数据
    */
    public static final byte SXRESPONSE_TYPE_COMPRESS_JSON = 0;
    /**
    * 未压缩Json第一层数据
    */
    public static final byte SXRESPONSE_TYPE_UNCOMPRESS_JSON = 1;
    /**
    * 压缩字符串数据
    */
    public static final byte SXRESPONSE_TYPE_COMPRESS_STRING = 2;
    /**
    * 未压缩字符串数据
    */
    public static final byte SXRESPONSE_TYPE_UNCOMPRESS_STRING = 3;
    /**
    * 压缩Byte数据
    */
    public static final byte SXRESPONSE_TYPE_COMPRESS_DATA = 4;
    /**
    * 未压缩Byte数据
    */
    public static final byte SXRESPONSE_TYPE_UNCOMPRESS_DATA = 5;
    
    /**
    * 网络请求结果码，默认为SXREQUEST_ERROR_CODE_NO_ERROR
    * 状态码取值为SXREQUEST_ERROR_CODE相关常量
    */
    public int requestResultCode = SXREQUEST_ERROR_CODE_NO_ERROR;
    /**
    * 服务器响应结果码，默认为SXREQUEST_ERROR_CODE_NO_ERROR
    */
    public int responseResult = SXREQUEST_ERROR_CODE_NO_ERROR;
    /**
    * 结果说明字符串，显示错误提示时优先显示
    */
    public String message;
    /**
    * 响应数据
    */
    public Object responseData;
    /**
    * 响应附加数据
    */
    public Object responseAttachData;
    /**
    * 服务器返回的消息字符串
    */
    public String responseMessage;
    /**
    * 用户透传数据对象
    */
    public Object userInfo;
    
    /**
    * 请求是否成功
    */
    public boolean isRequestSuccess(){
    	// True only when the network code is exactly 1; any of the 100–106 codes makes it false.
    	return requestResultCode == SXREQUEST_ERROR_CODE_NO_ERROR;
    }
    
    /**
    * 服务器响应是否成功
    */
    public boolean isResponseSuccess(){
    	// Checks the server result on its own, so a request can succeed at the network level while
    	// this returns false.
    	return responseResult == SXREQUEST_ERROR_CODE_NO_ERROR;
    }
    
    /**
    * 显示错误提示
    */
    public void showErrorMessage(Context context){
    	// message wins over responseMessage; when both are null, empty or whitespace only, no
    	// toast is shown.
    	if (!StringUtils.isBlank(message)) {
    		NameToast.show(context, message);
		}else if (!StringUtils.isBlank(responseMessage)) {
			NameToast.show(context, responseMessage);
		}
    }
}
