/*
 * Project budget control: the project's valid total and year budgets, whether the project uses the
 * new control (it has a total budget control record), the year and total budget control records
 * refreshed from audited bills, the budget item dimension parameter and the project's budget
 * control type.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

    /**
     * 项目是否启用新的预算控制：项目存在总体预算控制表
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        QFilter filter = new QFilter("tproject", "=", projectId);
        return QueryServiceHelper.exists("pmas_totalbudgetctrl", new QFilter[]{filter});
    }

    /**
     * 项目的有效总体预算，没有时返回null
     */
    public static DynamicObject checkExistValidTotalBudget(long projectId) {
        return checkExistValidYearBudget(projectId, BudgetSourceTypeEnum.TOTAL.getValue(), null);
    }

    /**
     * 项目该来源类型的有效预算（年度不为空时为该年度的），没有时返回null
     */
    public static DynamicObject checkExistValidYearBudget(long projectId, String sourceType, Date year) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("sourcetype", "=", sourceType);
        filter.and("isvalid", "=", DefaultEnum.YES.getValue());
        if (year != null) {
            filter.and("year", "=", year);
        }
        return BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[]{filter});
    }

    /**
     * 更新年度预算控制表：每个项目预算一行，金额为分录本阶段金额；控制表不存在时新建
     */
    public static void updateYearBudgetCtrlData(DynamicObject bill) {
        DynamicObject project = bill.getDynamicObject("project");
        String sourceType = bill.getString("sourcetype");
        QFilter filter = new QFilter("yproject", "=", project.getPkValue());
        filter.and("ybudgettype", "=", sourceType);
        filter.and("yyear", "=", bill.getDate("year"));
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
        if (yearBudgetCtrl == null) {
            yearBudgetCtrl = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl"));
            yearBudgetCtrl.set("yproject", project);
            yearBudgetCtrl.set("ybudgettype", sourceType);
            yearBudgetCtrl.set("yyear", bill.getDate("year"));
        }
        DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
        for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject projectBudget = row.getDynamicObject("projectbudgetitem");
            if (projectBudget != null) {
                getDetail(details, projectBudget).set("budgetamt", row.getBigDecimal("budgetamount"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
    }

    /**
     * 按项目有效年度预算更新总体预算控制表的累计值
     */
    public static void updateTotalBudgetCtrlByYearBudget(DynamicObject bill) {
        DynamicObject project = bill.getDynamicObject("project");
        String sourceType = bill.getString("sourcetype");
        QFilter filter = new QFilter("tproject", "=", project.getPkValue());
        filter.and("tbudgettype", "=", sourceType);
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
        if (totalBudgetCtrl == null) {
            return;
        }
        // 审核时同年度的原有效预算尚未置为无效，本年度以当前单据为准
        QFilter budgetFilter = new QFilter("project", "=", project.getPkValue());
        budgetFilter.and("sourcetype", "=", sourceType);
        budgetFilter.and("isvalid", "=", DefaultEnum.YES.getValue());
        budgetFilter.and("year", "!=", bill.getDate("year"));
        List<DynamicObject> yearBudgets = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load("pmas_budget", "id,totalamount,treeentryentity", new QFilter[]{budgetFilter})));
        yearBudgets.add(bill);
        BigDecimal sumAmt = BigDecimal.ZERO;
        Map<Long, BigDecimal> itemSumAmt = new HashMap<>();
        for (DynamicObject yearBudget : yearBudgets) {
            sumAmt = sumAmt.add(yearBudget.getBigDecimal("totalamount"));
            for (DynamicObject row : yearBudget.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject projectBudget = row.getDynamicObject("projectbudgetitem");
                if (projectBudget != null) {
                    itemSumAmt.merge(Long.parseLong(projectBudget.getPkValue().toString()),
                            row.getBigDecimal("budgetamount"), BigDecimal::add);
                }
            }
        }
        totalBudgetCtrl.set("tsumbudamt", sumAmt);
        for (DynamicObject detail : totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail")) {
            DynamicObject budget = detail.getDynamicObject("budget");
            if (budget != null) {
                detail.set("sumbudamt", itemSumAmt.getOrDefault(Long.parseLong(budget.getPkValue().toString()), BigDecimal.ZERO));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
    }

    /**
     * 按总体预算单更新项目支出总体预算控制表的预算金额
     */
    public static void updateTotalBudgetCtrlData(DynamicObject totalBudgetBill) {
        DynamicObject project = totalBudgetBill.getDynamicObject("project");
        QFilter filter = new QFilter("tproject", "=", project.getPkValue());
        filter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
        if (totalBudgetCtrl == null) {
            return;
        }
        totalBudgetCtrl.set("tbudgetamt", totalBudgetBill.getBigDecimal("totalamount"));
        DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        for (DynamicObject row : totalBudgetBill.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject projectBudget = row.getDynamicObject("projectbudgetitem");
            if (projectBudget != null) {
                getDetail(details, projectBudget).set("budgetamt", row.getBigDecimal("budgetamount"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
    }

    /**
     * 是否启用预算项维度（应用参数）
     */
    public static boolean hasBudgetItemDimension() {
        Object value = SystemParamHelper.getSystemParameter("budgetitemdimension", "pmas", RequestContext.get().getOrgId());
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * 获取项目预算控制类型：立项单的 probudgetctrl，没有立项单时取项目分类的设置，都没有时为年度预算累计控制
     */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        String value = null;
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "probudgetctrl", new QFilter[]{projectFilter});
        if (approval != null) {
            value = approval.getString("probudgetctrl");
        } else {
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            if (project != null && project.getDynamicObject("group") != null) {
                QFilter proKindQFilter = new QFilter("projectkind", "=", project.getDynamicObject("group").getPkValue());
                DynamicObject projectKindSetting = BusinessDataServiceHelper
                        .loadSingle("pmbs_prokindctrlsetting", new QFilter[]{proKindQFilter});
                if (projectKindSetting != null) {
                    value = projectKindSetting.getString("probudgetctrl");
                }
            }
        }
        for (ProBudgetCtrlEnums proBudgetCtrl : ProBudgetCtrlEnums.values()) {
            if (StringUtils.equals(proBudgetCtrl.getValue(), value)) {
                return proBudgetCtrl;
            }
        }
        return ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
    }

    /**
     * 控制表中该项目预算的明细行，没有时新增
     */
    private static DynamicObject getDetail(DynamicObjectCollection details, DynamicObject projectBudget) {
        long projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
        for (DynamicObject detail : details) {
            DynamicObject budget = detail.getDynamicObject("budget");
            if (budget != null && Long.parseLong(budget.getPkValue().toString()) == projectBudgetId) {
                return detail;
            }
        }
        DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
        detail.set("budget", projectBudget);
        details.add(detail);
        return detail;
    }
}
