// Stand-in for the app's API server (api.travel.example): the topic area — topics posted in
// channels, their likes ("digs"), views and complaints, and the uploads the poster makes.
package stubserver;

import cn.gx189.esurfing.travel.model.TopicModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * channel/api/{get_channel_topics, create_topic, delete_topic, dig_topic, remove_dig_topic,
 * topic_add_views, get_topic_view_members, get_topic_dig_members}, widget/api/complain,
 * common/api/upload_talk_file.
 */
public final class TopicApi {
    /** A stored topic; body is plain text (type 0) or the JSON string the app wrote (types 1, 2). */
    static final class Topic {
        long topicid;
        long channelid;
        long memberid;
        String title = "";
        String body = "";
        int type;
        int views;
        long createtime;
        /** Likers, most recent last. */
        final Set<Long> diggers = new LinkedHashSet<>();
        /** Members who were shown the topic, most recent last. */
        final Set<Long> viewers = new LinkedHashSet<>();
    }

    /** One like, as the feed reads it: who liked whose topic, and when (seconds). */
    public static final class DigEvent {
        public final long topicid;
        public final long channelid;
        public final long authorid;
        public final long memberid;
        public final long time;

        DigEvent(Topic t, long memberid) {
            this.topicid = t.topicid;
            this.channelid = t.channelid;
            this.authorid = t.memberid;
            this.memberid = memberid;
            this.time = System.currentTimeMillis() / 1000;
        }
    }

    /** One complaint about a topic. */
    public static final class Complaint {
        public final long topicid;
        public final long memberid;
        public final String content;

        Complaint(long topicid, long memberid, String content) {
            this.topicid = topicid;
            this.memberid = memberid;
            this.content = content;
        }
    }

    private final ApiServer server;
    private final Map<Long, Topic> topics = new LinkedHashMap<>();
    private final List<DigEvent> digEvents = new ArrayList<>();
    private final List<Complaint> complaints = new ArrayList<>();
    private long nextTopicId = 1001;

    private TopicApi(ApiServer server) {
        this.server = server;
    }

    static void install(ApiServer s) {
        TopicApi a = s.addArea(new TopicApi(s));
        s.route("channel/api/get_channel_topics", a::getChannelTopics);
        s.route("channel/api/create_topic", a::createTopic);
        s.route("channel/api/delete_topic", a::deleteTopic);
        s.route("channel/api/dig_topic", a::digTopic);
        s.route("channel/api/remove_dig_topic", a::removeDigTopic);
        s.route("channel/api/topic_add_views", a::addViews);
        s.route("channel/api/get_topic_view_members", a::viewMembers);
        s.route("channel/api/get_topic_dig_members", a::digMembers);
        s.route("widget/api/complain", a::complain);
        s.route("common/api/upload_talk_file", TopicApi::uploadTalkFile);
    }

    // ---- for the other areas

    /** The topics a member posted, newest first, as the app reads them (isdig for viewer). */
    public static List<JsonObject> memberTopics(ApiServer s, long memberid, long viewer) {
        TopicApi a = s.area(TopicApi.class);
        List<JsonObject> out = new ArrayList<>();
        for (Topic t : a.newestFirst()) {
            if (t.memberid == memberid) {
                out.add(a.json(t, viewer));
            }
        }
        return out;
    }

    /** The topics a member liked, newest first, as the app reads them (isdig for viewer). */
    public static List<JsonObject> likedTopics(ApiServer s, long memberid, long viewer) {
        TopicApi a = s.area(TopicApi.class);
        List<JsonObject> out = new ArrayList<>();
        for (Topic t : a.newestFirst()) {
            if (t.diggers.contains(memberid)) {
                out.add(a.json(t, viewer));
            }
        }
        return out;
    }

