/*
 * Fetches slideshow items from the widget API and, on success, replaces responseData with a list
 * of slide models built from each element of the inner "data" array.
 */
package cn.gx189.esurfing.travel.requests.channel;

import cn.gx189.esurfing.travel.model.SlideModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class SlideShowRequest extends BaseDataRequest {

	@Override
	public String getRequestUrl() {

		return "https://api.travel.example/widget/api/get_slides";
	}

	@Override
	public void processRequestResult() 
	{
		super.processRequestResult();
		if(requestResult.isResponseSuccess())
		{			
			List<SlideModel> listData = new ArrayList<SlideModel>();
			JsonElement responseObject = (JsonElement) requestResult.responseData;
			// "data" must be a JSON array here, not an object holding a list, and every element
			// must be an object.
			JsonArray jsonArr = responseObject.getAsJsonArray();			
			for (JsonElement jsonElement : jsonArr)
			{
				SlideModel model = (SlideModel) SlideModel.initWithDataDic(jsonElement.getAsJsonObject());
				listData.add(model);
			}
			requestResult.responseData = listData;
		}
	}
}
