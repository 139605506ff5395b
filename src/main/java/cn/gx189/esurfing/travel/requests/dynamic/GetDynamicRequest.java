/*
 * Fetches the dynamic feed and, on success, converts the 'list' array inside the response object
 * into a List of DynamicModel in server order; on failure responseData stays as the base class
 * left it.
 */
package cn.gx189.esurfing.travel.requests.dynamic;

import cn.gx189.esurfing.travel.model.DynamicModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class GetDynamicRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/common/api/get_dynamic_list";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            List<DynamicModel> listData = new ArrayList<DynamicModel>();
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // A missing 'list' key yields null here, so the payload must carry it; an empty array
            // yields an empty list.
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            for (JsonElement element : objects) {
                DynamicModel model = DynamicModel.initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }
            this.requestResult.responseData = listData;
        }
    }
}
