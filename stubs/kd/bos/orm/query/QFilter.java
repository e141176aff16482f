/*
 * Stand-in for the platform's query filter: field, operator ("=", "!=", "in", "not in", ">",
 * ">=", "<", "<=") and value, joined with "and". and() changes the filter itself and returns
 * it. A reference compares by id, a boolean matches "1"/"0".
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Only and() is offered here. The platform's QFilter can also join filters with or().
     */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject object) {
        Object actual = object.getFlat(property);
        boolean pass;
        switch (cp) {
            case "=":
                pass = DataStore.same(actual, value);
                break;
            case "!=":
            case "<>":
                pass = !DataStore.same(actual, value);
                break;
            case "in":
                pass = DataStore.values(value).stream().anyMatch(v -> DataStore.same(actual, v));
                break;
            case "not in":
                pass = DataStore.values(value).stream().noneMatch(v -> DataStore.same(actual, v));
                break;
            case ">":
                pass = actual != null && DataStore.compare(actual, value) > 0;
                break;
            case ">=":
                pass = actual != null && DataStore.compare(actual, value) >= 0;
                break;
            case "<":
                pass = actual != null && DataStore.compare(actual, value) < 0;
                break;
            case "<=":
                pass = actual != null && DataStore.compare(actual, value) <= 0;
                break;
            default:
                // Any other operator throws here, such as "like", unlike the platform's QFilter,
                // which supports it.
                throw new IllegalArgumentException("operator " + cp);
        }
        return pass && ands.stream().allMatch(f -> f.test(object));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
