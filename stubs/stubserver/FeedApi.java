// Stand-in for the app's API server (api.travel.example): the dynamic feed and the chat assistant —
// the feed made from what happened to the member and the operators' notices, the assistant's menu
// buttons, and the assistant's side of the chat relay.
package stubserver;

import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.model.DynamicModel;
import cn.gx189.esurfing.travel.model.TopicModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * common/api/get_dynamic_list and widget/api/assistant_menus. The feed's first entry is always the
 * assistant (type 0); then, newest first, the caller's group invites (type 3), the likes on the
 * caller's topics (type 5, from {@link TopicApi#digEvents}) and the operators' notices (type 1).
 * Chat messages to the assistant (Constants.ASSISTAN_ID) are kept as feedback; the operators'
 * assistant messages reach each member once, from the assistant, when their connection opens.
 */
public final class FeedApi {
    /** One group invite, as the feed shows it to the invitee. */
    private static final class Invite {
        long invitee;
        long inviter;
        long groupid;
        String groupName;
        String cover;
        long time;
    }

    private final ApiServer server;
    private final List<Invite> invites = new ArrayList<>();
    private final List<ChatMessage> feedback = new ArrayList<>();
    /** memberid → ids of the operators' assistant messages already sent to that member. */
    private final Map<Long, Set<Long>> delivered = new HashMap<>();

    private FeedApi(ApiServer server) {
        this.server = server;
    }

    static void install(ApiServer s) {
        FeedApi f = s.addArea(new FeedApi(s));
        s.route("common/api/get_dynamic_list", f::getDynamicList);
        s.route("widget/api/assistant_menus", call -> assistant(call.server()).get("menus"));
    }

    private static JsonObject assistant(ApiServer s) {
        return s.operator().getAsJsonObject("assistant");
    }

    /** Tells invitee in the feed that inviter added them to the group (called with the server's lock). */
    static void invited(ApiServer s, long invitee, AccountApi.Member inviter, Groups.Group g) {
        Invite i = new Invite();
        i.invitee = invitee;
        i.inviter = inviter.memberid;
        i.groupid = g.groupid;
        i.groupName = g.name;
        i.cover = g.cover;
        i.time = System.currentTimeMillis() / 1000;
        s.area(FeedApi.class).invites.add(i);
    }

    /** Keeps a chat message addressed to the assistant as feedback; false for any other message. */
    static boolean keepFeedback(ApiServer s, ChatMessage m) {
        if (m.getIsGroup() != 0 || m.getReceiverId() != Constants.ASSISTAN_ID) {
            return false;
        }
        synchronized (s) {
            s.area(FeedApi.class).feedback.add(m);
        }
        return true;
    }

    /** The feedback members sent to the assistant, oldest first. */
    public static List<ChatMessage> feedback(ApiServer s) {
        synchronized (s) {
            return new ArrayList<>(s.area(FeedApi.class).feedback);
        }
    }

    /**
     * The operators' assistant messages (stubs/data/operator.json assistant.messages) not yet sent
     * to the member, as chat messages from the assistant; they count as sent from now on.
     */
    static List<ChatMessage> assistantMessages(ApiServer s, long memberid) {
        List<ChatMessage> list = new ArrayList<>();
        synchronized (s) {
            JsonObject assistant = assistant(s);
            Set<Long> sent = s.area(FeedApi.class).delivered.computeIfAbsent(memberid, k -> new HashSet<>());
            for (JsonElement e : assistant.getAsJsonArray("messages")) {
                JsonObject o = e.getAsJsonObject();
                long id = o.get("id").getAsLong();
                if (!sent.add(id)) {
                    continue;
                }
                JsonElement body = o.get("body");
                ChatMessage m = new ChatMessage();
                m.setMsgLid("assistant-" + id + "-" + memberid);
                m.setMsgId(id);
                m.setMsgType(ChatMessageHelper.MESSAGE_TYPE_CHAT);
                m.setIsGroup(0);
                m.setSenderId(Constants.ASSISTAN_ID);
                m.setSenderName(assistant.get("nickname").getAsString());
                m.setSenderToken("");
                m.setReceiverId(memberid);
                m.setReceiverUserId(memberid);
                m.setBody(body.isJsonPrimitive() ? body.getAsString() : body.toString());
                m.setBodyType(o.get("bodyType").getAsInt());
                m.setStatus(ChatMessageHelper.MESSAGE_STATUS_SUCCESS);
                m.setCreatetime(o.get("createtime").getAsLong() * 1000);
                list.add(m);
            }
        }
        return list;
    }

