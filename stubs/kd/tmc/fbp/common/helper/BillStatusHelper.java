/*
 * Stand-in for the TMC foundation's status scenes: the bill statuses of a named scene, kept here
 * as the setting. An application is out of process ("notInProcess") once audited.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

public final class BillStatusHelper {

    private static final Map<String, List<String>> SCENES = Map.of("creditm_apply/notInProcess", List.of("C"));

    private BillStatusHelper() {
    }

    public static List<String> getCustomSceneStatusList(String scene, String entity) {
        return SCENES.getOrDefault(entity + "/" + scene, List.of());
    }
}
