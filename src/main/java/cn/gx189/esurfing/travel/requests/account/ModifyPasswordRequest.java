/*
 * Calls the member API's modify-password endpoint; responseData stays as the inner "data" element
 * set by BaseDataRequest.
 */
package cn.gx189.esurfing.travel.requests.account;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ModifyPasswordRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/member/api/modify_password";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
	}
}
