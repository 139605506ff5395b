/*
 * Targets the SMS-sending endpoint over HTTPS and keeps the base class's processed response with
 * no further conversion.
 */
package cn.gx189.esurfing.travel.requests.commons;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class SendSmsRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "https://api.travel.example/common/api/send_sms";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
    }

}