    private Object getDynamicList(Call call) {
        long me = call.memberId();
        AccountApi accounts = server.area(AccountApi.class);
        List<JsonObject> feed = new ArrayList<>();
        for (Invite i : invites) {
            if (i.invitee == me) {
                AccountApi.Member inviter = accounts.member(i.inviter);
                feed.add(entry(DynamicModel.DYNAMIC_TYPE_TALK_GROUP_INVITE, String.valueOf(i.groupid), me, i.inviter,
                        inviter, "邀请你加入群组“" + i.groupName + "”", i.cover, i.time));
            }
        }
        if (me > 0) {
            List<JsonObject> myTopics = TopicApi.memberTopics(server, me, me);
            for (TopicApi.DigEvent d : TopicApi.digEvents(server)) {
                if (d.authorid == me && d.memberid != me) {
                    JsonObject topic = null;
                    for (JsonObject t : myTopics) {
                        if (t.get("topicid").getAsLong() == d.topicid) {
                            topic = t;
                        }
                    }
                    feed.add(entry(DynamicModel.DYNAMIC_TYPE_CHANNEL_TOPIC_DIG, String.valueOf(d.topicid), me, d.memberid,
                            accounts.member(d.memberid), "赞了你的话题：" + (topic == null ? "" : text(topic)),
                            topic == null ? "" : cover(topic), d.time));
                }
            }
        }
        for (JsonElement e : server.operator().getAsJsonArray("notices")) {
            JsonObject notice = e.getAsJsonObject();
            JsonObject o = entry(DynamicModel.DYNAMIC_TYPE_NOTICE, notice.get("id").getAsString(), me, 0, null,
                    notice.get("message").getAsString(), notice.get("cover").getAsString(),
                    notice.get("updatetime").getAsLong());
            o.addProperty("nickname", notice.get("nickname").getAsString());
            feed.add(o);
        }
        feed.sort(Comparator.comparingLong((JsonObject o) -> o.get("updatetime").getAsLong()).reversed());

        JsonObject assistant = assistant(server);
        JsonObject head = entry(DynamicModel.DYNAMIC_TYPE_ASSISTANT, String.valueOf(Constants.ASSISTAN_ID), me, Constants.ASSISTAN_ID, null,
                assistant.get("message").getAsString(), "", System.currentTimeMillis() / 1000);
        head.addProperty("nickname", assistant.get("nickname").getAsString());
        feed.add(0, head);
        JsonArray list = new JsonArray();
        long id = 1;
        for (JsonObject o : feed) {
            o.addProperty("dynamicid", id++);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return data;
    }

    /** A feed entry as DynamicModel.initWithDataDic reads it; friend is who did it (may be null). */
    private static JsonObject entry(int type, String did, long memberid, long friendid, AccountApi.Member friend,
            String message, String cover, long time) {
        JsonObject o = new JsonObject();
        o.addProperty("did", did);
        o.addProperty("memberid", memberid);
        o.addProperty("friendid", friendid);
        o.addProperty("nickname", friend == null ? "" : friend.nickname);
        o.addProperty("avatar", friend == null ? "" : friend.avatar);
        o.addProperty("message", message);
        o.addProperty("cover", cover == null ? "" : cover);
        o.addProperty("type", type);
        o.addProperty("body", "");
        o.addProperty("updatetime", time);
        return o;
    }

    /** A topic's words: a text topic's body, or the text a picture or video topic carries. */
    private static String text(JsonObject topic) {
        String body = topic.get("body").getAsString();
        if (topic.get("type").getAsInt() == TopicModel.TOPIC_TYPE_TEXT) {
            return body;
        }
        try {
            JsonElement text = JsonParser.parseString(body).getAsJsonObject().get("text");
            return text == null ? "" : text.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The first picture of a topic: an image's cover or a video's thumbnail; "" for text. */
    private static String cover(JsonObject topic) {
        if (topic.get("type").getAsInt() == TopicModel.TOPIC_TYPE_TEXT) {
            return "";
        }
        try {
            JsonObject body = JsonParser.parseString(topic.get("body").getAsString()).getAsJsonObject();
            if (body.has("images")) {
                return body.getAsJsonArray("images").get(0).getAsJsonObject().get("cover").getAsString();
            }
            if (body.has("videos")) {
                return body.getAsJsonArray("videos").get(0).getAsJsonObject().get("img_url").getAsString();
            }
        } catch (RuntimeException e) {
            // a body that names no picture
        }
        return "";
    }
}
