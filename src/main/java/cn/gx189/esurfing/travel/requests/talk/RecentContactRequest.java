/*
 * Fetches recent contacts and, on success, converts the response object's 'list' array into a List
 * of MemberModel in server order, replacing the raw JSON; failure leaves responseData as the base
 * class set it.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class RecentContactRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/member/api/recent_contact";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            List<MemberModel> listData = new ArrayList<MemberModel>();
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // An empty array gives an empty list; a payload without 'list' makes the loop throw
            // NullPointerException.
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            for (JsonElement element : objects) {
                MemberModel model = (MemberModel) MemberModel.initWithDataDic(element.getAsJsonObject());
                listData.add(model);
            }
            this.requestResult.responseData = listData;
        }
    }

}
