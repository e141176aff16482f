/*
 * Stand-in for the platform's data entity: field values kept by name and converted to the kind
 * the type declares. A reference keeps the id and resolves the object from the store when read;
 * "f_id" is the id of reference f. Getters convert, and getLong, getInt and getBoolean return
 * primitives.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    // references set as objects, or already resolved from the store
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        // Each new object gets a fresh id from DataStore at once in this stub, unlike the
        // platform, where a new object's id stays 0 until one is assigned.
        values.put("id", DataStore.nextId());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    private DynamicProperty property(String field) {
        DynamicProperty property = type.getProperty(field);
        if (property == null) {
            // A field the type does not declare is added here on the fly as a plain object
            // property; the platform throws for an unknown property name.
            property = new DynamicProperty(field, Kind.OBJECT, null, null);
            type.addProperty(property);
        }
        return property;
    }

    private DynamicProperty reference(String idField) {
        if (!idField.endsWith("_id")) {
            return null;
        }
        DynamicProperty property = type.getProperty(idField.substring(0, idField.length() - 3));
        return property != null && property.getKind() == Kind.REF ? property : null;
    }

    public void set(String field, Object value) {
        DynamicProperty ref = reference(field);
        if (ref != null) {
            refs.remove(ref.getName());
            values.put(ref.getName(), toLong(value));
            return;
        }
        DynamicProperty property = property(field);
        switch (property.getKind()) {
            case TEXT:
                values.put(field, value == null ? null : toText(value));
                break;
            case DECIMAL:
                values.put(field, value == null ? BigDecimal.ZERO : toDecimal(value));
                break;
            case BOOL:
                values.put(field, toBool(value));
                break;
            case LONG:
                values.put(field, toLong(value));
                break;
            case INT:
                values.put(field, (int) toLong(value));
                break;
            case REF:
                refs.remove(field);
                if (value instanceof DynamicObject) {
                    refs.put(field, (DynamicObject) value);
                }
                values.put(field, toLong(value));
                break;
            case ENTRY:
            case MULTI:
                values.put(field, value);
                break;
            default:
                values.put(field, value);
        }
    }

    public Object get(String field) {
        DynamicProperty ref = reference(field);
        if (ref != null) {
            return toLong(values.get(ref.getName()));
        }
        DynamicProperty property = type.getProperty(field);
        if (property == null) {
            // An undeclared field reads as null in this stub, where the platform throws.
            return null;
        }
        switch (property.getKind()) {
            case REF:
                return getDynamicObject(field);
            case ENTRY:
            case MULTI:
                return getDynamicObjectCollection(field);
            case DECIMAL:
                return values.getOrDefault(field, BigDecimal.ZERO);
            case BOOL:
                return values.getOrDefault(field, Boolean.FALSE);
            case LONG:
                return values.getOrDefault(field, 0L);
            case INT:
                return values.getOrDefault(field, 0);
            default:
                return values.get(field);
        }
    }

    /**
     * The value as a query row gives it: a reference as its id (0 when empty).
     */
    public Object getFlat(String field) {
        DynamicProperty property = type.getProperty(field);
        if (property != null && property.getKind() == Kind.REF) {
            return toLong(values.get(field));
        }
        return get(field);
    }

    public String getString(String field) {
        Object value = getFlat(field);
        return value == null ? null : toText(value);
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = getFlat(field);
        return value == null ? null : toDecimal(value);
    }

    public boolean getBoolean(String field) {
        return toBool(getFlat(field));
    }

    public long getLong(String field) {
        return toLong(getFlat(field));
    }

    public int getInt(String field) {
        return (int) toLong(getFlat(field));
    }

    public Date getDate(String field) {
        return (Date) getFlat(field);
    }

    public DynamicObject getDynamicObject(String field) {
        DynamicProperty property = type.getProperty(field);
        if (property == null || property.getKind() != Kind.REF) {
            Object value = values.get(field);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        DynamicObject resolved = refs.get(field);
        long id = toLong(values.get(field));
        if (resolved != null || id == 0L) {
            return resolved;
        }
        String entity = property.getRefEntity();
        if (entity.startsWith("@")) {
            entity = getString(entity.substring(1));
        }
        resolved = entity == null ? null : DataStore.load(entity, id);
        if (resolved != null) {
            refs.put(field, resolved);
        }
        return resolved;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String field) {
        Object value = values.get(field);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = property(field);
        DynamicObjectType itemType = property.getItemType() != null ? property.getItemType() : new DynamicObjectType(field);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        values.put(field, rows);
        return rows;
    }

    /**
     * A deep copy typed as the given type: rows and held objects are copied, references keep only
     * their ids.
     */
    public DynamicObject copy(DynamicObjectType asType) {
        DynamicObject copy = new DynamicObject(asType);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    rowsCopy.add(row.copy(row.getDataEntityType()));
                }
                value = rowsCopy;
            } else if (value instanceof DynamicObject) {
                DynamicObject held = (DynamicObject) value;
                value = held.copy(held.getDataEntityType());
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    private static String toText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
