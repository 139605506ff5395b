/*
 * Posts a topic view to the add-views endpoint, with the reply handled only by the base request
 * class.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class AddBrowseTopicRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/channel/api/topic_add_views";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
    }
}
