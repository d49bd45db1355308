// Stand-in for the host platform: user services.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    /** The signed-in user's id, 0 when nobody is signed in. */
    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
