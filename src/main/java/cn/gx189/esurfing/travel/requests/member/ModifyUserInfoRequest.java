/*
 * Sends a profile update over HTTPS and, on success, replaces the payload with a MemberModel built
 * from the object the server returns.
 */
package cn.gx189.esurfing.travel.requests.member;

import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class ModifyUserInfoRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "https://api.travel.example/member/api/modify_member";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // Same conversion as the profile fetch request, so both hand callers a MemberModel.
            this.requestResult.responseData = MemberModel.initWithDataDic(responseObject.getAsJsonObject());
        }

    }
}
