/*
 * Stand-in for the TMC foundation's multi-language text of an enum constant.
 */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceID, String project) {
        this.description = description;
        this.resourceID = resourceID;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, project);
    }
}
