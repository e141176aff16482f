/*
 * Stand-in for the platform's database: one in-memory store, table -> primary key -> stored copy.
 * Loading returns fresh copies and saving stores copies, so an object changed and not saved
 * leaves the store as it was. The comparison rules of filters and updates live here too.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), k -> new LinkedHashMap<>());
    }

    public static synchronized void save(DynamicObject object) {
        table(object.getDataEntityType().getName()).put(((Number) object.getPkValue()).longValue(), object.copy(object.getDataEntityType()));
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = id == null ? null : table(entity).get(Long.valueOf(id.toString()));
        return stored == null ? null : stored.copy(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * The stored objects of the entity that pass every filter (not copies).
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (QFilter.testAll(filters, stored)) {
                found.add(stored);
            }
        }
        return found;
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject stored : find(entity, filters)) {
            copies.add(stored.copy(type));
        }
        return copies;
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(Long.valueOf(id.toString()));
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, rows) -> {
            Map<Long, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, row.copy(row.getDataEntityType())));
            copy.put(name, rowsCopy);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /**
     * Equality as the database sees it: numbers by value, booleans against "1"/"0", a null equal
     * only to null.
     */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * Order of two values of one kind (numbers, dates, texts); 0 when either is null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return 0;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * A filter value as a list: a collection or an array gives its elements, anything else itself.
     */
    public static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return List.of((Object[]) value);
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    private static boolean bool(Object value) {
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
