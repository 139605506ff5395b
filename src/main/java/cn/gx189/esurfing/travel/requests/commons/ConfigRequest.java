/*
 * Points the shared base request at the common config endpoint and leaves its response as the base
 * class processed it.
 */
package cn.gx189.esurfing.travel.requests.commons;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class ConfigRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/common/api/config";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
    }

}
