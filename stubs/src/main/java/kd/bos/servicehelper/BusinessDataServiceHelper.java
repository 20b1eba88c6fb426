/*
 * Stand-in of the host platform's business data service: loads from the in-memory store. Select lists
 * are accepted and the full record is returned, a fresh copy typed as the form asked for. A pk may arrive
 * as Long, long, String or Object; a missing one gives null (loadSingle) or is skipped (load).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return pk == null ? null : ORM.loadById(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        return loadSingle(entityNumber, "", filters);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = ORM.query(entityNumber, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type.getName());
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityNumber, selectProperties, filters, orderBy, 0);
    }

    /** Matching records ordered by "field [asc|desc]", at most top of them (top <= 0: all). */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.query(entityNumber, filters, orderBy, top).toArray(new DynamicObject[0]);
    }
}
