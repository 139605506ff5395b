/*
 * Searches talk groups and, on success, returns a List of TalkGroupModel built from the response's
 * 'list' array, in server order.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SearchGroupRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/search_group";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            List<TalkGroupModel> listData = new ArrayList<TalkGroupModel>();
            // Casts responseData straight to JsonObject, so the base processing must leave an
            // object there.
            JsonArray objects = ((JsonObject) this.requestResult.responseData).getAsJsonArray("list");
            for (JsonElement element : objects) {
                TalkGroupModel talkGroupModel = (TalkGroupModel) TalkGroupModel.initWithDataDic(element
                        .getAsJsonObject());
                // Unlike group listing, results are neither saved locally nor given a type or
                // display value, so search hits stay out of the store.
                listData.add(talkGroupModel);
            }
            this.requestResult.responseData = listData;
        }
    }

}
