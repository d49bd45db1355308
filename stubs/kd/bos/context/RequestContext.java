// Stand-in for the host platform: the context of the current request (who is signed in, from where).
package kd.bos.context;

/**
 * The current request's context. One shared instance; nobody is signed in until a caller sets a
 * user id.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "0";

    public static RequestContext get() {
        return CURRENT;
    }

    /** The signed-in user's id as text, "0" when nobody is signed in. */
    public String getUserId() {
        return userId;
    }

    /** Signs a user in (needed by callers, the example and tests to build their input). */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
