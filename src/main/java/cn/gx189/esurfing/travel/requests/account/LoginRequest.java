/*
 * Logs a member in through the member API and, on success, turns the inner "data" object into a
 * member model stored as responseData.
 */
package cn.gx189.esurfing.travel.requests.account;

import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class LoginRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/member/api/login";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
		if(requestResult.isResponseSuccess())
		{
			JsonElement responseObject = (JsonElement) requestResult.responseData;
			// A missing or non-object "data" makes getAsJsonObject throw, so a successful reply
			// must carry an object here.
			requestResult.responseData = MemberModel.initWithDataDic(responseObject.getAsJsonObject());
		}
	}
}
