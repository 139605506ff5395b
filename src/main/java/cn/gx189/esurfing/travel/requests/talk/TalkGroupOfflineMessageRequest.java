/*
 * Downloads a talk group's offline messages, stores each one locally, records it as a conversation
 * and reports the highest message id seen. On success responseData becomes a long rather than JSON
 * or a list, so callers must read it that way.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obtetia.chat.im.model.ChatMessage;

public class TalkGroupOfflineMessageRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {
        return "http://api.travel.example/talk/api/get_offline_messages";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (requestResult.isResponseSuccess()) {
            long lastMsgId = 0;
            JsonElement responseObject = (JsonElement) requestResult.responseData;
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");

            Application application = (Application) Application.getSharedInstance();
            for (JsonElement element : objects) {
                System.out.println("element.getAsJsonObject():" + element.getAsJsonObject());
                ChatMessage chatMessage = (ChatMessage) ChatMessage.initWithDataDic(element.getAsJsonObject());
                // Status 3 is used while the app is in the background and status 4 otherwise.
                chatMessage.setStatus(application.isBackground ? 3
                        : 4);
                chatMessage.setReceiverUserId(application.loginMember.memberid);
                // Keeps a running maximum: ids 12, 30, 25 give 30, and an empty list leaves 0.
                if (lastMsgId <= chatMessage.getMsgId()) {
                    lastMsgId = chatMessage.getMsgId();
                }
                DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(chatMessage);
                TravelChatService.saveConversation(chatMessage);
            }

            requestResult.responseData = lastMsgId;
        }
    }
}
