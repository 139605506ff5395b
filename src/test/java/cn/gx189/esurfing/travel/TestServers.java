package cn.gx189.esurfing.travel;

import java.io.IOException;
import java.io.UncheckedIOException;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.gx189.esurfing.travel.model.MemberModel;
import stubserver.AccountApi;
import stubserver.ApiServer;

/**
 * Starts the server replacements once (per class loader: per Robolectric sandbox, else per JVM) on
 * free ports and points the app at them through the system property travel.api.
 */
public final class TestServers {
    private static ApiServer server;

    private TestServers() {
    }

    /**
     * The running servers; the first call starts them. Every call points travel.api at them: it is
     * one setting for the whole JVM, and each sandbox has servers of its own.
     */
    public static synchronized ApiServer start() {
        if (server == null) {
            try {
                server = ApiServer.start(0, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("travel.api", server.baseUrl());
        return server;
    }

    /**
     * Registers a member on the server replacement (password "123456"; a member already registered
     * with that mobile is reused) and logs the app in as them, as LoginActivity leaves it: the member
     * cached under KEY_LOGIN_USER, then Application.loginApp().
     */
    public static MemberModel login(String mobile, String nickname) {
        ApiServer s = start();
        AccountApi.Member m;
        synchronized (s) {
            m = s.area(AccountApi.class).memberByMobile(mobile);
            if (m == null) {
                m = s.area(AccountApi.class).createMember(mobile, "123456", nickname, "");
            }
        }
        MemberModel member = new MemberModel();
        member.memberid = m.memberid;
        member.mobile = mobile;
        member.username = mobile;
        member.nickname = nickname;
        member.avatar = "";
        BaseDataCacheManager.getSharedInstance().addObject("KEY_LOGIN_USER", member);
        ((Application) Application.getSharedInstance()).loginApp();
        return member;
    }
}
