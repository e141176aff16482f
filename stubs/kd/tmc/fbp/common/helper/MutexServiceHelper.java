/*
 * Stand-in for the platform's mutex service, as the TMC foundation hands it on: one holder per
 * bill of an entity at a time, in this process.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Set;

public final class MutexServiceHelper {

    private static final Set<String> HELD = new HashSet<>();

    private MutexServiceHelper() {
    }

    public static synchronized boolean request(String id, String entity, String operationKey) {
        return HELD.add(entity + "/" + id);
    }

    public static synchronized void release(String id, String entity, String operationKey) {
        HELD.remove(entity + "/" + id);
    }
}
