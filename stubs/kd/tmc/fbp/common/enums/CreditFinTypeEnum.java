/*
 * Stand-in for the TMC foundation's credit institution kind.
 */
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {

    FINORG("finorg");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
