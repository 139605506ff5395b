/*
 * Calls the member API's forget-password endpoint; responseData stays as the inner "data" element
 * set by BaseDataRequest.
 */
package cn.gx189.esurfing.travel.requests.account;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ForgetPasswordRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/member/api/forget_password";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
	}
}
