/*
 * Stand-in of the host platform's delete service: removes records from the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityNumber, QFilter[] filters) {
        Object[] pks = ORM.query(entityNumber, filters, null, 0).stream().map(DynamicObject::getPkValue).toArray();
        return ORM.delete(entityNumber, pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return ORM.delete(type.getName(), pks);
    }
}
