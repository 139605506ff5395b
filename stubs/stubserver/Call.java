// Stand-in for the app's API server (api.travel.example): one request as the replacement server
// reads it — the form fields, the uploaded files and the caller named in _secdata.
package stubserver;

import cn.com.altalix.android.utils.XXTEA;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form parameters (query string, application/x-www-form-urlencoded or multipart/form-data),
 * the uploaded files, and the caller's fields from the encrypted _secdata parameter.
 */
public class Call {
    /** The key the app encrypts _secdata with (BaseDataRequest.warpRequestParameters). */
    static final String SECDATA_KEY = "XXTEA_KEY_PLACEHOLDER";

    /** A file part of a multipart body. */
    public static final class Upload {
        public final String filename;
        public final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private final ApiServer server;
    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Upload> files = new LinkedHashMap<>();
    private Map<String, String> secdata;

    Call(ApiServer server, String path, String query, String contentType, byte[] body) {
        this.server = server;
        this.path = path;
        parseQuery(query, params);
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, contentType, params, files);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    public ApiServer server() {
        return server;
    }

    /** A form parameter, or null when the app did not send it. */
    public String param(String name) {
        return params.get(name);
    }

    /** A form parameter, or def when the app did not send it or sent it empty. */
    public String param(String name, String def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /** A numeric form parameter; 0 when absent or not a number. */
    public long longParam(String name) {
        return toLong(params.get(name));
    }

    public int intParam(String name) {
        return (int) longParam(name);
    }

    /** Stores the uploaded file part on the server and answers its http:// URL, or null when absent. */
    public String storeFile(String name) {
        Upload u = files.get(name);
        return u == null ? null : server.storeUpload(u.filename, u.bytes);
    }

    /** The fields of _secdata (_memberid, _appversion, ...), decrypted; empty when missing or unreadable. */
    public Map<String, String> secdata() {
        if (secdata == null) {
            secdata = new LinkedHashMap<>();
            String enc = params.get("_secdata");
            if (enc != null && !enc.isEmpty()) {
                try {
                    String plain = XXTEA.decrypt(enc, SECDATA_KEY);
                    if (plain != null) {
                        // BaseDataRequest joins key=value pairs with '&' and escapes nothing
                        for (String pair : plain.split("&")) {
                            int eq = pair.indexOf('=');
                            if (eq > 0) {
                                secdata.put(pair.substring(0, eq), pair.substring(eq + 1));
                            }
                        }
                    }
                } catch (Exception e) {
                    System.err.println("stubserver: unreadable _secdata on " + path + ": " + e);
                }
            }
        }
        return secdata;
    }

    /** The caller's _memberid from _secdata; 0 when not logged in. */
    public long memberId() {
        return toLong(secdata().get("_memberid"));
    }

    /** The app's version name from _secdata, or "". */
    public String appVersion() {
        String v = secdata().get("_appversion");
        return v == null ? "" : v;
    }

    /** The calling member; a caller with memberid 0 or unknown gets result 4003 (invalid session). */
    public AccountApi.Member requireMember() throws ApiError {
        AccountApi.Member m = server.area(AccountApi.class).member(memberId());
        if (m == null) {
            throw new ApiError(ApiError.INVALID_SESSION, "请先登录");
        }
        return m;
    }

    /** A required non-empty parameter; refused with result 0 when missing. */
    public String requireParam(String name) throws ApiError {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError(ApiError.FAILED, "缺少参数 " + name);
        }
        return v;
    }

    static long toLong(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
