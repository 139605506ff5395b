/*
 * Sends GET or POST requests through one static Apache HttpClient shared by every instance, and
 * returns the response body as bytes only when the status is 200, otherwise null.
 * doRequestWithParams logs the URL, calls requestStartedHandler, then picks the method from
 * getRequestMethod(): 0 runs a GET with the parameters in the query string, 1 runs a multipart
 * POST with parameters plus requestPostFile, and any other value returns null. Each request gets
 * the same static timeout and pool settings. cancleRequest closes the shared connection manager,
 * so it affects requests made by other instances too.
 */
package cn.com.altalix.android.net;

import cn.com.altalix.android.utils.Log;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 简单的http请求对象，支持GET POST
 */
public class SXHttpClientBaseDataRequest extends SXBaseDataRequest {
    /**
     * The client is static, so every request object shares one connection manager; cancleRequest
     * shuts it down and puts a new client in its place.
     */
    protected static HttpClient httpClient = new DefaultHttpClient(); // http请求的client对象，所有的http请求共享该对象
    //请求参数对象
    protected static HttpParams requestHttpParam = new BasicHttpParams();

    // 配置请求参数对象
    static {
        //设置从ConnectionManager管理的连接池中取出连接的超时时间
        ConnManagerParams.setTimeout(requestHttpParam, 5000);
        //设置最大连接数
        ConnManagerParams.setMaxTotalConnections(requestHttpParam, 3);
        //设置连接超时时间
        HttpConnectionParams.setConnectionTimeout(requestHttpParam, 5000);
        //设置读取数据的超时时间
        HttpConnectionParams.setSoTimeout(requestHttpParam, 15000);
    }

    // 执行HTTP的GET请求，返回字节数据
    // parameterList参数，GET方法的参数，不能使用？进行设置
    public byte[] requestByHttpGet(Map<String, String> parameterList) {
        StringBuffer paramString = new StringBuffer(requestUrl);//初始化请求的url
        if (requestUrl.indexOf("?") < 0) {
            paramString.append("?");
        }
        if (parameterList != null) {
            for (String key : parameterList.keySet()) {
                String value = "";
                paramString.append("&");
                try {
                    // Values are encoded with getResponseEncoding, but keys are appended as given;
                    // if encoding throws, the exception is swallowed and the key is sent as "key="
                    // with an empty value.
                    value = URLEncoder.encode(parameterList.get(key), getResponseEncoding());
                } catch (Exception e) {
                }
                paramString.append(key).append("=").append(value);
            }
        }

        HttpGet httpGet = new HttpGet(paramString.toString());
        Map<String, String> headParams = getRequestHeaders();
        if (headParams != null) {
            for (String key : headParams.keySet()) {
                httpGet.setHeader(key, headParams.get(key));
            }
        }

        // Applies the static settings to each request: 5 s to get a pooled connection, 5 s to
        // connect, 15 s per read, at most 3 connections.
        httpGet.setParams(requestHttpParam);
        try {
            HttpResponse httpResp = httpClient.execute(httpGet);  // 执行请求
            if (httpResp.getStatusLine().getStatusCode() == HTTP_STATUS_SUCCESS) {
                return EntityUtils.toByteArray(httpResp.getEntity());
            }
            // A non-200 body is read to the end so the connection goes back to the shared manager
            // before null is returned.
            EntityUtils.consume(httpResp.getEntity());
        } catch (Exception e) {
        }
        // Reached for non-200 statuses and for any exception from execute, which is swallowed
        // without logging, so callers see only null.
        return null;
    }

    // 执行HTTP的POST请求,返回字节数据
    // parameterList参数，POST方法的参数
    // postFiles数据，POST方法的文件数据
    public byte[] requestByHttpPost(Map<String, String> parameterList, Map<String, String> postFiles) {
        HttpPost httpPost = new HttpPost(requestUrl);
        //设置请求的头部信息
        Map<String, String> headParams = getRequestHeaders();
        if (headParams != null) {
            for (String key : headParams.keySet()) {
                httpPost.setHeader(key, headParams.get(key));
            }
        }
        //设置请求的内容，包括文件内容
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // The builder uses the response encoding, while each text part below declares UTF-8 for
        // its own content type.
        entityBuilder.setCharset(Charset.forName(getResponseEncoding()));
        if (parameterList != null) {//请求的参数列表
            for (String key : parameterList.keySet()) {
                entityBuilder.addTextBody(key, parameterList.get(key), ContentType.create("text/plain", "UTF-8"));
            }
        }
        if (postFiles != null) {//需要post上去的文件列表
            for (String key : postFiles.keySet()) {
                // Map values are file paths; each becomes a binary part under its key.
                File file = new File(postFiles.get(key));
                entityBuilder.addBinaryBody(key, file);
            }
        }
        // Building the entity and executing share one try, so a failure in either is printed and
        // turned into a null result.
        try {
            HttpEntity entity = entityBuilder.build();
            httpPost.setEntity(entity);

            HttpResponse httpResp = httpClient.execute(httpPost);

            if (httpResp.getStatusLine().getStatusCode() == HTTP_STATUS_SUCCESS) {
                return EntityUtils.toByteArray(httpResp.getEntity());
            }
            EntityUtils.consume(httpResp.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 开始执行请求，返回值为字节数据
    // 内部使用
    // parameters参数，方法的参数
    @Override
    protected byte[] doRequestWithParams(Map<String, String> parameters) {
        Log.info(String.format("request %s is created, URL is: %s", getClass().getName(), requestUrl));
        requestStartedHandler();

        // 请求方式：0为GET，1为POST
        return getRequestMethod() == 0 ? requestByHttpGet(parameters)
                : getRequestMethod() == 1 ? requestByHttpPost(parameters, requestPostFile) : null;
    }

    // 取消请求，停止异步调用
    @Override
    public void cancleRequest() {
        // Only an in-flight request triggers the shutdown; it closes every connection of the
        // shared manager, then a fresh client replaces it for later requests.
        if (isRequesting) {
            httpClient.getConnectionManager().shutdown();
            httpClient = new DefaultHttpClient();
        }
        // The base class cancel runs whether or not a request was active.
        super.cancleRequest();
    }

    //http请求的状态值，当返回这个值得时候，说明请求被处理了
    private static final int HTTP_STATUS_SUCCESS = 200;
}
