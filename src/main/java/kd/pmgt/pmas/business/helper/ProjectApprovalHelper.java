/*
 * Helpers of the project approval bill (pmas_pro_approval) for its report, audit and
 * ratification chain: the audit bill made by a report, the sync of the approval into its project
 * (bd_project) with the project budget it stores, the project status record, the downstream total
 * budget bills, the approval's budget record (pmco_budgetrecord, relatebillid = the approval's pk)
 * and the checks that refuse an unaudit while the project is in use. A failed check throws.
 */
package kd.pmgt.pmas.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 项目立项单辅助类
 */
public class ProjectApprovalHelper {
    /**
     * Form key of the approval bill. Budget records created from it carry this key as their
     * billsource.
     */
    private static final String PROJECT_APPROVAL = "pmas_pro_approval";
    private static final String BUDGET_RECORD = "pmco_budgetrecord";
    // 审核审批单单号
    private static final String AUDIT_BILLNO_SDF = "MMddHHmmss";

    /**
     * 项目被业务单据引用时不允许操作：预算单、项目团队、项目目标、项目方案
     */
    public static void checkProQuoteByBiz(DynamicObject project, DynamicObject bill, String operateKey) {
        // With no project there is nothing to check, and the operation goes on.
        if (project == null) {
            return;
        }
        // Throws at the first of the four forms that has any bill for the project; the forms after
        // it are not queried.
        for (String entity : new String[]{"pmas_budget", "pmas_team", "pmas_projectobjective", "pmas_projectprogramme"}) {
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("project", "=", project.getPkValue())})) {
                throw new KDBizException(ResManager.loadKDString("项目已被预算、团队、目标或方案单据引用，不允许反审核。", "ProjectApprovalHelper_0", "pmgt-pmas-opplugin"));
            }
        }
    }

    /**
     * 立项上报：生成（不保存）项目审核审批单
     */
    public static DynamicObject proAppReport(DynamicObject proApproval) {
        // The audit bill is only built here and never saved; saving it is left to the caller.
        DynamicObject proAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_proj_audit"));
        Date now = new Date();
        // When no code rule gives a number, the fallback joins the approval number and the time
        // with LXSH. For example, "LX001" at 03-05 14:30:00 gives "LX001LXSH0305143000".
        String billNo = CodeRuleHelper.getBillNo("pmas_proj_audit", proAudit, String.valueOf(RequestContext.get().getOrgId()));
        // 没有编码规则时：立项单号 + LXSH + 月日时分秒
        proAudit.set("billno", billNo != null ? billNo : String.join("LXSH", proApproval.getString("billno"), new SimpleDateFormat(AUDIT_BILLNO_SDF).format(now)));
        proAudit.set("billname", proApproval.get("billname"));
        // project 存放项目立项单主键
        proAudit.set("project", proApproval.getPkValue().toString());
        // The audit bill's org comes from the approval's reporting org, not from its creating org.
        proAudit.set("org", proApproval.getDynamicObject("reportorg"));
        proAudit.set("createorg", proApproval.getDynamicObject("createorg"));
        proAudit.set("creator", RequestContext.get().getCurrUserId());
        proAudit.set("modifier", RequestContext.get().getCurrUserId());
        proAudit.set("createtime", now);
        proAudit.set("modifytime", now);
        proAudit.set("billstatus", "A");
        proAudit.set("lastproauditid", 0L);
        return proAudit;
    }

    /**
     * 同步项目建议及预算数据：立项信息写入项目，预算写入项目预算及总预算控制
     */
    public static void syncProjectProposalAndBudgetDataBase(DynamicObject proApproval) {
        // An approval without a project syncs nothing, neither project fields nor budgets.
        DynamicObject pro = proApproval.getDynamicObject("pro");
        if (pro == null) {
            return;
        }
        // The full project is reloaded so that saving it keeps the fields this method does not
        // set.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
        project.set("name", proApproval.get("billname"));
        project.set("planbegindate", proApproval.get("planbegindate"));
        project.set("planenddate", proApproval.get("planenddate"));
        project.set("department", proApproval.getDynamicObject("department"));
        SaveServiceHelper.save(new DynamicObject[]{project});

        // Expense items are also kept apart because only they become control detail rows. items
        // holds both kinds, so one save writes them all.
        List<DynamicObject> outItems = new ArrayList<>();
        List<DynamicObject> items = new ArrayList<>();
        for (DynamicObject row : proApproval.getDynamicObjectCollection("budgetout")) {
            DynamicObject item = newProjectBudget(pro, BudgetSourceTypeEnum.OUT.getValue(), row.getString("outitemnumber"), row.get("outitemname"), row.getDynamicObject("outitem"));
            item.set("budgetamount", row.getBigDecimal("outbudsumamount"));
            outItems.add(item);
            items.add(item);
        }
        for (DynamicObject row : proApproval.getDynamicObjectCollection("budgetin")) {
            DynamicObject item = newProjectBudget(pro, BudgetSourceTypeEnum.IN.getValue(), row.getString("initemnumber"), row.get("initemname"), row.getDynamicObject("initem"));
            item.set("budgetamount", row.getBigDecimal("inbudsumamount"));
            items.add(item);
        }
        // The items are saved before the control is built because the detail rows read each item's
        // key through getPkValue.
        SaveServiceHelper.save(items.toArray(new DynamicObject[0]));

        // 支出总预算控制：总额取立项金额，每个支出预算项一行
        QFilter ctrlFilter = new QFilter("tproject", "=", pro.getPkValue());
        // Reuses the project's existing OUT control when there is one; otherwise a new one is made
        // for the project.
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{ctrlFilter, new QFilter("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue())});
        if (ctrl == null) {
            ctrl = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl"));
            ctrl.set("tproject", pro.getPkValue());
            ctrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
        }
        ctrl.set("tbudgetamt", proApproval.getBigDecimal("projectbugamt"));
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("tbudgetctrldetail");
        // The old detail rows are cleared, so the control lists exactly the current expense items,
        // one row each with its budget amount.
        details.clear();
        for (DynamicObject item : outItems) {
            DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
            detail.set("budget", item.getPkValue());
            detail.set("budgetamt", item.getBigDecimal("budgetamount"));
            details.add(detail);
        }
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
    }

    /**
     * Builds a project budget item of the given source type without saving it; the caller saves it
     * and sets budgetamount.
     */
    private static DynamicObject newProjectBudget(DynamicObject pro, String sourceType, String number, Object name, DynamicObject budgetItem) {
        DynamicObject item = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
        item.set("project", pro.getPkValue());
        item.set("sourcetype", sourceType);
        item.set("number", number);
        item.set("name", name);
        item.set("budgetitem", budgetItem);
        return item;
    }

    /**
     * 删除同步时生成的项目预算及总预算控制
     */
    public static void deleteProjectProposalAndBudgetDataBase(DynamicObject proApproval) {
        DynamicObject pro = proApproval.getDynamicObject("pro");
        if (pro != null) {
            // Removes the same data as deleteRelateBizExclude, found here through the approval's
            // project.
            deleteProjectBudget(pro.getPkValue());
        }
    }

    /**
     * 删除立项审核生成的项目相关业务数据，项目本身保留
     */
    public static void deleteRelateBizExclude(DynamicObject proApproval, DynamicObject project) {
        if (project != null) {
            deleteProjectBudget(project.getPkValue());
        }
    }

    /**
     * Deletes the project budgets of every source type except TOTAL, so TOTAL budgets stay. Of the
     * controls, only the OUT one is deleted.
     */
    private static void deleteProjectBudget(Object projectId) {
        DeleteServiceHelper.delete("pmas_projectbudget", new QFilter[]{new QFilter("project", "=", projectId),
                new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.TOTAL.getValue())});
        DeleteServiceHelper.delete("pmas_totalbudgetctrl", new QFilter[]{new QFilter("tproject", "=", projectId),
                new QFilter("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue())});
    }

    /**
     * 同步项目负责人
     */
    public static void synProjLeader(DynamicObject proApproval) {
        DynamicObject pro = proApproval.getDynamicObject("pro");
        if (pro == null) {
            return;
        }
        // The project is reloaded in full, so only leader changes when it is saved.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
        project.set("leader", proApproval.getDynamicObject("leader"));
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * 更新下游单据：项目未审核的总预算单取立项金额
     */
    public static void updateDownFlowBill(ApproveContext ctx) {
        // Without a system project in the context, no total budget bill is updated.
        DynamicObject sysPro = ctx.getSysPro();
        if (sysPro == null) {
            return;
        }
        // Only TOTAL bills that are not audited are loaded, so audited bills keep their amount.
        // Only proapprovalamt is read, and that is the only field set.
        DynamicObject[] totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget", "proapprovalamt", new QFilter[]{
                new QFilter("project", "=", sysPro.getPkValue()),
                new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue()),
                new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue())});
        for (DynamicObject totalBudget : totalBudgets) {
            totalBudget.set("proapprovalamt", ctx.getApprovePro().getBigDecimal("projectbugamt"));
        }
        // The array is saved even when empty.
        SaveServiceHelper.save(totalBudgets);
    }

    /**
     * 记录项目状态，并写入项目
     */
    public static void setProStatus(DynamicObject proApproval) {
        DynamicObject pro = proApproval.getDynamicObject("pro");
        if (pro == null) {
            return;
        }
        // A status record is saved first as history, and the same status is then written onto the
        // project. The date is the time of the call.
        DynamicObject proStatus = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_prostatus"));
        proStatus.set("proapproval", proApproval.getPkValue());
        proStatus.set("project", pro.getPkValue());
        proStatus.set("prostatus", proApproval.getDynamicObject("prostatus"));
        proStatus.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{proStatus});
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
        project.set("prostatus", proApproval.getDynamicObject("prostatus"));
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * 存在非本系统发生的业务（项目任务、其他单据的预算记录）时不允许操作
     */
    public static void checkOccurUnSysBiz(DynamicObject project, DynamicObject proApproval) {
        if (project == null) {
            return;
        }
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Any task on the project blocks the operation before the budget records are checked.
        if (QueryServiceHelper.exists("pmpm_task", new QFilter[]{projectFilter})) {
            throw new KDBizException(ResManager.loadKDString("项目已存在项目任务，不允许反审核。", "ProjectApprovalHelper_1", "pmgt-pmas-opplugin"));
        }
        // Only records from other bills block the operation. The approval's own records, with
        // billsource pmas_pro_approval, do not.
        if (QueryServiceHelper.exists(BUDGET_RECORD, new QFilter[]{projectFilter, new QFilter("billsource", "!=", PROJECT_APPROVAL)})) {
            throw new KDBizException(ResManager.loadKDString("项目已存在其他单据的预算记录，不允许反审核。", "ProjectApprovalHelper_2", "pmgt-pmas-opplugin"));
        }
    }

    /**
     * 退回立项单预占用的金额，并清空其预算记录的预算明细（预算记录保留）
     */
    public static void returnOccupyAmtAndClearRecord(DynamicObject proApproval, String operateKey, String returnOp) {
        DynamicObject budgetRecord = getBudgetRecord(proApproval);
        if (budgetRecord == null) {
            return;
        }
        // The amount is returned first; then the record's rows are cleared and saved, so the
        // record remains with no detail rows.
        returnBudget(proApproval, budgetRecord, operateKey, returnOp);
        budgetRecord.getDynamicObjectCollection("realbudgetentry").clear();
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * 按操作处理预算占用金额：反审核时退回
     */
    public static void occupyAmount(DynamicObject proApproval, String operateKey) {
        DynamicObject budgetRecord = getBudgetRecord(proApproval);
        if (budgetRecord != null) {
            // Always returns with "unsubmitoccupy", whatever the operation key; the key only
            // appears in the message.
            returnBudget(proApproval, budgetRecord, operateKey, "unsubmitoccupy");
        }
    }

    /**
     * 预算记录的单据状态随操作变化：提交为已提交，审批打回为暂存
     */
    public static void updateBudgetRecordField(DynamicObject bill, DynamicObject proApproval, String op) {
        DynamicObject budgetRecord = getBudgetRecord(proApproval);
        if (budgetRecord == null) {
            return;
        }
        // Any operation other than submit or auditrefuse leaves the status as it is, but the
        // record is still saved.
        if ("submit".equals(op)) {
            budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        } else if ("auditrefuse".equals(op)) {
            budgetRecord.set("billstatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * Loads the whole record by the approval's key as a string, including realbudgetentry, which
     * returnOccupyAmtAndClearRecord clears.
     */
    private static DynamicObject getBudgetRecord(DynamicObject proApproval) {
        return BusinessDataServiceHelper.loadSingle(BUDGET_RECORD, new QFilter[]{new QFilter("relatebillid", "=", proApproval.getPkValue().toString())});
    }

    private static void returnBudget(DynamicObject proApproval, DynamicObject budgetRecord, String operateKey, String returnOp) {
        // The message names the approval number, the operation and the return operation, and
        // BudgetCtrlHelper.returnBudget receives it with the return.
        String msg = String.format(ResManager.loadKDString("项目立项单“%1$s”“%2$s”操作，调用预算服务“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。",
                "ProjectApprovalHelper_3", "pmgt-pmas-opplugin"), proApproval.getString("billno"), operateKey, returnOp);
        BudgetCtrlHelper.returnBudget(budgetRecord, BUDGET_RECORD, returnOp, msg);
    }
}
