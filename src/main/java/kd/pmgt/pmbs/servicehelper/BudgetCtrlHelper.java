/*
 * Reaches the outside budget service (BgControlService): occupation (requestBudget) and return
 * (returnBudget) of a budget record's amounts, and the adjust interface for a project approval's
 * control rows. Each call logs its message first; any exception of the service goes through to the
 * caller.
 */
package kd.pmgt.pmbs.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import stub.budget.BgControlService;

public class BudgetCtrlHelper {

    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    // 预算返还：返还预算记录占用的金额
    public static void returnBudget(DynamicObject budgetRecord, String entityNumber, String operation, String logMsg) {
        logger.info(logMsg);
        BgControlService.returnBudget(entityNumber, budgetRecord.getPkValue());
    }

    // 预算扣减：按预算记录的真实预算明细占用
    public static void requestBudget(DynamicObject budgetRecord, String entityNumber, String operation, boolean flag, String logMsg) {
        logger.info(logMsg);
        BgControlService.requestBudget(entityNumber, budgetRecord.getPkValue());
    }

    // 调剂接口：审核时增加、反审核时减少立项单控制信息的预算
    public static void invokeAdjustInterface(DynamicObject proApproval, BudgetCtrlEnum op) {
        logger.info(String.format(ResManager.loadKDString("项目立项单“%1$s”调用预算服务“预算调剂接口”，操作：%2$s。"
                , "BudgetCtrlHelper_1", "pmgt-pmas-opplugin"), proApproval.getString("billno"), op));
        for (DynamicObject row : proApproval.getDynamicObjectCollection("controlinfoentry")) {
            BigDecimal amount = row.getBigDecimal("undertakeamt");
            BgControlService.adjustBudget(row.get("undertakeorg_id"), row.get("ctrloutitem_id"),
                    op == BudgetCtrlEnum.UNAUDIT ? amount.negate() : amount);
        }
    }
}
