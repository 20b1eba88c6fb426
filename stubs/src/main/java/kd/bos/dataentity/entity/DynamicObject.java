/*
 * Stand-in of the host platform's data object. Map-backed, with no schema: any key can be set. The pk is
 * the Long under "id" (0L while unsaved). get() follows dotted paths through references, "<ref>_id" gives
 * the pk of reference <ref>, and absent values read as "", ZERO, 0, false or null. A reference holding a
 * stored record, or a raw id, resolves on read to the stored record as it is then.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : (Long) id;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The values as stored, references not resolved (used by the stand-in's store). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public void set(String key, Object value) {
        values.put(key, "id".equals(key) ? ORM.toPk(value) : value);
        state.getChangedKeys().add(key);
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(key.substring(0, dot));
            return head == null ? null : head.get(key.substring(dot + 1));
        }
        if ("id".equals(key)) {
            return getPkValue();
        }
        if (values.containsKey(key)) {
            Object value = values.get(key);
            if (value instanceof ORM.Ref) {
                value = ORM.resolve((ORM.Ref) value);
                values.put(key, value);
            }
            return value;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref instanceof ORM.Ref ? ((ORM.Ref) ref).getPk() : ref;
        }
        return null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long pk = ORM.toPk(value);
        if (pk == 0L) {
            return null;
        }
        DynamicObject stored = ORM.findById(pk);
        if (stored == null) {
            stored = new DynamicObject(new DynamicObjectType(key));
            stored.set("id", pk);
        }
        return stored;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        // An entry collection taken from the object counts as changed: saving writes it whole.
        state.getChangedKeys().add(key);
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
        values.put(key, rows);
        return rows;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof BigDecimal) {
            value = ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    public ILocaleString getLocaleString(String key) {
        Object value = get(key);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public long getLong(String key) {
        Object value = get(key);
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : ORM.toPk(value);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
