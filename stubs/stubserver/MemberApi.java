// Stand-in for the app's API server (api.travel.example): the member centre — a member's counts,
// their posted and liked topics, and the channels they created.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * member/api/stat, channel/api/{get_member_topics, get_dig_topics, get_member_channels}, over the
 * member store (AccountApi), the groups (Groups), the channels (ChannelApi) and the topics
 * (TopicApi). Without a "memberid" parameter they answer for the caller.
 */
final class MemberApi {
    private MemberApi() {
    }

    static void install(ApiServer s) {
        s.route("member/api/stat", MemberApi::stat);
        s.route("channel/api/get_member_topics", call -> page(call, TopicApi.memberTopics(call.server(), memberid(call), call.memberId())));
        s.route("channel/api/get_dig_topics", call -> page(call, TopicApi.likedTopics(call.server(), memberid(call), call.memberId())));
        s.route("channel/api/get_member_channels", MemberApi::memberChannels);
    }

    /** The caller's counts: {memberid, talk_groups, channels, topics}. */
    private static Object stat(Call call) throws ApiError {
        long memberid = call.requireMember().memberid;
        ApiServer s = call.server();
        JsonObject o = new JsonObject();
        o.addProperty("memberid", memberid);
        o.addProperty("talk_groups", Groups.of(s).groupsOf(memberid).size());
        o.addProperty("channels", ChannelApi.channelsByCreator(s, memberid, memberid).size());
        o.addProperty("topics", TopicApi.memberTopics(s, memberid, memberid).size());
        return o;
    }

    /** The channels the member created, newest first: {list}. */
    private static Object memberChannels(Call call) throws ApiError {
        JsonArray arr = new JsonArray();
        for (JsonObject c : ChannelApi.channelsByCreator(call.server(), memberid(call), call.memberId())) {
            arr.add(c);
        }
        return ChannelApi.list(arr);
    }

    /** The member asked for: the "memberid" parameter, else the caller (4003 when none). */
    private static long memberid(Call call) throws ApiError {
        if (call.longParam("memberid") > 0) {
            return call.longParam("memberid");
        }
        return call.requireMember().memberid;
    }

    /**
     * One page of topics: {list, page, limit, count, total, start, end} (start and end: the indexes
     * of the page's first and after-last topic). No topic at all answers result 0, which the member
     * pages show as their empty picture.
     */
    private static Object page(Call call, List<JsonObject> all) throws ApiError {
        if (all.isEmpty()) {
            throw new ApiError(ApiError.FAILED, "暂无话题");
        }
        int page = Math.max(1, call.intParam("page"));
        int limit = call.intParam("limit") > 0 ? call.intParam("limit") : 30;
        int start = Math.min(all.size(), (page - 1) * limit);
        int end = Math.min(all.size(), page * limit);
        JsonArray arr = new JsonArray();
        for (JsonObject t : all.subList(start, end)) {
            arr.add(t);
        }
        JsonObject data = ChannelApi.list(arr);
        data.addProperty("page", page);
        data.addProperty("limit", limit);
        data.addProperty("count", arr.size());
        data.addProperty("total", all.size());
        data.addProperty("start", start);
        data.addProperty("end", end);
        return data;
    }
}
