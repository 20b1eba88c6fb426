/*
 * Budget record (pmco_budgetrecord) work of the expense budget bill (pmas_outbudget) for OutBudgetOp:
 * copying the bill onto its record, checking the balance before submit, returning and re-occupying
 * through BudgetCtrlHelper on unsubmit and audit, updating the records on audit and sending the tree
 * rows' change amounts to the budget service's adjust call.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import stub.budget.BgControlService;

/**
 * Static helpers with no state of their own. Each expense budget bill is linked to its
 * pmco_budgetrecord by relatebillid, which holds the bill's key as a string; loadBudgetRecord
 * finds a record by that link.
 */
public class OutBudgetOpHelper {

    private static final String OUTBUDGET_FORMID = "pmas_outbudget";
    private static final String BUDGET_RECORD = "pmco_budgetrecord";
    // 预算记录表与支出预算单同名的表头字段
    private static final String[] HEADER_FIELDS = {"billno", "billstatus", "creator", "auditor", "org", "auditdate",
            "createtime", "modifytime", "modifier", "project", "budgetstage", "totalamount", "group", "currency",
            "projectapplydate", "budgetcontrolmode", "projectcostcontrol", "isvalid", "description", "year"};
    // 真实预算明细字段
    private static final String[] REAL_FIELDS = {"seq", "realprobudgetname", "realbudgetitem", "realundertakeorg",
            "realundertakeperiod", "realproname", "realpronumber", "realproid", "realbeforeamt", "realundertakeamt",
            "realdifferenceamt"};

