/*
 * Points the shared base request at the version-check endpoint and leaves the response as the base
 * class processed it.
 */
package cn.gx189.esurfing.travel.requests.commons;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class CheckVersionRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/common/api/check_version";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
    }

}
