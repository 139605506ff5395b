package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.altalix.android.utils.XXTEA;
import cn.com.altalix.android.utils.ZLibUtil;
import cn.gx189.esurfing.travel.TestServers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;

/** The server's rules, called as the app calls it (multipart form, _secdata, zlib envelope). */
public class ApiServerTest {
    private final ApiServer server = TestServers.start();
    private final String mobile = "139" + (10000000 + new Random().nextInt(90000000));

    @Test
    public void registeredMemberLogsInWithHisPasswordOnly() throws Exception {
        File face = File.createTempFile("face", ".jpg");
        Files.write(face.toPath(), new byte[] {1, 2, 3});
        String avatar = post("common/api/upload_headface", 0, face).getAsJsonObject("data").get("url").getAsString();
        assertArrayEquals(new byte[] {1, 2, 3}, new URL(avatar).openStream().readAllBytes());

        assertEquals(1, post("common/api/send_sms", 0, null, "mobile", mobile, "method", "0").get("result").getAsInt());
        JsonObject reg = post("member/api/register", 0, null, "loginname", mobile, "nickname", "Li",
                "password", "secret", "checkcode", AccountApi.smsCode(mobile, "0"), "avatar", avatar);
        assertEquals(1, reg.get("result").getAsInt());
        assertEquals(avatar, reg.getAsJsonObject("data").get("avatar").getAsString());

        JsonObject login = post("member/api/login", 0, null, "loginname", mobile, "password", "secret");
        assertEquals(reg.getAsJsonObject("data").get("memberid"), login.getAsJsonObject("data").get("memberid"));
        assertEquals(0, post("member/api/login", 0, null, "loginname", mobile, "password", "wrong").get("result").getAsInt());
    }

    @Test
    public void memberCallsNeedTheCallerInSecdata() throws Exception {
        long id = server.area(AccountApi.class).createMember(mobile, "pw", "Wang", "").memberid;
        assertEquals(4003, post("member/api/modify_member", 0, null, "nickname", "Zhao").get("result").getAsInt());
        JsonObject ok = post("member/api/modify_member", id, null, "nickname", "Zhao");
        assertEquals("Zhao", ok.getAsJsonObject("data").get("nickname").getAsString());
    }

    @Test
    public void unknownPathIsAnHttpError() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/member/api/no_such").openConnection();
        assertEquals(404, c.getResponseCode());
    }

    /** Posts as BaseDataRequest does and answers the decompressed envelope. */
    private JsonObject post(String path, long memberid, File headface, String... params) throws Exception {
        MultipartEntityBuilder b = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        for (int i = 0; i < params.length; i += 2) {
            b.addTextBody(params[i], params[i + 1], ContentType.create("text/plain", "UTF-8"));
        }
        b.addTextBody("_secdata", XXTEA.encrypt("_memberid=" + memberid + "&_appversion=1.0.0&_systemtype=android",
                "XXTEA_KEY_PLACEHOLDER"), ContentType.create("text/plain", "UTF-8"));
        if (headface != null) {
            b.addBinaryBody("headface", headface);
        }
        HttpEntity entity = b.build();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream os = c.getOutputStream()) {
            entity.writeTo(os);
        }
        assertEquals(200, c.getResponseCode());
        byte[] body = ZLibUtil.decompress(c.getInputStream().readAllBytes());
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
