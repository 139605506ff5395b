/*
 * Prepares and post-processes the app's API requests. Before sending, it packs member, device,
 * locale, version and network details into one query-style string, encrypts it with XXTEA and adds
 * it to the caller's parameters as _secdata. After the parent class parses the compressed JSON
 * reply, a successful result is narrowed to its "data" element, and a non-null "list" inside it
 * adds a page model to responseAttachData. A failed result with code 4003 logs the app out.
 * Subclasses give the URL, call this processRequestResult first, then reshape responseData
 * further.
 */
package cn.gx189.esurfing.travel.requests;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.net.SXHttpClientBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.net.SXResponsePageModel;
import cn.com.altalix.android.utils.SXUtil;
import cn.com.altalix.android.utils.XXTEA;
import cn.gx189.esurfing.travel.Application;

import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.Map;

public class BaseDataRequest extends SXHttpClientBaseDataRequest 
{
	@Override
	protected byte getRequestMethod() 
	{
		return 1;
	}

	@Override
	protected Map<String, String> warpRequestParameters(Map<String, String> params) 
	{
		Application application = (Application) SXBaseApplication.getSharedInstance();
		// These defaults stay in place when there is no application instance, no logged-in member,
		// or unreadable manifest metadata.
		long memberid = 0;
		String app_from = "";
		int app_id = 0;
		String deviceToken = SXUtil.getDeviceIdentifier();		
		if(application != null)
		{
			if(application.loginMember != null)
			{
				memberid = application.loginMember.memberid;
			}
			
			// Any failure here, including a null metadata bundle, is caught, so app_from and
			// app_id keep their defaults.
			try 
			{
				ApplicationInfo ai = application.getApplicationContext().getPackageManager().getApplicationInfo(application.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				app_from = ai.metaData.getString("app_from");		
				app_id = ai.metaData.getInt("app_id");
			} 
			catch (Exception e) {
				
			}
		}		

		// Pairs are joined as key=value with &, e.g. "_memberid=0&_did=…", and each value is
		// appended exactly as it is.
		StringBuilder secdata = new StringBuilder();
		secdata.append("_memberid=").append(memberid);
		secdata.append("&_did=").append(SXUtil.getDeviceIdentifier());
		secdata.append("&_dname=").append(android.os.Build.BRAND); 		
		// Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
		secdata.append("&_requesttime=").append(System.currentTimeMillis()/1000);
		secdata.append("&_language=").append(Locale.getDefault().getLanguage());		
		secdata.append("&_version=").append(android.os.Build.VERSION.RELEASE);
		secdata.append("&_appversion=").append(SXUtil.getAppVersionName());
		secdata.append("&_model=").append(android.os.Build.MODEL);
		secdata.append("&_systemtype=").append("android");
		secdata.append("&_appid=").append(app_id);
		secdata.append("&_maid=").append(SXUtil.getDeviceMacAddress());
		secdata.append("&_from=").append(app_from);
		secdata.append("&_devicetoken=").append(deviceToken);
		secdata.append("&_network=").append(SXUtil.getNetworkType());

		String secdataStr = "";

		// If encryption throws, _secdata is sent as an empty string and the request still goes
		// out.
		try {
			secdataStr = XXTEA.encrypt(secdata.toString(), "XXTEA_KEY_PLACEHOLDER");
		} catch (Exception e) {

		}
		
		// The caller's map is changed in place and returned, so an existing _secdata entry is
		// overwritten.
		params.put("_secdata", secdataStr);
		return params;
	}

	@Override
	protected byte getResponseType() 
	{
		return SXRequestResult.SXRESPONSE_TYPE_COMPRESS_JSON;
	}

	@Override
	public void processRequestResult() {
		super.processRequestResult();
		if(requestResult.isResponseSuccess())
		{
			JsonElement jsonElement = (JsonElement) requestResult.responseData;
			// The inner "data" member replaces the whole envelope and is null if absent, so every
			// subclass reads responseData as this inner element.
			JsonElement dataJson = jsonElement.getAsJsonObject().get("data");
			requestResult.responseData = dataJson;
			
			/**分页**/
			if(dataJson!=null && dataJson.isJsonObject())
			{			
				// Only object-shaped data with a non-null "list" is treated as paged; array data,
				// such as the slide and recommendation replies, skips this.
				JsonElement dataJ = dataJson.getAsJsonObject().get("list");
				if(dataJ!=null && !dataJ.isJsonNull())
				{
					requestResult.responseAttachData = SXResponsePageModel.initWithDataDic(dataJson.getAsJsonObject());
				}		
			}
		}else
		{
			// Only code 4003 ends the session; other failure codes are left to the caller.
			if(requestResult.responseResult == 4003)
			{				
				Application application = (Application) Application.getSharedInstance();					
				application.logoutApp();							
			}		
		}
	}

}
