/*
 * Stand-in of the host platform's operation service: runs one operation of a form on the given bills the
 * way the host does. 1. the form's plug-ins (forms.properties) and onPreparePropertys; 2. validators: the
 * host's status check for the standard operations, the form's validators bound to the operation, then
 * onAddValidators; a bill with an error drops out, warnings and messages do not block; 3.
 * beforeExecuteOperationTransaction (a cancel ends the operation); 4. beginOperationTransaction; 5. the
 * operation's own action on the bills, saving them. A RuntimeException in 2-5 fails the operation with its
 * message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    /** Status a bill must have for the host's standard operations ("" = not set yet). */
    private static final Map<String, String> REQUIRED_STATUS = new HashMap<>();
    /** Status the host's standard operations give the bill. */
    private static final Map<String, String> NEW_STATUS = new HashMap<>();

    static {
        REQUIRED_STATUS.put("save", "A");
        REQUIRED_STATUS.put("delete", "A");
        REQUIRED_STATUS.put("submit", "A");
        REQUIRED_STATUS.put("unsubmit", "B");
        REQUIRED_STATUS.put("audit", "B");
        REQUIRED_STATUS.put("unaudit", "C");
        NEW_STATUS.put("submit", "B");
        NEW_STATUS.put("unsubmit", "A");
        NEW_STATUS.put("audit", "C");
        NEW_STATUS.put("unaudit", "A");
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String name : EntityMetadataCache.getClassNames(entityNumber + ".plugins")) {
            plugIns.add((AbstractOperationServicePlugIn) newInstance(name));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));

        List<AbstractValidator> validators = new ArrayList<>();
        if (REQUIRED_STATUS.containsKey(operationKey)) {
            validators.add(new StatusValidator());
        }
        for (String name : EntityMetadataCache.getClassNames(entityNumber + ".validators." + operationKey)) {
            validators.add((AbstractValidator) newInstance(name));
        }
        validators.forEach(v -> v.setOperateKey(operationKey));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugIns.forEach(p -> p.onAddValidators(addValidators));

        try {
            return run(operationKey, plugIns, validators, dataEntities, result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return result;
        }
    }

    private static OperationResult run(String operationKey, List<AbstractOperationServicePlugIn> plugIns, List<AbstractValidator> validators,
            DynamicObject[] dataEntities, OperationResult result) {
        Set<DynamicObject> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setOperateKey(operationKey);
            List<ExtendedDataEntity> entities = new ArrayList<>();
            for (DynamicObject bill : dataEntities) {
                if (!failed.contains(bill)) {
                    entities.add(new ExtendedDataEntity(bill));
                }
            }
            if (entities.isEmpty()) {
                break;
            }
            validator.setDataEntities(entities.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (OperationResult.Message message : validator.getValidateMessages()) {
                result.getMessages().add(message);
                if (OperationResult.ERROR.equals(message.getLevel())) {
                    failed.add(message.getBill());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            if (!failed.contains(bill)) {
                passed.add(bill);
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, bills);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, bills);
        plugIns.forEach(p -> p.beginOperationTransaction(begin));
        doOwnAction(operationKey, bills);
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static void doOwnAction(String operationKey, DynamicObject[] bills) {
        if ("delete".equals(operationKey)) {
            for (DynamicObject bill : bills) {
                ORM.delete(bill.getDataEntityType().getName(), new Object[] {bill.getPkValue()});
            }
            return;
        }
        if (!"save".equals(operationKey) && !NEW_STATUS.containsKey(operationKey)) {
            return;
        }
        for (DynamicObject bill : bills) {
            if (NEW_STATUS.containsKey(operationKey)) {
                bill.set("billstatus", NEW_STATUS.get(operationKey));
            }
            if ("audit".equals(operationKey)) {
                bill.set("auditor", RequestContext.get().getCurrUserId());
                bill.set("auditdate", new Date());
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The host's status check of the standard operations. */
    private static class StatusValidator extends AbstractValidator {
        @Override
        public void validate() {
            String required = REQUIRED_STATUS.get(getOperateKey());
            for (ExtendedDataEntity entity : getDataEntities()) {
                String status = entity.getDataEntity().getString("billstatus");
                boolean allowsNone = "save".equals(getOperateKey()) || "delete".equals(getOperateKey());
                if (!required.equals(status) && !(allowsNone && status.isEmpty())) {
                    addErrorMessage(entity, String.format("单据“%s”的状态为“%s”，不能执行“%s”。",
                            entity.getDataEntity().getString("billno"), status, getOperateKey()));
                }
            }
        }
    }
}
