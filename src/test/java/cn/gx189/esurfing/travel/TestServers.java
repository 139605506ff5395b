package cn.gx189.esurfing.travel;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubserver.ApiServer;

/**
 * Starts the server replacements once (per class loader: per Robolectric sandbox, else per JVM) on
 * free ports and points the app at them through the system property travel.api.
 */
public final class TestServers {
    private static ApiServer server;

    private TestServers() {
    }

    /** The running servers; the first call starts them and sets travel.api to their base URL. */
    public static synchronized ApiServer start() {
        if (server == null) {
            try {
                server = ApiServer.start(0, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("travel.api", server.baseUrl());
        }
        return server;
    }
}
