/*
 * Sends a create-topic call and, when it succeeds, turns the JSON reply into a model object for
 * the caller.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class CreateTopicRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/channel/api/create_topic";
    }


    @Override
    public void processRequestResult() {
        super.processRequestResult();

        if (requestResult.isResponseSuccess()) {

            JsonElement responseObject = (JsonElement) requestResult.responseData;
            // The reply must be a JSON object; it is parsed through MemberModel.initWithDataDic,
            // and the result replaces the raw element.
            requestResult.responseData = MemberModel.initWithDataDic(responseObject.getAsJsonObject());
        }
    }
}
