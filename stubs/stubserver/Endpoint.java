// Stand-in for the app's API server (api.travel.example): one served path of the replacement server.
package stubserver;

/**
 * Answers one API path. The returned object is serialised with Gson as the envelope's "data"
 * (null leaves "data" out); an {@link ApiError} answers its own result code and message instead.
 */
@FunctionalInterface
public interface Endpoint {
    Object handle(Call call) throws ApiError;
}
