/*
 * Stand-in for the platform's metadata cache: reads the entity metadata file (entities.meta on
 * the class path) once. An entity with no metadata is a plain type whose display name is its key.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        // Entity types come from the class-path file entities.meta in this stub, whereas the
        // platform builds them from its deployed form metadata.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/entities.meta"), StandardCharsets.UTF_8))) {
            MainEntityType entity = null;
            DynamicObjectType entry = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.replaceAll("#.*", "").trim();
                if (text.isEmpty()) {
                    continue;
                }
                String[] words = text.split("\\s+");
                if ("entity".equals(words[0])) {
                    MainEntityType shared = words.length > 4 ? TYPES.get(words[4]) : null;
                    entity = new MainEntityType(words[1], words[2], "-".equals(words[3]) ? null : words[3], shared == null ? words[1] : words[4]);
                    if (shared != null) {
                        shared.getProperties().values().forEach(entity::addProperty);
                    }
                    TYPES.put(words[1], entity);
                    entry = null;
                } else if ("op".equals(words[0])) {
                    entity.register(words[1], words[2], words[3]);
                } else if ("entry".equals(words[0])) {
                    entry = new DynamicObjectType(words[1]);
                    entity.addProperty(new DynamicProperty(words[1], Kind.ENTRY, null, entry));
                } else {
                    DynamicObjectType owner = Character.isWhitespace(line.charAt(0)) ? entry : entity;
                    for (int i = 1; i < words.length; i++) {
                        owner.addProperty(property(words[0], words[i]));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private EntityMetadataCache() {
    }

    private static DynamicProperty property(String kind, String word) {
        String[] parts = word.split(":");
        if ("multi".equals(kind)) {
            DynamicObjectType row = new DynamicObjectType(parts[0]);
            row.addProperty(new DynamicProperty("fbasedataid", Kind.REF, parts[1], null));
            return new DynamicProperty(parts[0], Kind.MULTI, null, row);
        }
        if ("ref".equals(kind)) {
            return new DynamicProperty(parts[0], Kind.REF, parts[1], null);
        }
        return new DynamicProperty(parts[0], Kind.valueOf("bool".equals(kind) ? "BOOL" : kind.toUpperCase()), null, null);
    }

    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, k -> new MainEntityType(k, k, null, k));
    }
}
