/*
 * Sends a mobile-number change over HTTPS; callers receive the response exactly as the base class
 * processed it.
 */
package cn.gx189.esurfing.travel.requests.member;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ModifyUserMobileRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "https://api.travel.example/member/api/modify_mobile";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
    }
}
