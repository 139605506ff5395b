/*
 * Fetches a talk group's message history and replaces the raw JSON reply with a list of chat
 * messages. Each parsed message is marked status 4, given the logged-in member as receiver and
 * saved through the shared database center before being added to the list.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obtetia.chat.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class TalkGroupHistoryMessageRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/talk/api/get_history_messages";
    }

    @Override
    public void processRequestResult() {
        // The base processing runs first because it sets the success flag and leaves the JSON in
        // responseData, which is read below.
        super.processRequestResult();
        if (requestResult.isResponseSuccess()) {
            List<ChatMessage> listData = new ArrayList<ChatMessage>();
            JsonElement responseObject = (JsonElement) requestResult.responseData;
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");

            Application application = (Application) Application.getSharedInstance();
            for (JsonElement element : objects) {
                ChatMessage chatMessage = (ChatMessage) ChatMessage.initWithDataDic(element.getAsJsonObject());
                // Entries that fail to parse are skipped, so the returned list can be shorter than
                // the server's array.
                if (chatMessage != null) {
                    chatMessage.setStatus(4);
                    chatMessage.setReceiverUserId(application.loginMember.memberid);
                    DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(chatMessage);
                    listData.add(chatMessage);
                }
            }
            // On failure this is never reached, and responseData keeps whatever the base class
            // left there.
            requestResult.responseData = listData;
        }
    }
}
