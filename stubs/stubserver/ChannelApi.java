// Stand-in for the app's API server (api.travel.example): the channel area — channels created by
// members, their collections and searches, the recommended groups, and the operator's specials and
// slides from the data file.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * channel/api/{create_channel, get_channel, get_channel_online_members, modify_channel,
 * collect_channel, remove_collect_channel, delete_channel, get_collect_channels, search_channels,
 * get_recommand_channels}, widget/api/get_slides, special/api/{get_specials, search_special}.
 */
public final class ChannelApi {
    /** A stored channel. */
    static final class Channel {
        long channelid;
        String name = "";
        String introduce = "";
        String cover = "";
        int type;
        long memberid;
        long createtime;
        long updatetime;
        /** Members who collected it, in order. */
        final Set<Long> collectors = new LinkedHashSet<>();
        /** Members who opened it (its topic list), in order. */
        final Set<Long> visitors = new LinkedHashSet<>();
    }

    private final ApiServer server;
    private final Map<Long, Channel> channels = new LinkedHashMap<>();
    private long nextChannelId = 101;

    private ChannelApi(ApiServer server) {
        this.server = server;
    }

    static void install(ApiServer s) {
        ChannelApi a = s.addArea(new ChannelApi(s));
        s.route("channel/api/create_channel", a::createChannel);
        s.route("channel/api/get_channel", a::getChannel);
        s.route("channel/api/get_channel_online_members", a::getOnlineMembers);
        s.route("channel/api/modify_channel", a::modifyChannel);
        s.route("channel/api/collect_channel", a::collectChannel);
        s.route("channel/api/remove_collect_channel", a::removeCollectChannel);
        s.route("channel/api/delete_channel", a::deleteChannel);
        s.route("channel/api/get_collect_channels", a::getCollectChannels);
        s.route("channel/api/search_channels", a::searchChannels);
        s.route("channel/api/get_recommand_channels", a::getRecommandChannels);
        s.route("widget/api/get_slides", call -> call.server().operator().get("slides"));
        s.route("special/api/get_specials", call -> list(call.server().operator().getAsJsonArray("specials")));
        s.route("special/api/search_special", ChannelApi::searchSpecial);
    }

    // ---- for the other areas

    /** The channels a member created, newest first, as the app reads them (iscollect for viewer). */
    public static List<JsonObject> channelsByCreator(ApiServer s, long memberid, long viewer) {
        ChannelApi a = s.area(ChannelApi.class);
        List<JsonObject> out = new ArrayList<>();
        for (Channel c : a.newestFirst()) {
            if (c.memberid == memberid) {
                out.add(a.json(c, viewer));
            }
        }
        return out;
    }

    /** Stores a channel made by a member, as create_channel does; answers its id. */
    public static long createChannel(ApiServer s, long memberid, String name, String introduce) {
        ChannelApi a = s.area(ChannelApi.class);
        Channel c = new Channel();
        c.channelid = a.nextChannelId++;
        c.name = name;
        c.introduce = introduce;
        c.memberid = memberid;
        c.createtime = System.currentTimeMillis() / 1000;
        c.updatetime = c.createtime;
        a.channels.put(c.channelid, c);
        return c.channelid;
    }

    /** The channel as the app reads it, or null when there is none. */
    public static JsonObject channel(ApiServer s, long channelid, long viewer) {
        ChannelApi a = s.area(ChannelApi.class);
        Channel c = a.channels.get(channelid);
        return c == null ? null : a.json(c, viewer);
    }

    /** Whether the channel exists. */
    static boolean exists(ApiServer s, long channelid) {
        return s.area(ChannelApi.class).channels.containsKey(channelid);
    }

    /** Notes that a member opened the channel (TopicApi's get_channel_topics). */
    static void visited(ApiServer s, long channelid, long memberid) {
        Channel c = s.area(ChannelApi.class).channels.get(channelid);
        if (c != null && memberid > 0) {
            c.visitors.add(memberid);
        }
    }

    // ---- endpoints

    private Object createChannel(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        String name = call.param("name", "").trim();
        if (name.isEmpty()) {
            throw new ApiError(ApiError.FAILED, "频道名字不能为空");
        }
        Channel c = new Channel();
        c.channelid = nextChannelId++;
        c.name = name;
        c.introduce = call.param("introduce", "").trim();
        c.cover = call.param("cover", "");
        c.type = call.intParam("type");
        c.memberid = m.memberid;
        c.createtime = System.currentTimeMillis() / 1000;
        c.updatetime = c.createtime;
        channels.put(c.channelid, c);
        return json(c, m.memberid);
    }

    private Channel requireChannel(Call call) throws ApiError {
        Channel c = channels.get(call.longParam("channelid"));
        if (c == null) {
            throw new ApiError(ApiError.NOT_FOUND, "频道不存在");
        }
        return c;
    }

    private Object getChannel(Call call) throws ApiError {
        return json(requireChannel(call), call.memberId());
    }

    /** The members connected to the chat relay among those who belong to the channel: creator, collectors, visitors, posters. */
    private Object getOnlineMembers(Call call) throws ApiError {
        Channel c = requireChannel(call);
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(c.memberid);
        ids.addAll(c.collectors);
        ids.addAll(c.visitors);
        ids.addAll(TopicApi.authorsIn(server, c.channelid));
        AccountApi accounts = server.area(AccountApi.class);
        List<AccountApi.Member> online = new ArrayList<>();
        for (long id : ids) {
            AccountApi.Member m = accounts.member(id);
            if (m != null && ChatRelay.isConnected(server, id)) {
                online.add(m);
            }
        }
        return list(ApiServer.gson().toJsonTree(online).getAsJsonArray());
    }

