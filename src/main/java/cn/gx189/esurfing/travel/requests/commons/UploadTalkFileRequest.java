/*
 * Targets the talk-file upload endpoint and, on success, narrows the raw JSON payload to a
 * JsonObject so callers can read its fields directly.
 */
package cn.gx189.esurfing.travel.requests.commons;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class UploadTalkFileRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/common/api/upload_talk_file";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            // Throws IllegalStateException if the payload is a JSON array or primitive rather than
            // an object.
            this.requestResult.responseData = responseObject.getAsJsonObject();
        }
    }
}
