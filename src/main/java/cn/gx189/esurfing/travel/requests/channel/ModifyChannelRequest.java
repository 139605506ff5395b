/*
 * Calls the channel API's modify-channel endpoint; responseData stays as the inner "data" element
 * set by BaseDataRequest.
 */
package cn.gx189.esurfing.travel.requests.channel;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ModifyChannelRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/channel/api/modify_channel";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
	}
}