    /** Changes what the app sent (name, introduce, cover); only the creator may. */
    private Object modifyChannel(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Channel c = requireChannel(call);
        if (c.memberid != m.memberid) {
            throw new ApiError(ApiError.FAILED, "只有频道创建人可以修改频道");
        }
        String name = call.param("name");
        if (name != null && name.trim().isEmpty()) {
            throw new ApiError(ApiError.FAILED, "频道名字不能为空");
        }
        if (name != null) {
            c.name = name.trim();
        }
        if (call.param("introduce") != null) {
            c.introduce = call.param("introduce").trim();
        }
        if (call.param("cover") != null) {
            c.cover = call.param("cover");
        }
        c.updatetime = System.currentTimeMillis() / 1000;
        return json(c, m.memberid);
    }

    private Object collectChannel(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Channel c = requireChannel(call);
        if (!c.collectors.add(m.memberid)) {
            throw new ApiError(ApiError.FAILED, "您已收藏");
        }
        return null;
    }

    private Object removeCollectChannel(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Channel c = requireChannel(call);
        if (!c.collectors.remove(m.memberid)) {
            throw new ApiError(ApiError.FAILED, "您还没有收藏该频道");
        }
        return null;
    }

    /** Only the creator; the channel's topics go with it. */
    private Object deleteChannel(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Channel c = requireChannel(call);
        if (c.memberid != m.memberid) {
            throw new ApiError(ApiError.FAILED, "只有频道创建人可以删除频道");
        }
        channels.remove(c.channelid);
        TopicApi.removeChannelTopics(server, c.channelid);
        return null;
    }

    private Object getCollectChannels(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        JsonArray arr = new JsonArray();
        for (Channel c : newestFirst()) {
            if (c.collectors.contains(m.memberid)) {
                arr.add(json(c, m.memberid));
            }
        }
        return list(arr);
    }

    /** Channels whose name holds the key (any case); 404 when none does. */
    private Object searchChannels(Call call) throws ApiError {
        String key = call.param("key", "").trim().toLowerCase(Locale.ROOT);
        JsonArray arr = new JsonArray();
        if (!key.isEmpty()) {
            for (Channel c : newestFirst()) {
                if (c.name.toLowerCase(Locale.ROOT).contains(key)) {
                    arr.add(json(c, call.memberId()));
                }
            }
        }
        if (arr.isEmpty()) {
            throw new ApiError(ApiError.NOT_FOUND, "没有找到相关频道");
        }
        return list(arr);
    }

    /**
     * A bare array of groups {title, styletype, list}: the newest channels (styletype 1, the first
     * row tall) and the busiest ones by topics and collectors. Empty groups are left out.
     */
    private Object getRecommandChannels(Call call) {
        long viewer = call.memberId();
        List<Channel> newest = newestFirst();
        List<Channel> busiest = new ArrayList<>(newest);
        busiest.sort(Comparator.comparingInt((Channel c) -> TopicApi.topicCount(server, c.channelid) + c.collectors.size()).reversed());
        JsonArray groups = new JsonArray();
        addGroup(groups, "最新频道", 1, newest.subList(0, Math.min(6, newest.size())), viewer);
        addGroup(groups, "热门频道", 0, busiest.subList(0, Math.min(9, busiest.size())), viewer);
        return groups;
    }

    private void addGroup(JsonArray groups, String title, int styletype, List<Channel> list, long viewer) {
        if (list.isEmpty()) {
            return;
        }
        JsonObject g = new JsonObject();
        g.addProperty("title", title);
        g.addProperty("styletype", styletype);
        JsonArray arr = new JsonArray();
        for (Channel c : list) {
            arr.add(json(c, viewer));
        }
        g.add("list", arr);
        groups.add(g);
    }

    /** The operator's specials whose title or summary holds the key; 404 when none does. */
    private static Object searchSpecial(Call call) throws ApiError {
        String key = call.param("key", "").trim().toLowerCase(Locale.ROOT);
        JsonArray arr = new JsonArray();
        if (!key.isEmpty()) {
            for (JsonElement e : call.server().operator().getAsJsonArray("specials")) {
                JsonObject special = e.getAsJsonObject();
                String text = (special.get("title").getAsString() + " " + special.get("summary").getAsString())
                        .toLowerCase(Locale.ROOT);
                if (text.contains(key)) {
                    arr.add(special);
                }
            }
        }
        if (arr.isEmpty()) {
            throw new ApiError(ApiError.NOT_FOUND, "没有找到相关专题");
        }
        return list(arr);
    }

    // ---- helpers

    private List<Channel> newestFirst() {
        List<Channel> all = new ArrayList<>(channels.values());
        all.sort(Comparator.comparingLong((Channel c) -> c.channelid).reversed());
        return all;
    }

    private JsonObject json(Channel c, long viewer) {
        AccountApi.Member creator = server.area(AccountApi.class).member(c.memberid);
        JsonObject o = new JsonObject();
        o.addProperty("channelid", c.channelid);
        o.addProperty("name", c.name);
        o.addProperty("memberid", c.memberid);
        o.addProperty("nickname", creator == null ? "" : creator.nickname);
        o.addProperty("avatar", creator == null ? "" : creator.avatar);
        o.addProperty("cover", c.cover);
        o.addProperty("introduce", c.introduce);
        o.addProperty("type", c.type);
        o.addProperty("topiccount", TopicApi.topicCount(server, c.channelid));
        o.addProperty("iscollect", c.collectors.contains(viewer) ? 1 : 0);
        o.addProperty("status", 1);
        o.addProperty("updatetime", c.updatetime);
        o.addProperty("createip", 0);
        o.addProperty("createtime", c.createtime);
        return o;
    }

    static JsonObject list(JsonArray arr) {
        JsonObject o = new JsonObject();
        o.add("list", arr);
        return o;
    }
}
