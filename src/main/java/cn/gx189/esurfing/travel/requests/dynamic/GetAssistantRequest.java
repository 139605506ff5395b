/*
 * Fetches the assistant menus and, on success, replaces the raw JSON payload with a List of
 * AssistantMenuModel built from each array element in server order. Unlike the other list requests
 * here, the payload itself is the array, not an object that holds one under a 'list' key.
 */
package cn.gx189.esurfing.travel.requests.dynamic;

import cn.gx189.esurfing.travel.model.AssistantMenuModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class GetAssistantRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/widget/api/assistant_menus";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            List<AssistantMenuModel> listData = new ArrayList<AssistantMenuModel>();
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // Expects a top-level JSON array; an object payload throws IllegalStateException here.
            JsonArray objects = responseObject.getAsJsonArray();
            for (JsonElement element : objects) {
                AssistantMenuModel model = (AssistantMenuModel) AssistantMenuModel
                        .initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }
            this.requestResult.responseData = listData;
        }
    }
}
