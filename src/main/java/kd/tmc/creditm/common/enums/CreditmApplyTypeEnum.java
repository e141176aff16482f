/*
 * Apply types of a credit limit application (creditm_apply.applytype): a new limit, a change of an
 * existing one, an org adjustment or join, and a renewal. The static tests read a stored value.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信申请类型
 */
public enum CreditmApplyTypeEnum {
    ADD("add"),
    CHANGE("change"),
    ADJUST("adjust"),
    JOIN("join"),
    RENEWAL("renewal");

    private final String value;

    CreditmApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // 变更
    public static boolean isChange(String value) {
        return CHANGE.value.equals(value);
    }

    // 调整或加入
    public static boolean isAdjustAndJoin(String value) {
        return ADJUST.value.equals(value) || JOIN.value.equals(value);
    }

    // 续期
    public static boolean isRenewal(String value) {
        return RENEWAL.value.equals(value);
    }
}
