// Stand-in for the app's API server (api.travel.example): the common area — the app's config
// values and the version check, both from the operator's data file.
package stubserver;

import com.google.gson.JsonObject;

/** common/api/config and common/api/check_version. */
final class CommonApi {
    private CommonApi() {
    }

    static void install(ApiServer s) {
        // checkversioninterval, checkgradeappinterval, launch{launchcover, launchcoverdisplaytime, launchcoverlink}
        s.route("common/api/config", call -> call.server().operator().get("config"));
        s.route("common/api/check_version", CommonApi::checkVersion);
    }

    /**
     * A newer version than the app's _appversion: result 1 with the dialog texts
     * {title, message, confirmtitle, cancletitle, force, url}. Otherwise 404 without data, which the
     * app passes over silently.
     */
    private static Object checkVersion(Call call) throws ApiError {
        JsonObject version = call.server().operator().getAsJsonObject("version");
        String newest = version.get("version").getAsString();
        if (compareVersions(newest, call.appVersion()) <= 0) {
            throw new ApiError(ApiError.NOT_FOUND, "当前已是最新版本");
        }
        JsonObject dialog = new JsonObject();
        for (String key : new String[] {"title", "message", "confirmtitle", "cancletitle", "force", "url"}) {
            dialog.add(key, version.get(key));
        }
        // a relative url is resolved against this server
        String url = dialog.get("url").getAsString();
        if (!url.contains("://")) {
            dialog.addProperty("url", call.server().baseUrl() + "/" + url);
        }
        return dialog;
    }

    /** Compares dotted version names number by number ("1.10" after "1.9"); a missing part counts 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Call.toLong(x[i].replaceAll("\\D", "")) : 0;
            long q = i < y.length ? Call.toLong(y[i].replaceAll("\\D", "")) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }
}
