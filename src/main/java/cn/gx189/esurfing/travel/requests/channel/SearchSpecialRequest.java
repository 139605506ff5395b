/*
 * Searches specials and, on success, replaces responseData with a list of special models built
 * from the "list" array inside the inner "data" object.
 */
package cn.gx189.esurfing.travel.requests.channel;

import cn.gx189.esurfing.travel.model.SpecialModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class SearchSpecialRequest extends BaseDataRequest 
{
	@Override
	public String getRequestUrl() 
	{
		return "https://api.travel.example/special/api/search_special";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
		if(requestResult.isResponseSuccess())
		{
			List<SpecialModel> listData = new ArrayList<SpecialModel>();
			JsonElement responseObject = (JsonElement) requestResult.responseData;
			// Gson returns null for a missing "list", which makes the loop throw; an empty array
			// gives an empty list, and page details stay in responseAttachData from the base
			// class.
			JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");			
			for (JsonElement jsonElement : objects)
			{
				SpecialModel model = (SpecialModel) SpecialModel.initWithDataDic(jsonElement.getAsJsonObject());
				listData.add(model);
			}
			requestResult.responseData = listData;
		}
	}
}
