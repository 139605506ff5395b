// Stand-in for the app's API server (api.travel.example): the talk endpoints of the replacement
// server — the chat server's address, the group basics, and the messages the chat relay kept.
package stubserver;

import com.google.gson.Gson;
import com.obtetia.chat.im.model.ChatMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * talk/api/{get_talk_server, create_group, get_groups, get_group_info, get_group_members,
 * get_history_messages, get_offline_messages, clear_offline_message}. The groups are kept in
 * {@link Groups}; the chat messages are kept here by {@link ChatRelay}: every chat message for the
 * history, and a copy per recipient who was not connected for the offline list.
 */
public final class TalkApi {
    private final ApiServer server;
    /** Every relayed chat message, in msgId order. */
    private final List<ChatMessage> history = new ArrayList<>();
    /** memberid → the copies addressed to that member while they were not connected. */
    private final Map<Long, List<ChatMessage>> offline = new HashMap<>();

    private TalkApi(ApiServer server) {
        this.server = server;
    }

    static void install(ApiServer s) {
        TalkApi t = s.addArea(new TalkApi(s));
        s.addArea(new Groups());
        s.route("talk/api/get_talk_server", t::getTalkServer);
        s.route("talk/api/create_group", t::createGroup);
        s.route("talk/api/get_groups", t::getGroups);
        s.route("talk/api/get_group_info", t::getGroupInfo);
        s.route("talk/api/get_group_members", t::getGroupMembers);
        s.route("talk/api/get_history_messages", t::getHistoryMessages);
        s.route("talk/api/get_offline_messages", t::getOfflineMessages);
        s.route("talk/api/clear_offline_message", t::clearOfflineMessage);
    }

    // ---- for the chat relay and the other areas (each takes the server's lock)

    /** The member ids of a group; empty when there is no such group. */
    public static List<Long> groupMembers(ApiServer s, long groupid) {
        synchronized (s) {
            return Groups.of(s).members(groupid);
        }
    }

    /** Whether id names a group (rather than a member). */
    public static boolean isGroup(ApiServer s, long id) {
        synchronized (s) {
            return Groups.of(s).group(id) != null;
        }
    }

    /** Keeps a relayed chat message for get_history_messages. */
    static void keep(ApiServer s, ChatMessage message) {
        synchronized (s) {
            s.area(TalkApi.class).history.add(message);
        }
    }

    /** Keeps the copy addressed to a member who is not connected, for get_offline_messages. */
    static void keepOffline(ApiServer s, long memberid, ChatMessage copy) {
        synchronized (s) {
            s.area(TalkApi.class).offline.computeIfAbsent(memberid, k -> new ArrayList<>()).add(copy);
        }
    }

    /** The messages held for a member until the app fetches and clears them. */
    public static List<ChatMessage> offlineMessages(ApiServer s, long memberid) {
        synchronized (s) {
            return new ArrayList<>(s.area(TalkApi.class).offline.getOrDefault(memberid, new ArrayList<>()));
        }
    }

    /** The members memberid exchanged one-to-one chat messages with, the most recent first. */
    static List<Long> chatPeers(ApiServer s, long memberid) {
        List<Long> peers = new ArrayList<>();
        synchronized (s) {
            List<ChatMessage> history = s.area(TalkApi.class).history;
            for (int i = history.size() - 1; i >= 0; i--) {
                ChatMessage m = history.get(i);
                long peer = m.getSenderId() == memberid ? m.getReceiverId() : m.getSenderId();
                if (m.getIsGroup() == 0 && (m.getSenderId() == memberid || m.getReceiverId() == memberid)
                        && !peers.contains(peer)) {
                    peers.add(peer);
                }
            }
        }
        return peers;
    }

    /** A copy of a message through its JSON, as it goes on the wire. */
    static ChatMessage copy(ChatMessage m) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(m), ChatMessage.class);
    }

    // ---- endpoints

    /** The chat relay's address: the host of the travel.api setting, and the relay's port. */
    private Object getTalkServer(Call call) {
        String host = "127.0.0.1";
        String api = System.getProperty("travel.api");
        if (api != null && !api.isEmpty()) {
            String h = URI.create(api).getHost();
            if (h != null) {
                host = h;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("text_ip", host);
        data.put("text_port", server.chatPort());
        return data;
    }

    private Object createGroup(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        String name = call.requireParam("name").trim();
        return Groups.of(server).create(me.memberid, name, call.param("cover", ""));
    }

    private Object getGroups(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        return page(Groups.of(server).groupsOf(me.memberid));
    }

    private Groups.Group requireGroup(Call call) throws ApiError {
        Groups.Group g = Groups.of(server).group(call.longParam("groupid"));
        if (g == null) {
            throw new ApiError(ApiError.NOT_FOUND, "群组不存在");
        }
        return g;
    }

    private Object getGroupInfo(Call call) throws ApiError {
        return requireGroup(call);
    }

    private Object getGroupMembers(Call call) throws ApiError {
        Groups.Group g = requireGroup(call);
        List<AccountApi.Member> list = new ArrayList<>();
        for (long id : Groups.of(server).members(g.groupid)) {
            AccountApi.Member m = server.area(AccountApi.class).member(id);
            if (m != null) {
                list.add(m);
            }
        }
        return page(list);
    }

    /**
     * The newest limit messages of a conversation older than msgId start (all when start is 0),
     * oldest first: a group's (isgroup 1, id = groupid) or the caller's with member id.
     */
    private Object getHistoryMessages(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        long id = call.longParam("id");
        boolean group = "1".equals(call.param("isgroup"));
        long start = call.longParam("start");
        int limit = call.intParam("limit") > 0 ? call.intParam("limit") : 20;
        List<ChatMessage> found = new ArrayList<>();
        for (ChatMessage m : history) {
            boolean inConversation = group
                    ? m.getIsGroup() == 1 && m.getReceiverId() == id
                    : m.getIsGroup() == 0 && (m.getSenderId() == me.memberid && m.getReceiverId() == id
                            || m.getSenderId() == id && m.getReceiverId() == me.memberid);
            if (inConversation && (start <= 0 || m.getMsgId() < start)) {
                found.add(m);
            }
        }
        List<ChatMessage> list = new ArrayList<>(found.subList(Math.max(0, found.size() - limit), found.size()));
        Map<String, Object> data = page(list);
        data.put("page", Math.max(1, call.intParam("page")));
        data.put("limit", limit);
        data.put("total", found.size());
        return data;
    }

    private Object getOfflineMessages(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        return page(offline.getOrDefault(me.memberid, new ArrayList<>()));
    }

    /** Drops the caller's offline messages up to msgid (all of them when msgid is absent). */
    private Object clearOfflineMessage(Call call) throws ApiError {
        AccountApi.Member me = call.requireMember();
        long upTo = call.param("msgid") == null ? Long.MAX_VALUE : call.longParam("msgid");
        List<ChatMessage> list = offline.get(me.memberid);
        if (list != null) {
            for (Iterator<ChatMessage> it = list.iterator(); it.hasNext();) {
                if (it.next().getMsgId() <= upTo) {
                    it.remove();
                }
            }
        }
        return null;
    }

    static Map<String, Object> page(List<?> list) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        data.put("page", 1);
        data.put("limit", list.size());
        data.put("total", list.size());
        return data;
    }
}
