package stubserver;

import static org.junit.Assert.assertEquals;

import cn.com.altalix.android.utils.XXTEA;
import cn.com.altalix.android.utils.ZLibUtil;
import cn.gx189.esurfing.travel.TestServers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;

/** The rules the channel and topic jobs rest on: the creator's channel, the author's topic, one like per member. */
public class ChannelTopicRulesTest {
    private final ApiServer server = TestServers.start();

    @Test
    public void onlyTheCreatorChangesAChannelAndSearchesFindingNothingAnswer404() throws Exception {
        long creator = server.area(AccountApi.class).createMember("13801030001", "pw", "甲", "").memberid;
        long other = server.area(AccountApi.class).createMember("13801030002", "pw", "乙", "").memberid;
        assertEquals(0, result("channel/api/create_channel", creator, "name", " ", "introduce", "x"));
        String id = post("channel/api/create_channel", creator, "name", "规则频道", "introduce", "x")
                .getAsJsonObject("data").get("channelid").getAsString();
        assertEquals(0, result("channel/api/modify_channel", other, "channelid", id, "name", "改名"));
        assertEquals(1, result("channel/api/modify_channel", creator, "channelid", id, "name", "改名"));
        assertEquals(404, result("channel/api/search_channels", other, "key", "规则频道"));
        assertEquals(1, result("channel/api/search_channels", other, "key", "改名"));
    }

    @Test
    public void aMemberLikesATopicOnceAndDeletesOnlyHisOwn() throws Exception {
        long author = server.area(AccountApi.class).createMember("13801030011", "pw", "丙", "").memberid;
        long fan = server.area(AccountApi.class).createMember("13801030012", "pw", "丁", "").memberid;
        String channel = String.valueOf(ChannelApi.createChannel(server, author, "点赞规则", ""));
        assertEquals(0, result("channel/api/create_topic", author, "channelid", channel, "type", "0", "body", " "));
        String topic = post("channel/api/create_topic", author, "channelid", channel, "title", "title", "type", "0", "body", "文字")
                .getAsJsonObject("data").get("topicid").getAsString();
        assertEquals(1, result("channel/api/dig_topic", fan, "topicid", topic));
        assertEquals(0, result("channel/api/dig_topic", fan, "topicid", topic));
        assertEquals(1, TopicApi.memberTopics(server, author, fan).get(0).get("digs").getAsInt());
        assertEquals(1, result("channel/api/remove_dig_topic", fan, "topicid", topic));
        assertEquals(0, result("channel/api/remove_dig_topic", fan, "topicid", topic));
        assertEquals(0, result("channel/api/delete_topic", fan, "topicid", topic));
        assertEquals(1, result("channel/api/delete_topic", author, "topicid", topic));
    }

    private int result(String path, long memberid, String... params) throws Exception {
        return post(path, memberid, params).get("result").getAsInt();
    }

    /** Posts as BaseDataRequest does and answers the decompressed envelope. */
    private JsonObject post(String path, long memberid, String... params) throws Exception {
        MultipartEntityBuilder b = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        for (int i = 0; i < params.length; i += 2) {
            b.addTextBody(params[i], params[i + 1], ContentType.create("text/plain", "UTF-8"));
        }
        b.addTextBody("_secdata", XXTEA.encrypt("_memberid=" + memberid, Call.SECDATA_KEY), ContentType.create("text/plain", "UTF-8"));
        HttpEntity entity = b.build();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream os = c.getOutputStream()) {
            entity.writeTo(os);
        }
        return JsonParser.parseString(new String(ZLibUtil.decompress(c.getInputStream().readAllBytes()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
