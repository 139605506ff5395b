/*
 * Points the base request at the talk service's server-lookup endpoint and keeps the response
 * exactly as the base class processed it.
 */
package cn.gx189.esurfing.travel.requests.commons;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class GetTalkServerRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/get_talk_server";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
    }

}
