/*
 * Names the server endpoint that clears a talk group's offline messages, and leaves result
 * handling entirely to the base request class.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class TalkGroupClearOfflineMessageRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/talk/api/clear_offline_message";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
    }
}