    // 撤销提交：撤回提交时的占用，首版本预设预算改回项目阶段状态
    public static void doUnsubmit(DynamicObject[] dataEntities) {
        // Each bill is handled on its own. A bill that is skipped for its split type or control
        // mode still has its project stage checked first.
        for (DynamicObject bill : dataEntities) {
            BigDecimal version = bill.getBigDecimal("version");
            DynamicObject budgetStage = bill.getDynamicObject("budgetstage");
            DynamicObject project = bill.getDynamicObject("project");
            // The stage goes back only for a version 1 bill at the PREINSTALL_2 stage when no
            // feasibility task report exists. compareTo is used so that a version of 1.00 also
            // counts as 1.
            if (budgetStage != null && BigDecimal.ONE.compareTo(version) == 0
                    && StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())
                    && !existFeasibilityTaskReport(project)) {
                //改回初版立项
                StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
            }

            String budgetControlMode = bill.getString("budgetcontrolmode");
            boolean occupy = StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
            // Total-amount split bills return nothing. Otherwise only the two control modes
            // CONTROLANDOCCUPY and CONTROLANDADJUST go on, and both return the current bill's
            // amount.
            if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(bill.getString("splittype"))
                    || !occupy && !StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                continue;
            }
            // 返还当前单金额
            returnOccupyChangeAmount(bill, "unsubmit");
            // The previous bill is occupied again only in occupy mode; adjust mode only returns
            // the amount.
            if (occupy) {
                // 上一单重新占用
                DynamicObject lastBill = getLastBillObj(project, "unsubmit");
                // When there is no earlier bill, or it has no budget record, nothing is occupied
                // again.
                DynamicObject lastRecord = lastBill == null ? null : loadBudgetRecord(lastBill);
                if (lastRecord != null) {
                    String msg = String.format(ResManager.loadKDString("支出预算单“%1$s”“%2$s”操作，对上一张单“%3$s”调用预算服务“预算扣减接口（BgControlService.requestBudget）”做占用，占用操作：%4$s。"
                            , "OutBudgetOpHelper_1", "pmgt-pmas-opplugin"), bill.getString("billno"), "unsubmit", lastRecord.getString("billno"), "submitoccupy");
                    BudgetCtrlHelper.requestBudget(lastRecord, BUDGET_RECORD, "submitoccupy", true, msg);
                }
            }
        }
    }

    // 项目的可研任务已有提交或审核的任务汇报时，保留当前阶段状态
    private static boolean existFeasibilityTaskReport(DynamicObject project) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Loads every task of the project and checks report existence only for tasks whose major
        // type is feasibility study. It returns at the first task with a submitted or audited
        // report.
        for (DynamicObject task : BusinessDataServiceHelper.load("pmpm_task", "id, majortype", new QFilter[]{projectFilter})) {
            if (StringUtils.equals(task.getDynamicObject("majortype").getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                // or joins the two statuses, so a report counts whether it is submitted or
                // audited.
                statusFilter.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
                if (QueryServiceHelper.exists("pmpm_taskreport", new QFilter[]{statusFilter, new QFilter("task", "=", task.getPkValue())})) {
                    return true;
                }
            }
        }
        return false;
    }

    // 返还本单预算记录的占用金额
    public static void returnOccupyChangeAmount(DynamicObject bill, String operateKey) {
        // When the bill has no budget record, nothing is returned and no budget service is called.
        DynamicObject budgetRecord = loadBudgetRecord(bill);
        if (budgetRecord != null) {
            String msg = String.format(ResManager.loadKDString("支出预算单“%1$s”“%2$s”操作，调用预算服务“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。"
                    , "OutBudgetOpHelper_2", "pmgt-pmas-opplugin"), bill.getString("billno"), operateKey, "unsubmitoccupy");
            BudgetCtrlHelper.returnBudget(budgetRecord, BUDGET_RECORD, "unsubmitoccupy", msg);
        }
    }

    // 该项目最近年度的有效支出预算单，没有时为 null
    public static DynamicObject getLastBillObj(DynamicObject project, String operateKey) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
        QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Sorting by year descending with a limit of one keeps only the valid expense bill with
        // the latest year. When several bills share that year, which one comes back is left to the
        // query.
        DynamicObject[] bills = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id, billno, year",
                new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);
        return bills.length > 0 ? bills[0] : null;
    }

    // 单据字段写入预算记录表，已有记录时重建真实预算明细
    public static void setBudgetRecordFieldValue(DynamicObject bill, DynamicObject budgetRecord, boolean existing) {
        // Copies the header fields key for key, because the record uses the same keys as the bill.
        for (String field : HEADER_FIELDS) {
            budgetRecord.set(field, bill.get(field));
        }
        // A bill that is not yet saved has key 0 and leaves relatebillid as it was. A bill with
        // key 123 writes "123", which is the string that loadBudgetRecord later matches.
        long pk = Long.parseLong(bill.getPkValue().toString());
        if (pk != 0L) {
            budgetRecord.set("relatebillid", String.valueOf(pk));
        }
        budgetRecord.set("billsource", OUTBUDGET_FORMID);

        DynamicObjectCollection recordRows = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        // On an existing record the old rows are cleared first, so saving again replaces them
        // instead of adding duplicates.
        if (existing) {
            recordRows.clear();
        }
        for (DynamicObject billRow : bill.getDynamicObjectCollection("realbudgetentry")) {
            DynamicObject recordRow = new DynamicObject(recordRows.getDynamicObjectType());
            for (String field : REAL_FIELDS) {
                recordRow.set(field, billRow.get(field));
            }
            recordRows.add(recordRow);
        }
    }

    // 校验预算余额：真实预算明细的承担金额不能超过可用预算
    public static void validateBudgetBalance(DynamicObject bill, String isSubmit) {
        // Each row is compared with the available amount for its own org and budget item; amounts
        // of rows that share an org and item are not added together. For example, with 100
        // available, an amount of 100 passes and 120 throws.
        for (DynamicObject row : bill.getDynamicObjectCollection("realbudgetentry")) {
            BigDecimal amount = row.getBigDecimal("realundertakeamt");
            BigDecimal available = BgControlService.getAvailable(row.get("realundertakeorg_id"), row.get("realbudgetitem_id"));
            if (available.compareTo(amount) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("预算项“%1$s”可用预算余额%2$s小于承担金额%3$s，不能提交。"
                        , "OutBudgetOpHelper_3", "pmgt-pmas-opplugin"), row.getString("realbudgetitem.name"), available, amount));
            }
        }
    }

    // 生成调剂单：预算明细的变更金额调用预算调剂
    public static void generateAdjustForm(DynamicObject bill, BudgetCtrlEnum op) {
        // A NEW bill reads sichangeamount; every other type reads vichangeamount.
        String changeField = "NEW".equals(bill.getString("type")) ? "sichangeamount" : "vichangeamount";
        for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
            BigDecimal changeAmount = row.getBigDecimal(changeField);
            // On UNAUDIT the amount is negated, so a change of 50 sent at audit is sent back as
            // -50.
            BgControlService.adjustBudget(bill.get("org_id"), row.get("budgetitem_id"),
                    op == BudgetCtrlEnum.UNAUDIT ? changeAmount.negate() : changeAmount);
        }
    }

    // 审核时更新预算记录表：本单记录审核并生效，上一张单的记录失效
    public static void updateBudgetRecordField(DynamicObject bill, DynamicObject lastBill, String operateKey) {
        // Both records are gathered into one list, so one save call writes the current record and
        // the previous one together.
        List<DynamicObject> budgetRecords = new ArrayList<>();
        DynamicObject budgetRecord = loadBudgetRecord(bill);
        if (budgetRecord != null) {
            budgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            budgetRecord.set("auditor", RequestContext.get().getCurrUserId());
            budgetRecord.set("auditdate", new Date());
            // The record takes its isvalid from the bill rather than being forced to valid.
            budgetRecord.set("isvalid", bill.getString("isvalid"));
            budgetRecords.add(budgetRecord);
        }
        DynamicObject lastRecord = lastBill == null ? null : loadBudgetRecord(lastBill);
        if (lastRecord != null) {
            lastRecord.set("isvalid", DefaultEnum.NO.getValue());
            budgetRecords.add(lastRecord);
        }
        // When neither record exists, an empty array is saved.
        SaveServiceHelper.save(budgetRecords.toArray(new DynamicObject[0]));
    }

    /**
     * Matches the bill's key as a string and loads only the listed header fields.
     */
    private static DynamicObject loadBudgetRecord(DynamicObject bill) {
        QFilter qFilter = new QFilter("relatebillid", "=", bill.getPkValue().toString());
        return BusinessDataServiceHelper.loadSingle(BUDGET_RECORD, "id, billno, billstatus, auditor, auditdate, isvalid",
                new QFilter[]{qFilter});
    }
}
