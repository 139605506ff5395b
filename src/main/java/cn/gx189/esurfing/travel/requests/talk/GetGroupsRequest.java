/*
 * Fetches talk groups and syncs the local store with them. On success each 'list' entry becomes a
 * TalkGroupModel marked as a visible group; it is saved, linked to the logged-in member with its
 * join time, and its id is collected. After the loop the collected ids go to
 * removeMemberTalkGroupsForUpdate, and the list of models replaces responseData.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.com.altalix.android.SXBaseApplication;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GetGroupsRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/get_groups";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            List<TalkGroupModel> listData = new ArrayList<TalkGroupModel>();

            // Casts responseData straight to JsonObject, so the base processing must leave an
            // object there on success.
            JsonArray objects = ((JsonObject) this.requestResult.responseData).getAsJsonArray("list");
            List<Long> groupIds = new ArrayList<Long>();
            Application application = (Application) SXBaseApplication.getSharedInstance();
            for (JsonElement element : objects) {
                TalkGroupModel talkGroupModel = (TalkGroupModel) TalkGroupModel.initWithDataDic(element
                        .getAsJsonObject());
                talkGroupModel.type = TalkGroupModel.TALK_GROUP_CALL_TYPE_GROUP;
                talkGroupModel.display = TalkGroupModel.TALK_GROUP_CALL_DISPLAY_SHOW;
                DataBaseCenter.getSharedInstance().getTalkGroupMgr().saveTalkGroup(talkGroupModel);
                if (application.loginMember != null && application.loginMember.memberid > 0) {
                    DataBaseCenter
                            .getSharedInstance()
                            .getTalkGroupMgr()
                            .saveMemberTalkGroup(application.loginMember.memberid, talkGroupModel.groupid,
                                    talkGroupModel.jointime);
                }
                groupIds.add(talkGroupModel.getGroupid());
                listData.add(talkGroupModel);
            }
            // Runs once after the loop with every id from this response, an empty list when the
            // server returns none. It requires a logged-in member, since loginMember is read here
            // without the loop's null check.
            DataBaseCenter.getSharedInstance().talkGroupMgr
                    .removeMemberTalkGroupsForUpdate(application.loginMember.memberid, groupIds);
            this.requestResult.responseData = listData;

        }
    }

}
