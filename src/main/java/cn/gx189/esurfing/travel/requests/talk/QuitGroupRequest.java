/*
 * Leaves a talk group, then clears local state for it: the group row, the logged-in member's link
 * to it and its messages, all keyed by the 'groupid' request parameter.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

public class QuitGroupRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/exit_group";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        // Local group data is removed whatever the server answered
        Application application = (Application) Application.getSharedInstance();
        // The id comes from the parameters sent, not the response, so they must carry 'groupid'.
        long groupId = SXStringUtils.toLong(this.requestParameters.get("groupid"));
        DataBaseCenter.getSharedInstance().getTalkGroupMgr().deleteTalkGroup(groupId, TalkGroupModel.TALK_GROUP_CALL_TYPE_GROUP);
        // Requires a logged-in member, since loginMember is read without a null check.
        DataBaseCenter.getSharedInstance().getTalkGroupMgr()
                .deleteMemberTalkGroup(application.loginMember.memberid, groupId);
        DataBaseCenter.getSharedInstance().talkGroupMessageMgr.deleteTalkGroupTalkGroupMessage(groupId, true);
    }

}
