/*
 * Fetches recommended channels grouped into sections. On success, each element of the top-level
 * "data" array becomes a map holding its "title", its "styletype" and its "list" converted to
 * channel models, and the list of these maps replaces responseData. The number of groups is also
 * kept in size for callers to read through getSize.
 */
package cn.gx189.esurfing.travel.requests.channel;

import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetRecommandChannelsRequest extends BaseDataRequest {
	@Override
	public String getRequestUrl() {
		return "https://api.travel.example/channel/api/get_recommand_channels";
	}

	/**
	 * Stays 0 until a reply with at least one group is processed, because it is only set inside
	 * the loop.
	 */
	private int size;

	@Override
	public void processRequestResult() {
		super.processRequestResult();
		if (requestResult.isResponseSuccess()) {
			List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

			JsonElement responseObject = (JsonElement) requestResult.responseData;
			// Here "data" must itself be a JSON array, so the base class adds no page model for
			// this reply.
			JsonArray objects = responseObject.getAsJsonArray();
			for (JsonElement jsonElement : objects) {
				// Each group needs "title" and "styletype"; if either is absent, get returns null
				// and the call throws.
				String title = jsonElement.getAsJsonObject().get("title").getAsString();
				int styletype = jsonElement.getAsJsonObject().get("styletype").getAsInt();
				JsonArray arr = jsonElement.getAsJsonObject().getAsJsonArray("list");
				Map<String, Object> data = new HashMap<String, Object>();
				List<ChannelModel> list = new ArrayList<ChannelModel>();
				// The same total is written on every pass, e.g. 3 groups set size to 3 three
				// times.
				setSize(objects.size());
				for (JsonElement el : arr) {
					ChannelModel channelModel = (ChannelModel) ChannelModel.initWithDataDic(el.getAsJsonObject());
					list.add(channelModel);
				}
				// A group with an empty list keeps its title and styletype.
				data.put("title", title);
				data.put("list", list);
				data.put("styletype", styletype);
				listData.add(data);
			}
			requestResult.responseData = listData;
		}
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
