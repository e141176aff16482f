/*
 * Credit property of a limit (creditprop). A circle limit gets returned amounts back as available.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信性质
 */
public enum CreditPropEnum {
    // 循环
    CIRCLE("circle");

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCircle(String value) {
        return CIRCLE.value.equals(value);
    }
}
