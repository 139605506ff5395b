/*
 * Deletes a topic through the delete-topic endpoint, with the reply handled only by the base
 * request class.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class RemoveTopicRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/channel/api/delete_topic";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
    }
}
