/*
 * Stand-in for the platform's dynamic entity type: a name, a display name and its properties.
 * A field set that the type does not declare is added to it as a plain value.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {

    private final String name;
    private final LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        addProperty(new DynamicProperty("id", DynamicProperty.Kind.LONG, null, null));
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String field) {
        return properties.get(field);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
