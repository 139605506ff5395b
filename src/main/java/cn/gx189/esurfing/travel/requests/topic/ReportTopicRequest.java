/*
 * Files a complaint through the widget complain endpoint, with the reply handled only by the base
 * class.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ReportTopicRequest extends BaseDataRequest {
  @Override
  public String getRequestUrl() {
    return "http://api.travel.example/widget/api/complain";
  }

  @Override
  public void processRequestResult() {
    super.processRequestResult();
  }
}
