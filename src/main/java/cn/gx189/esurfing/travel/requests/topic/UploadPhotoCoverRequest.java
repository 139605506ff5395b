/*
 * Uploads a cover photo to the shared talk-file upload endpoint and, on success, hands the caller
 * the reply as a JSON object.
 */
package cn.gx189.esurfing.travel.requests.topic;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class UploadPhotoCoverRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/common/api/upload_talk_file";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (requestResult.isResponseSuccess()) {

            JsonElement responseObject = (JsonElement) requestResult.responseData;
            // Converting to JsonObject lets callers read the reply's fields directly; a non-object
            // reply would throw here.
            requestResult.responseData = responseObject.getAsJsonObject();
        }
    }
}
