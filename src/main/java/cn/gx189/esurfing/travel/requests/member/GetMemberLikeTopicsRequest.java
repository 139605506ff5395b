/*
 * Fetches the member's liked topics and, on success, maps each entry of the response object's
 * 'list' array to a TopicModel, replacing responseData with that List in server order.
 */
package cn.gx189.esurfing.travel.requests.member;

import android.util.Log;

import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class GetMemberLikeTopicsRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/channel/api/get_dig_topics";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();

        // Logs the payload at error level before the success check, so it is written for failed
        // responses too and before the list conversion replaces it.
        Log.e("list", " this.requestResult.responseData-----------------" + this.requestResult.responseData);

        if (this.requestResult.isResponseSuccess()) {
            List<TopicModel> listData = new ArrayList<TopicModel>();
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            for (JsonElement element : objects) {
                TopicModel model = (TopicModel) TopicModel.initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }
            this.requestResult.responseData = listData;
        }
    }

}
