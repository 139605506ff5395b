/*
 * Calls the member API's logout endpoint; responseData stays as the inner "data" element set by
 * BaseDataRequest.
 */
package cn.gx189.esurfing.travel.requests.account;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class LogoutRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/member/api/logout";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
	}
}
