/*
 * The host's part, in short: saves a project with two versions of its objective, audits version 2 through
 * the operation service, as a user's click would, and prints both versions' status.
 */
package example;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds the sample data through newObject, runs the objective audit on version 2 and then reads
 * both versions back from storage.
 */
public class ObjectiveAuditExample {
    public static void main(String[] args) {
        // The project is saved first so that both objective bills can point at it through their
        // project field.
        DynamicObject project = newObject("bd_project", "number", "P001", "name", "示例项目");
        DynamicObject first = newObject("pmas_projectobjective", "billno", "P001_GOAL_1", "project", project,
                "version", BigDecimal.ONE, "billstatus", "C", "objstatus", "1");
        // Version 2 links to version 1 through relationobj, so the audit of version 2 can reach
        // the earlier version.
        DynamicObject second = newObject("pmas_projectobjective", "billno", "P001_GOAL_2", "project", project,
                "version", new BigDecimal(2), "billstatus", "B", "relationobj", first);

        // Only version 2 is passed to the audit; any change to version 1 must come from the
        // operation itself, which is why both are reloaded below.
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pmas_projectobjective",
                new DynamicObject[] {second}, OperateOption.create());
        System.out.println("audit of version 2: " + result);
        for (DynamicObject version : new DynamicObject[] {first, second}) {
            // Each bill is reloaded by its key, so the printout shows the stored values rather
            // than the objects built in this method.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(version.getPkValue(), "pmas_projectobjective");
            System.out.printf("%s: billstatus=%s objstatus=%s opinion=%s%n", stored.getString("billno"),
                    stored.getString("billstatus"), stored.getString("objstatus"), stored.getString("opinion"));
        }
    }

    /**
     * Takes alternating field keys and values, for example "number", "P001", "name", … An odd
     * count fails on the missing value.
     */
    private static DynamicObject newObject(String form, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(form));
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        // Each object is saved as soon as it is built, so it has a key when main reloads it and
        // when later bills reference it.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
