/*
 * Uploads a video to the shared talk-file upload endpoint, logs the raw reply and hands it back as
 * a JSON object.
 */
package cn.gx189.esurfing.travel.requests.topic;

import android.util.Log;

import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class UploadVideoRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/common/api/upload_talk_file";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        // Logs the raw response at error level under the tag "file" before it is converted.
        Log.e("file", "--------------" + requestResult.responseData);
        // No success check guards this, so responseData is cast and converted whatever the
        // outcome.
        JsonElement responseObject = (JsonElement) requestResult.responseData;
        requestResult.responseData = responseObject.getAsJsonObject();
    }
}
