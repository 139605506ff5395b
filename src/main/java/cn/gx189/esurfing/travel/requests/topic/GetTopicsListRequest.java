/*
 * Fetches a channel's topics and hands them back as a list of TopicModel in place of the raw JSON
 * reply.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class GetTopicsListRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/channel/api/get_channel_topics";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();

        if (requestResult.isResponseSuccess()) {

            List<TopicModel> listData = new ArrayList<TopicModel>();
            JsonElement responseObject = (JsonElement) requestResult.responseData;
            // The reply must be an object holding a "list" array.
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            // Every entry is added, including a null parse result, so the list keeps the server's
            // order and length.
            for (JsonElement element : objects) {
                TopicModel model = (TopicModel) TopicModel.initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }

            // On failure this is skipped, and responseData keeps what the base class left there.
            requestResult.responseData = listData;
        }
    }
}
