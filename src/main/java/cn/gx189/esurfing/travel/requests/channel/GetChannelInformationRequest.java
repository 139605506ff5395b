/*
 * Fetches one channel's details and, on success, turns the inner "data" object into a channel
 * model stored as responseData.
 */
package cn.gx189.esurfing.travel.requests.channel;

import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class GetChannelInformationRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/channel/api/get_channel";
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
			requestResult.responseData = ChannelModel.initWithDataDic(responseObject.getAsJsonObject());
		}
	}
}
