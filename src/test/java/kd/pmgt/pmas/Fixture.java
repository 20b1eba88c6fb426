package kd.pmgt.pmas;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.WorkflowServiceImpl;

/** The host's part shared by the tests: an empty store, a user, records saved and operations run. */
public final class Fixture {
    private Fixture() {
    }

    public static void reset() {
        ORM.reset();
        WorkflowServiceImpl.undeployAll();
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(1L);
    }

    /** A new, unsaved object of the form (billstatus A for bills is set by the caller). */
    public static DynamicObject bill(String form) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(form));
    }

    /** A new object with the given key/value pairs, saved. */
    public static DynamicObject saved(String form, Object... keyValues) {
        DynamicObject obj = bill(form);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return save(obj)[0];
    }

    /** A new row of the bill's entry with the given key/value pairs, added to the entry. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... keyValues) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    public static DynamicObject[] save(DynamicObject... objs) {
        return SaveServiceHelper.save(objs);
    }

    public static OperationResult run(String operation, String form, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operation, form, bills, OperateOption.create());
    }

    /** The stored record as it is now, typed as the object's form. */
    public static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }
}
