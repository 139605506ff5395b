/*
 * Fetches the members of a group and, on success, saves each one locally, links it to the group
 * named by the 'groupid' request parameter, and returns them as a List of MemberModel in server
 * order.
 */
package cn.gx189.esurfing.travel.requests.talk;

import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class GetGroupMembersRequest extends BaseDataRequest {

    @Override
    public String getRequestUrl() {

        return "http://api.travel.example/talk/api/get_group_members";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (this.requestResult.isResponseSuccess()) {
            // Requires a logged-in member, since loginMember is read in the loop without a null
            // check.
            Application application = (Application) Application.getSharedInstance();
            List<MemberModel> listData = new ArrayList<MemberModel>();
            JsonElement responseObject = (JsonElement) this.requestResult.responseData;
            JsonArray objects = responseObject.getAsJsonObject().getAsJsonArray("list");
            // The group id is read from the parameters sent with the request, not from the
            // response, so those parameters must include 'groupid'.
            long groupId = SXStringUtils.toLong(this.requestParameters.get("groupid"));

            for (JsonElement element : objects) {
                MemberModel model = (MemberModel) MemberModel.initWithDataDic(element.getAsJsonObject());
                // The logged-in member is not stored or listed as a group member
                if (application.loginMember.memberid != model.getMemberid()) {
                    DataBaseCenter.getSharedInstance().memberMgr.saveMemberModel(model);
                    // Join time is stored as 0 for these members.
                    DataBaseCenter.getSharedInstance().talkGroupMgr.saveMemberTalkGroup(model.memberid, groupId, 0);
                    listData.add(model);
                }
            }
            this.requestResult.responseData = listData;

        }
    }

}
