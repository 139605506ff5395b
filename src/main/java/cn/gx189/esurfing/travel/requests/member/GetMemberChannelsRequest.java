/*
 * Requests the member statistics endpoint and, on success, narrows the payload to a JsonObject for
 * callers; failure responses are left untouched.
 */
package cn.gx189.esurfing.travel.requests.member;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class GetMemberChannelsRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/member/api/stat";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // A payload that is not a JSON object throws IllegalStateException.
            this.requestResult.responseData = responseObject.getAsJsonObject();
        }
    }

}
