// Stand-in for the app's API server (api.travel.example): the account and member area — SMS codes,
// registration, login, password and mobile changes, head-face uploads and the member store that
// the other areas read.
package stubserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * member/api/{register, login, forget_password, logout, get_member_info, modify_member,
 * modify_password, modify_mobile}, common/api/{send_sms, upload_headface}. The caller is the
 * _memberid in _secdata; endpoints that need one answer 4003 to memberid 0.
 */
public final class AccountApi {
    /** SMS purposes the app sends as "method". */
    static final String SMS_REGISTER = "0";
    static final String SMS_FORGET_PASSWORD = "2";

    /** The member as MemberModel.initWithDataDic reads it; Gson writes these fields as its JSON. */
    public static final class Member {
        public long memberid;
        public String username = "";
        public String mobile = "";
        public String email = "";
        public String nickname = "";
        public String avatar = "";
        public int checkmobile = 1;
        public int checkemail;
        public int integral;
        public int sex;
        public long birthday;
        public String location = "";
        public String industry = "";
        public String desc = "";
        public long lasttalkgroupid;
        public int status = 1;
        public boolean online;
        public double latitude;
        public double longitude;
        public int notify = 1;
        public long lastloginip;
        public long lastlogintime;
        public long createip;
        public long createtime;
        public int callstatus;
        /** Not sent to the app. */
        transient String password = "";
    }

    /** Last code texted to each mobile per purpose, like the phone's inbox; read by tests. */
    private static final Map<String, String> INBOX = new ConcurrentHashMap<>();

    private final Map<Long, Member> members = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    private long nextMemberId = 10001;

    private AccountApi() {
    }

    static void install(ApiServer s) {
        AccountApi a = s.addArea(new AccountApi());
        s.route("common/api/send_sms", a::sendSms);
        s.route("common/api/upload_headface", a::uploadHeadface);
        s.route("member/api/register", a::register);
        s.route("member/api/login", a::login);
        s.route("member/api/forget_password", a::forgetPassword);
        s.route("member/api/logout", a::logout);
        s.route("member/api/get_member_info", a::getMemberInfo);
        s.route("member/api/modify_member", a::modifyMember);
        s.route("member/api/modify_password", a::modifyPassword);
        s.route("member/api/modify_mobile", a::modifyMobile);
    }

    // ---- the member store, for the other areas

    /** The member with this id, or null. */
    public Member member(long memberid) {
        return members.get(memberid);
    }

    /** The member registered with this mobile (the login name), or null. */
    public Member memberByMobile(String mobile) {
        for (Member m : members.values()) {
            if (m.mobile.equals(mobile)) {
                return m;
            }
        }
        return null;
    }

    /** Registers a member (as member/api/register does once the SMS code is right). */
    public Member createMember(String mobile, String password, String nickname, String avatar) {
        Member m = new Member();
        m.memberid = nextMemberId++;
        m.username = mobile;
        m.mobile = mobile;
        m.nickname = nickname == null ? "" : nickname;
        m.avatar = avatar == null ? "" : avatar;
        m.password = password;
        m.createtime = System.currentTimeMillis() / 1000;
        members.put(m.memberid, m);
        return m;
    }

    /** The last SMS code sent to mobile for method ("0" register / new mobile, "2" forgotten password), or null. */
    public static String smsCode(String mobile, String method) {
        return INBOX.get(method + ":" + mobile);
    }

    // ---- endpoints

    private Object sendSms(Call call) throws ApiError {
        String mobile = call.requireParam("mobile").trim();
        String method = call.param("method", SMS_REGISTER);
        if (method.equals(SMS_REGISTER) && memberByMobile(mobile) != null) {
            throw new ApiError(ApiError.FAILED, "该手机号已注册");
        }
        if (method.equals(SMS_FORGET_PASSWORD) && memberByMobile(mobile) == null) {
            throw new ApiError(ApiError.NOT_FOUND, "该手机号未注册");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(method + ":" + mobile, code);
        INBOX.put(method + ":" + mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return null;
    }

    /** Refuses a wrong code; a right one is used up. */
    private void useCode(String mobile, String method, String code) throws ApiError {
        String key = method + ":" + mobile;
        String sent = codes.get(key);
        if (sent == null || code == null || !sent.equals(code.trim())) {
            throw new ApiError(ApiError.FAILED, "验证码错误");
        }
        codes.remove(key);
    }

    private Object uploadHeadface(Call call) throws ApiError {
        String url = call.storeFile("headface");
        if (url == null) {
            throw new ApiError(ApiError.FAILED, "请选择头像");
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("url", url);
        return data;
    }

    private Object register(Call call) throws ApiError {
        String mobile = call.requireParam("loginname").trim();
        String password = call.requireParam("password");
        if (memberByMobile(mobile) != null) {
            throw new ApiError(ApiError.FAILED, "该手机号已注册");
        }
        useCode(mobile, SMS_REGISTER, call.param("checkcode"));
        Member m = createMember(mobile, password, call.param("nickname"), call.param("avatar"));
        return loggedIn(m);
    }

    private Object login(Call call) throws ApiError {
        Member m = memberByMobile(call.param("loginname", "").trim());
        if (m == null || !m.password.equals(call.param("password"))) {
            throw new ApiError(ApiError.FAILED, "用户名或密码错误");
        }
        return loggedIn(m);
    }

    private static Member loggedIn(Member m) {
        m.lastlogintime = System.currentTimeMillis() / 1000;
        return m;
    }

    private Object forgetPassword(Call call) throws ApiError {
        String mobile = call.requireParam("loginname").trim();
        String password = call.requireParam("password");
        Member m = memberByMobile(mobile);
        if (m == null) {
            throw new ApiError(ApiError.NOT_FOUND, "该手机号未注册");
        }
        useCode(mobile, SMS_FORGET_PASSWORD, call.param("checkcode"));
        m.password = password;
        return null;
    }

    /** Logging out never fails: the app may already have dropped its member (memberid 0). Being online follows the chat connection (ChatRelay). */
    private Object logout(Call call) {
        return null;
    }

    private Object getMemberInfo(Call call) throws ApiError {
        Member m = member(call.longParam("memberid"));
        if (m == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        return m;
    }

    /** Changes what the app sent: notify, or nickname and avatar; answers the whole member. */
    private Object modifyMember(Call call) throws ApiError {
        Member m = call.requireMember();
        String nickname = call.param("nickname");
        if (nickname != null && nickname.trim().isEmpty()) {
            throw new ApiError(ApiError.FAILED, "昵称不能为空");
        }
        if (call.param("notify") != null) {
            m.notify = call.intParam("notify");
        }
        if (nickname != null) {
            m.nickname = nickname.trim();
        }
        if (call.param("avatar") != null) {
            m.avatar = call.param("avatar");
        }
        return m;
    }

    private Object modifyPassword(Call call) throws ApiError {
        Member m = call.requireMember();
        String password = call.requireParam("password");
        if (!m.password.equals(call.param("oldpassword"))) {
            throw new ApiError(ApiError.FAILED, "原密码错误");
        }
        m.password = password;
        return null;
    }

    private Object modifyMobile(Call call) throws ApiError {
        Member m = call.requireMember();
        String mobile = call.requireParam("mobile").trim();
        Member owner = memberByMobile(mobile);
        if (owner != null && owner != m) {
            throw new ApiError(ApiError.FAILED, "该手机号已注册");
        }
        useCode(mobile, SMS_REGISTER, call.param("checkcode"));
        m.mobile = mobile;
        m.username = mobile;
        return null;
    }
}
