/*
 * Stand-in for the TMC foundation's business helpers.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public final class TmcBusinessBaseHelper {

    private TmcBusinessBaseHelper() {
    }

    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
