/*
 * Stand-in for the TMC foundation's date helpers.
 */
package kd.tmc.fbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Today at midnight.
     */
    public static Date getCurrentDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Now.
     */
    public static Date getCurrentTime() {
        return new Date();
    }
}
