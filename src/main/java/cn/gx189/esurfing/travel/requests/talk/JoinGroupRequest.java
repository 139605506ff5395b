/*
 * Sends a join-group request; the success branch does nothing, so callers get the base class's
 * processed response unchanged.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class JoinGroupRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/join_group";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
        }
    }

}
