// Stand-in for the app's API server (api.travel.example): the talk group endpoints beyond the basics
// of TalkApi — change, quit, invite, join and search a group — and the member pickers' lists.
package stubserver;

import cn.com.altalix.android.utils.ZLibUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * talk/api/{modify_group, exit_group, invite_members, join_group, search_group} over the
 * {@link Groups} store, and member/api/{recent_contact, phone_contact_check}. An invited member
 * becomes a member at once and finds the invite in the dynamic feed ({@link FeedApi}).
 */
final class GroupApi {
    private GroupApi() {
    }

    static void install(ApiServer s) {
        s.route("talk/api/modify_group", GroupApi::modifyGroup);
        s.route("talk/api/exit_group", GroupApi::exitGroup);
        s.route("talk/api/invite_members", GroupApi::inviteMembers);
        s.route("talk/api/join_group", GroupApi::joinGroup);
        s.route("talk/api/search_group", GroupApi::searchGroup);
        s.route("member/api/recent_contact", GroupApi::recentContact);
        s.route("member/api/phone_contact_check", GroupApi::phoneContactCheck);
    }

    private static Groups.Group requireGroup(Call call) throws ApiError {
        Groups.Group g = Groups.of(call.server()).group(call.longParam("groupid"));
        if (g == null) {
            throw new ApiError(ApiError.NOT_FOUND, "群组不存在");
        }
        return g;
    }

    /** The owner alone renames the group and changes its cover. */
    private static Object modifyGroup(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        Groups.Group g = requireGroup(call);
        if (g.owenid != me.memberid) {
            throw new ApiError(ApiError.FAILED, "只有群主可以修改群组信息");
        }
        g.name = call.requireParam("name").trim();
        g.cover = call.param("cover", "");
        g.updatetime = System.currentTimeMillis() / 1000;
        return null;
    }

    private static Object exitGroup(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        Groups.Group g = requireGroup(call);
        if (!Groups.of(call.server()).removeMember(g.groupid, me.memberid)) {
            throw new ApiError(ApiError.FAILED, "你不在这个群组中");
        }
        ChatRelay.memberChanged(call.server(), g.groupid, me, false);
        return null;
    }

    /** Adds the members named by id ("1,2,") and by registered mobile ("m1,m2,"); each new one is told in the feed. */
    private static Object inviteMembers(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        Groups.Group g = requireGroup(call);
        Groups groups = Groups.of(call.server());
        if (!groups.isMember(g.groupid, me.memberid)) {
            throw new ApiError(ApiError.FAILED, "你不在这个群组中");
        }
        AccountApi accounts = call.server().area(AccountApi.class);
        Set<AccountApi.Member> invitees = new LinkedHashSet<>();
        for (String id : call.param("memberids", "").split(",")) {
            AccountApi.Member m = accounts.member(Call.toLong(id));
            if (m != null) {
                invitees.add(m);
            }
        }
        for (String mobile : call.param("mobiles", "").split(",")) {
            AccountApi.Member m = mobile.trim().isEmpty() ? null : accounts.memberByMobile(mobile.trim());
            if (m != null) {
                invitees.add(m);
            }
        }
        for (AccountApi.Member m : invitees) {
            if (!groups.isMember(g.groupid, m.memberid)) {
                groups.addMember(g.groupid, m.memberid);
                FeedApi.invited(call.server(), m.memberid, me, g);
                ChatRelay.memberChanged(call.server(), g.groupid, m, true);
            }
        }
        return null;
    }

    private static Object joinGroup(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        Groups.Group g = requireGroup(call);
        if (!Groups.of(call.server()).isMember(g.groupid, me.memberid)) {
            Groups.of(call.server()).addMember(g.groupid, me.memberid);
            ChatRelay.memberChanged(call.server(), g.groupid, me, true);
        }
        return null;
    }

    /** Groups whose name holds the key or whose id is the key; 404 when none. */
    private static Object searchGroup(Call call) throws ApiError {
        String key = call.requireParam("key").trim();
        List<Groups.Group> found = new ArrayList<>();
        for (Groups.Group g : Groups.of(call.server()).all()) {
            if (g.name.contains(key) || String.valueOf(g.groupid).equals(key)) {
                found.add(g);
            }
        }
        if (found.isEmpty()) {
            throw new ApiError(ApiError.NOT_FOUND, "没有找到相关群组");
        }
        return TalkApi.page(found);
    }

    /**
     * The members the caller shared conversations with: those they chatted with one to one, the
     * most recent first, then those of their groups, the newest group first.
     */
    private static Object recentContact(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        Groups groups = Groups.of(call.server());
        AccountApi accounts = call.server().area(AccountApi.class);
        Set<AccountApi.Member> contacts = new LinkedHashSet<>();
        for (long id : TalkApi.chatPeers(call.server(), me.memberid)) {
            AccountApi.Member m = accounts.member(id);
            if (m != null) {
                contacts.add(m);
            }
        }
        List<Groups.Group> mine = groups.groupsOf(me.memberid);
        for (int i = mine.size() - 1; i >= 0; i--) {
            for (long id : groups.members(mine.get(i).groupid)) {
                AccountApi.Member m = accounts.member(id);
                if (m != null && id != me.memberid) {
                    contacts.add(m);
                }
            }
        }
        return TalkApi.page(new ArrayList<>(contacts));
    }

    /** The registered members among the mobiles, sent as Base64 of zlib of "n1,n2,...,". */
    private static Object phoneContactCheck(Call call) throws ApiError {
        call.requireMember();
        String text;
        try {
            text = new String(ZLibUtil.decompress(Base64.getMimeDecoder().decode(call.requireParam("mobiles"))),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ApiError.FAILED, "通讯录数据无法读取");
        }
        AccountApi accounts = call.server().area(AccountApi.class);
        Set<AccountApi.Member> found = new LinkedHashSet<>();
        for (String mobile : text.split(",")) {
            AccountApi.Member m = mobile.trim().isEmpty() ? null : accounts.memberByMobile(mobile.trim());
            if (m != null) {
                found.add(m);
            }
        }
        return TalkApi.page(new ArrayList<>(found));
    }
}
