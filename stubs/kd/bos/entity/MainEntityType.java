/*
 * Stand-in for the platform's main entity type: the fields of a form, the table it is stored in,
 * its status field and the plug-ins registered on its operations.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String table;
    private final String statusField;
    private final Map<String, List<String>> validators = new HashMap<>();
    private final Map<String, List<String>> services = new HashMap<>();

    public MainEntityType(String name, String displayName, String statusField, String table) {
        super(name, displayName);
        this.statusField = statusField;
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public String getStatusField() {
        return statusField;
    }

    public void register(String operation, String kind, String className) {
        ("validator".equals(kind) ? validators : services).computeIfAbsent(operation, k -> new ArrayList<>()).add(className);
    }

    public List<String> getValidators(String operation) {
        return validators.getOrDefault(operation, List.of());
    }

    public List<String> getServices(String operation) {
        return services.getOrDefault(operation, List.of());
    }
}
