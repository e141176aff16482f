/*
 * Stand-in for the TMC foundation's constants.
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public final class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    public static final BigDecimal ONE = BigDecimal.ONE;

    private Constants() {
    }
}
