/*
 * Sends a channel update to the same modify-channel endpoint as ModifyChannelRequest; on success
 * it reassigns responseData to the inner "data" element already stored there.
 */
package cn.gx189.esurfing.travel.requests.channel;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class ToSetChannelCoverRequest extends BaseDataRequest {

	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/channel/api/modify_channel";
	}
	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
		if(requestResult.isResponseSuccess())
		{
			JsonElement responseObject = (JsonElement) requestResult.responseData;
			requestResult.responseData =  responseObject;
		}
	}
	

}
