// Stand-in for the app's API server (api.travel.example): a refused call of the replacement server.
package stubserver;

/** A call the server refuses: answered as {"result": result, "message": message} without data. */
public class ApiError extends Exception {
    /** Generic failure (wrong password, bad code, ...). */
    public static final int FAILED = 0;
    /** The call needs a logged-in member and the caller is none. */
    public static final int INVALID_SESSION = 4003;
    /** Nothing found. */
    public static final int NOT_FOUND = 404;

    public final int result;

    public ApiError(int result, String message) {
        super(message);
        this.result = result;
    }
}
