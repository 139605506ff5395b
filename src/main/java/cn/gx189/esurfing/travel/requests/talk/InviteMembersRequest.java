/*
 * Sends a member invitation for a group and returns the response as the base class processed it,
 * storing nothing locally.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class InviteMembersRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/invite_members";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();

    }

}
