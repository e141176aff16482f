/*
 * Stand-in for the platform's data set row.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : Long.valueOf(new BigDecimal(value.toString()).longValue());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = values.get(field);
        return value == null ? null : new BigDecimal(value.toString());
    }
}
