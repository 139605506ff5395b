/*
 * Fetches one talk group's details and, on success, replaces the payload with a TalkGroupModel
 * built from the response object.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class GetTalkGroupInformationRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/get_group_info";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;

            // Unlike group creation and listing, this neither sets type or display nor saves the
            // model locally.
            this.requestResult.responseData = TalkGroupModel.initWithDataDic(responseObject.getAsJsonObject());
        }

    }

}
