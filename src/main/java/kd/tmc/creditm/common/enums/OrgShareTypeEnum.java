/*
 * Org share types of a credit limit (orgsharetype): shared only with the listed orgs, or also with
 * the orgs below them.
 */
package kd.tmc.creditm.common.enums;

/**
 * 组织共享方式
 */
public enum OrgShareTypeEnum {
    // 指定共享
    APPOINTSHARE("appointshare"),
    // 向下共享
    DOWNSHARE("downshare");

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
