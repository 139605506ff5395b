/*
 * Fetches the members who viewed a topic and hands them back as a list of MemberModel in place of
 * the raw JSON.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class GetTopicsBrowseRequest extends BaseDataRequest {
    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/channel/api/get_topic_view_members";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (requestResult.isResponseSuccess()) {

            List<MemberModel> listData = new ArrayList<MemberModel>();
            JsonElement responseObject = (JsonElement) requestResult.responseData;
            // The reply must be an object holding a "list" array.
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            // Every entry is added, including a null parse result, so the list keeps the server's
            // order and length.
            for (JsonElement element : objects) {
                MemberModel model = (MemberModel) MemberModel.initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }

            // On failure this is skipped, and responseData keeps what the base class left there.
            requestResult.responseData = listData;
        }
    }
}
