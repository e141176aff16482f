/*
 * Stand-in for the platform's entity property: a field's name, its kind and, for references,
 * entries and multi-select fields, what it points at or holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    public enum Kind { TEXT, DECIMAL, BOOL, DATE, LONG, INT, REF, ENTRY, MULTI, OBJECT }

    private final String name;
    private final Kind kind;
    // target entity of a reference; "@field" names the field that holds the target entity
    private final String refEntity;
    // row type of an entry or a multi-select field
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, Kind kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
