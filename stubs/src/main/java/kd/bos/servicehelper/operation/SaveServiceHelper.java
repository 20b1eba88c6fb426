/*
 * Stand-in of the host platform's save service: writes bills into the in-memory store (kd.bos.orm.ORM),
 * assigning pks in place and merging into what is stored.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            ORM.save(obj);
        }
        return dataEntities;
    }

    public static DynamicObject[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        ORM.save(dataEntity);
    }
}
