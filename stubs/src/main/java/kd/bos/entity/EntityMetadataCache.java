/*
 * Stand-in of the host platform's metadata cache. Types carry only their form number. The form metadata
 * the host reads (storage table, operation plug-ins, bound validators) comes from forms.properties.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Properties FORMS = new Properties();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms.properties")) {
            if (in != null) {
                FORMS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return new DynamicObjectType(entityNumber);
    }

    /** The form whose storage this form shares (itself when none is declared). */
    public static String getTableName(String form) {
        return FORMS.getProperty(form + ".table", form);
    }

    /** A comma-separated list of class names under the key, e.g. "pmas_team.plugins". */
    public static List<String> getClassNames(String key) {
        List<String> names = new ArrayList<>();
        for (String name : FORMS.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
