/*
 * Sends a group modification and leaves the response as the base class processed it, with no local
 * storage update.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ModifyGroupRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/modify_group";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
    }

}