    /** Stores a topic posted by a member, as create_topic does; answers its id. */
    public static long createTopic(ApiServer s, long channelid, long memberid, int type, String body) {
        TopicApi a = s.area(TopicApi.class);
        Topic t = new Topic();
        t.topicid = a.nextTopicId++;
        t.channelid = channelid;
        t.memberid = memberid;
        t.title = "title";
        t.body = body;
        t.type = type;
        t.createtime = System.currentTimeMillis() / 1000;
        a.topics.put(t.topicid, t);
        return t.topicid;
    }

    /** Every like given so far, oldest first (a like taken back stays listed). */
    public static List<DigEvent> digEvents(ApiServer s) {
        return Collections.unmodifiableList(new ArrayList<>(s.area(TopicApi.class).digEvents));
    }

    /** The complaints received so far. */
    public static List<Complaint> complaints(ApiServer s) {
        return Collections.unmodifiableList(new ArrayList<>(s.area(TopicApi.class).complaints));
    }

    static int topicCount(ApiServer s, long channelid) {
        int n = 0;
        for (Topic t : s.area(TopicApi.class).topics.values()) {
            if (t.channelid == channelid) {
                n++;
            }
        }
        return n;
    }

    static Set<Long> authorsIn(ApiServer s, long channelid) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Topic t : s.area(TopicApi.class).topics.values()) {
            if (t.channelid == channelid) {
                ids.add(t.memberid);
            }
        }
        return ids;
    }

    static void removeChannelTopics(ApiServer s, long channelid) {
        s.area(TopicApi.class).topics.values().removeIf(t -> t.channelid == channelid);
    }

    // ---- endpoints

    /** One page of the channel's topics, newest first: {list, page, limit, count, total}. */
    private Object getChannelTopics(Call call) throws ApiError {
        long channelid = call.longParam("channelid");
        if (!ChannelApi.exists(server, channelid)) {
            throw new ApiError(ApiError.NOT_FOUND, "频道不存在");
        }
        ChannelApi.visited(server, channelid, call.memberId());
        int page = Math.max(1, call.intParam("page"));
        int limit = call.intParam("limit") > 0 ? call.intParam("limit") : 30;
        List<Topic> all = new ArrayList<>();
        for (Topic t : newestFirst()) {
            if (t.channelid == channelid) {
                all.add(t);
            }
        }
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
            arr.add(json(all.get(i), call.memberId()));
        }
        JsonObject data = new JsonObject();
        data.add("list", arr);
        data.addProperty("page", page);
        data.addProperty("limit", limit);
        data.addProperty("count", arr.size());
        data.addProperty("total", all.size());
        return data;
    }

    /** Type 0 needs text; types 1 and 2 need a body naming at least one image or video. */
    private Object createTopic(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        long channelid = call.longParam("channelid");
        if (!ChannelApi.exists(server, channelid)) {
            throw new ApiError(ApiError.NOT_FOUND, "频道不存在");
        }
        int type = call.intParam("type");
        String body = call.param("body", "").trim();
        if (type == TopicModel.TOPIC_TYPE_TEXT && body.isEmpty()) {
            throw new ApiError(ApiError.FAILED, "发布内容不能为空");
        }
        if (type == TopicModel.TOPIC_TYPE_PICTURE || type == TopicModel.TOPIC_TYPE_VIDEO) {
            String key = type == TopicModel.TOPIC_TYPE_PICTURE ? "images" : "videos";
            try {
                JsonElement media = JsonParser.parseString(body).getAsJsonObject().get(key);
                if (media == null || !media.isJsonArray() || media.getAsJsonArray().isEmpty()) {
                    throw new ApiError(ApiError.FAILED, "请选择图片或视频");
                }
            } catch (RuntimeException e) {
                throw new ApiError(ApiError.FAILED, "请选择图片或视频");
            }
        } else if (type != TopicModel.TOPIC_TYPE_TEXT) {
            throw new ApiError(ApiError.FAILED, "不支持的话题类型");
        }
        Topic t = new Topic();
        t.topicid = nextTopicId++;
        t.channelid = channelid;
        t.memberid = m.memberid;
        t.title = call.param("title", "");
        t.body = body;
        t.type = type;
        t.createtime = System.currentTimeMillis() / 1000;
        topics.put(t.topicid, t);
        return json(t, m.memberid);
    }

    private Topic requireTopic(Call call) throws ApiError {
        Topic t = topics.get(call.longParam("topicid"));
        if (t == null) {
            throw new ApiError(ApiError.NOT_FOUND, "话题不存在");
        }
        return t;
    }

    private Object deleteTopic(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Topic t = requireTopic(call);
        if (t.memberid != m.memberid) {
            throw new ApiError(ApiError.FAILED, "只能删除自己的话题");
        }
        topics.remove(t.topicid);
        return null;
    }

    private Object digTopic(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Topic t = requireTopic(call);
        if (!t.diggers.add(m.memberid)) {
            throw new ApiError(ApiError.FAILED, "您已经赞过了");
        }
        digEvents.add(new DigEvent(t, m.memberid));
        return null;
    }

    private Object removeDigTopic(Call call) throws ApiError {
        AccountApi.Member m = call.requireMember();
        Topic t = requireTopic(call);
        if (!t.diggers.remove(m.memberid)) {
            throw new ApiError(ApiError.FAILED, "您还没有赞过");
        }
        return null;
    }

    /** Each time a topic is shown counts a view; a logged-in viewer joins its viewers. */
    private Object addViews(Call call) throws ApiError {
        Topic t = requireTopic(call);
        t.views++;
        long viewer = call.memberId();
        if (server.area(AccountApi.class).member(viewer) != null) {
            t.viewers.remove(viewer);
            t.viewers.add(viewer);
        }
        return null;
    }

    private Object viewMembers(Call call) throws ApiError {
        return members(requireTopic(call).viewers);
    }

    private Object digMembers(Call call) throws ApiError {
        return members(requireTopic(call).diggers);
    }

    /** Kept for the operators; guests may complain too. */
    private Object complain(Call call) throws ApiError {
        Topic t = requireTopic(call);
        complaints.add(new Complaint(t.topicid, call.memberId(), call.param("content", "")));
        return null;
    }

    /** Stores the posted "file" and answers {"url"} where it is served back. */
    private static Object uploadTalkFile(Call call) throws ApiError {
        String url = call.storeFile("file");
        if (url == null) {
            throw new ApiError(ApiError.FAILED, "请选择文件");
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("url", url);
        return data;
    }

    // ---- helpers

    /** Members by id, most recent first: {list}. */
    private JsonObject members(Set<Long> ids) {
        List<Long> order = new ArrayList<>(ids);
        Collections.reverse(order);
        AccountApi accounts = server.area(AccountApi.class);
        JsonArray arr = new JsonArray();
        for (long id : order) {
            AccountApi.Member m = accounts.member(id);
            if (m != null) {
                arr.add(ApiServer.gson().toJsonTree(m));
            }
        }
        return ChannelApi.list(arr);
    }

    private List<Topic> newestFirst() {
        List<Topic> all = new ArrayList<>(topics.values());
        Collections.reverse(all);
        return all;
    }

    private JsonObject json(Topic t, long viewer) {
        AccountApi.Member author = server.area(AccountApi.class).member(t.memberid);
        JsonObject o = new JsonObject();
        o.addProperty("topicid", t.topicid);
        o.addProperty("channelid", t.channelid);
        o.addProperty("title", t.title);
        o.addProperty("memberid", t.memberid);
        o.addProperty("nickname", author == null ? "" : author.nickname);
        o.addProperty("avatar", author == null ? "" : author.avatar);
        o.addProperty("body", t.body);
        o.addProperty("type", t.type);
        o.addProperty("views", t.views);
        o.addProperty("collects", 0);
        o.addProperty("digs", t.diggers.size());
        o.addProperty("isdig", t.diggers.contains(viewer) ? 1 : 0);
        o.addProperty("status", 1);
        o.addProperty("createtime", t.createtime);
        o.addProperty("updatetime", t.createtime);
        return o;
    }
}
