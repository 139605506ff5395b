/*
 * Fetches the specials list and, on success, converts the 'list' array in the response object into
 * a List of SpecialModel, one per element in server order.
 */
package cn.gx189.esurfing.travel.requests.special;

import cn.gx189.esurfing.travel.model.SpecialModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class GetspecialListRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/special/api/get_specials";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            List<SpecialModel> listData = new ArrayList<SpecialModel>();

            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // A payload that is not an object, or that lacks 'list', fails here or in the loop; an
            // empty array gives an empty list.
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            for (JsonElement element : objects) {
                SpecialModel model = (SpecialModel) SpecialModel.initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }
            this.requestResult.responseData = listData;
        }
    }

}
