/*
 * Creates a talk group and, on success, builds a TalkGroupModel from the response, marks it as a
 * visible group, stamps both times with the current time and saves it locally. When a member is
 * logged in, it also records that member's link to the new group, then returns the model as
 * responseData.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.com.altalix.android.SXBaseApplication;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonElement;

public class CreateGroupRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/create_group";
    }

    @Override
    public void processRequestResult() {

        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            TalkGroupModel talkGroupModel = (TalkGroupModel) TalkGroupModel.initWithDataDic(responseObject
                    .getAsJsonObject());
            talkGroupModel.type = TalkGroupModel.TALK_GROUP_CALL_TYPE_GROUP;
            talkGroupModel.display = TalkGroupModel.TALK_GROUP_CALL_DISPLAY_SHOW;
            // Times are stored in whole seconds, so 12345 ms becomes 12 and the remainder is
            // dropped.
            talkGroupModel.updatetime = System.currentTimeMillis() / 1000;
            talkGroupModel.createtime = System.currentTimeMillis() / 1000;
            // The group row is saved before the membership link that refers to its groupid.
            DataBaseCenter.getSharedInstance().getTalkGroupMgr().saveTalkGroup(talkGroupModel);

            Application application = (Application) SXBaseApplication.getSharedInstance();
            // Skips the link when nobody is logged in or the member id is not positive.
            if (application.loginMember != null && application.loginMember.memberid > 0) {
                DataBaseCenter
                        .getSharedInstance()
                        .getTalkGroupMgr()
                        .saveMemberTalkGroup(application.loginMember.memberid, talkGroupModel.groupid,
                                talkGroupModel.jointime);
            }

            this.requestResult.responseData = talkGroupModel;
        }

    }

}
