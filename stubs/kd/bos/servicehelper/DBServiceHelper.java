// Stand-in for the host platform: global id generation.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000L);

    /** A new id, unique and increasing within this process. */
    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
