/*
 * Stand-in of the host platform's ORM, holding the in-memory store behind the service helpers: one table
 * per storage form (forms.properties), records kept as deep copies. Save assigns pks in place (bills and
 * entry rows; pks are unique across tables) and merges into the stored record; a reference to a stored
 * record is kept as its pk and resolves on read. Loads give fresh copies typed as the form asked for. No rollback.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    /** A reference to a stored record. */
    public static final class Ref {
        private final long pk;

        Ref(long pk) {
            this.pk = pk;
        }

        public Long getPk() {
            return pk;
        }
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return IDS.incrementAndGet();
    }

    public long genLongId(DynamicObjectType type) {
        return IDS.incrementAndGet();
    }

    /** Host's part: empties the store. */
    public static void reset() {
        TABLES.clear();
    }

    public static Long toPk(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Map<Long, DynamicObject> table(String form) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getTableName(form), k -> new LinkedHashMap<>());
    }

    public static void save(DynamicObject obj) {
        assignIds(obj);
        Map<Long, DynamicObject> table = table(obj.getDataEntityType().getName());
        Long pk = (Long) obj.getPkValue();
        DynamicObject stored = table.get(pk);
        if (stored == null) {
            stored = new DynamicObject(obj.getDataEntityType());
            stored.set("id", pk);
            stored.getDataEntityState().setFromDatabase(true);
            table.put(pk, stored);
        }
        for (Map.Entry<String, Object> entry : obj.getDataStorage().entrySet()) {
            stored.getDataStorage().put(entry.getKey(), toStored(entry.getValue()));
        }
    }

    private static void assignIds(DynamicObject obj) {
        if ((Long) obj.getPkValue() == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (Object value : obj.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object toStored(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Long pk = (Long) obj.getPkValue();
            if (pk != 0L && findTable(pk) != null) {
                return new Ref(pk);
            }
            return copy(obj, obj.getDataEntityType(), ORM::toStored);
        }
        return copyValue(value, ORM::toStored);
    }

    private static Object fromStored(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, ((DynamicObject) value).getDataEntityType(), ORM::fromStored);
        }
        return copyValue(value, ORM::fromStored);
    }

    private static Object copyValue(Object value, java.util.function.UnaryOperator<Object> inner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copy.add((DynamicObject) inner.apply(row));
            }
            return copy;
        }
        if (value instanceof LocaleString) {
            LocaleString text = (LocaleString) value;
            LocaleString copy = new LocaleString(text.getLocaleValue_zh_CN());
            copy.setLocaleValue_en(text.getLocaleValue_en());
            copy.setLocaleValue_zh_TW(text.getLocaleValue_zh_TW());
            return copy;
        }
        return value;
    }

    private static DynamicObject copy(DynamicObject obj, DynamicObjectType type, java.util.function.UnaryOperator<Object> inner) {
        DynamicObject copy = new DynamicObject(type);
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        for (Map.Entry<String, Object> entry : obj.getDataStorage().entrySet()) {
            copy.getDataStorage().put(entry.getKey(), inner.apply(entry.getValue()));
        }
        return copy;
    }

    private static String findTable(Long pk) {
        for (Map.Entry<String, Map<Long, DynamicObject>> entry : TABLES.entrySet()) {
            if (entry.getValue().containsKey(pk)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The stored record with this pk in any table, typed as it was saved, or null. */
    public static DynamicObject findById(Long pk) {
        String table = findTable(pk);
        if (table == null) {
            return null;
        }
        DynamicObject stored = TABLES.get(table).get(pk);
        return copy(stored, stored.getDataEntityType(), ORM::fromStored);
    }

    public static DynamicObject resolve(Ref ref) {
        DynamicObject stored = findById(ref.pk);
        if (stored == null) {
            stored = new DynamicObject(new DynamicObjectType("ref"));
            stored.set("id", ref.pk);
        }
        return stored;
    }

    public static DynamicObject loadById(String form, Object pk) {
        DynamicObject stored = table(form).get(toPk(pk));
        return stored == null ? null : copy(stored, new DynamicObjectType(form), ORM::fromStored);
    }

    public static List<DynamicObject> query(String form, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (Long pk : table(form).keySet()) {
            DynamicObject obj = loadById(form, pk);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(obj));
            }
            if (match) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            int sign = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -1 : 1;
            result.sort((a, b) -> sign * QFilter.compareValues(a.get(parts[0]), b.get(parts[0])));
        }
        return top > 0 && result.size() > top ? result.subList(0, top) : result;
    }

    public static int delete(String form, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(form).remove(toPk(pk)) == null ? 0 : 1;
        }
        return count;
    }
}
