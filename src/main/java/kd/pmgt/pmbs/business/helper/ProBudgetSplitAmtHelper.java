/*
 * Amounts a parent project can still split to its child projects. A parent budget item
 * (pmas_projectbudget, keyed by its id) can still give its amount less what the audited approvals
 * of the child projects take from it through their budgetout rows (outbudsumamount for the total,
 * bdoutamount for approvals of the given date's year). The parent's approval amounts can still give
 * their amount less the children's approval amounts.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 上级项目预算分解金额帮助类
 */
public class ProBudgetSplitAmtHelper {

    /**
     * 上级项目各预算项的可分解总金额
     */
    public static Map<Long, BigDecimal> getBudgetTotalCanSplitAmt(DynamicObject parentProject) {
        // The total deducts each child row's outbudsumamount and counts audited child approvals of
        // every year.
        return getBudgetCanSplitAmt(parentProject, "outbudsumamount", null);
    }

    /**
     * 上级项目各预算项该日期所在年度的可分解金额
     */
    public static Map<Long, BigDecimal> getBudgetYearCanSplitAmt(DynamicObject parentProject, Date date) {
        // The year variant deducts bdoutamount and counts only child approvals created in the same
        // year as date.
        return getBudgetCanSplitAmt(parentProject, "bdoutamount", date);
    }

    /**
     * 上级项目可分解立项金额
     */
    public static BigDecimal getProjectCanSplitBudgetAmt(DynamicObject parentProject) {
        // Parent projectbugamt minus the sum over audited children; a parent with no approval
        // starts from zero, so the result can be negative. Example: 1000 - (300 + 200) = 500.
        return getApprovalAmt(parentProject, "projectbugamt").subtract(getProjectSplitedApprovalAmt(parentProject));
    }

    /**
     * 项目已分解立项金额
     */
    public static BigDecimal getProjectSplitedApprovalAmt(DynamicObject project) {
        return getSplitedAmt(project, "projectbugamt");
    }

    /**
     * 上级项目可分解立项年度金额
     */
    public static BigDecimal getProjectCanSplitYearBudgetAmt(DynamicObject parentProject) {
        // Works like getProjectCanSplitBudgetAmt but on proyearbudgetamt, and the children are not
        // filtered by year here.
        return getApprovalAmt(parentProject, "proyearbudgetamt").subtract(getProjectSplitedYearApprovalAmt(parentProject));
    }

    /**
     * 项目已分解立项年度金额
     */
    public static BigDecimal getProjectSplitedYearApprovalAmt(DynamicObject project) {
        return getSplitedAmt(project, "proyearbudgetamt");
    }

    private static Map<Long, BigDecimal> getBudgetCanSplitAmt(DynamicObject parentProject, String amountKey, Date date) {
        Map<Long, BigDecimal> canSplitAmt = new HashMap<>();
        QFilter itemFilter = new QFilter("project", "=", parentProject.getPkValue());
        // The map starts with every project budget of the parent at its full budgetamount, keyed
        // by the id parsed from the key's string form.
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", "id,budgetamount", new QFilter[]{itemFilter});
        for (DynamicObject projectBudget : projectBudgets) {
            canSplitAmt.put(Long.parseLong(projectBudget.getPkValue().toString()), projectBudget.getBigDecimal("budgetamount"));
        }
        for (DynamicObject approval : getChildApprovals(parentProject)) {
            // 年度金额只扣减同一年度的下级立项
            if (date != null && (approval.getDate("createtime") == null || getYear(approval.getDate("createtime")) != getYear(date))) {
                continue;
            }
            for (DynamicObject out : approval.getDynamicObjectCollection("budgetout")) {
                DynamicObject parentBudgetItem = out.getDynamicObject("parentbudgetitem");
                if (parentBudgetItem != null) {
                    // computeIfPresent deducts only for parent items already in the map, so rows
                    // pointing elsewhere are ignored, and amounts can go below zero. Example: 500
                    // - 200 - 400 = -100.
                    canSplitAmt.computeIfPresent(Long.parseLong(parentBudgetItem.getPkValue().toString()),
                            (id, amt) -> amt.subtract(out.getBigDecimal(amountKey)));
                }
            }
        }
        return canSplitAmt;
    }

    private static BigDecimal getApprovalAmt(DynamicObject project, String amountKey) {
        QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
        // The first approval whose pro is the project is used, and no approval gives zero.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proFilter});
        return approval == null ? BigDecimal.ZERO : approval.getBigDecimal(amountKey);
    }

    private static BigDecimal getSplitedAmt(DynamicObject project, String amountKey) {
        BigDecimal splitedAmt = BigDecimal.ZERO;
        // The sum runs over every audited child approval, with no year filter.
        for (DynamicObject approval : getChildApprovals(project)) {
            splitedAmt = splitedAmt.add(approval.getBigDecimal(amountKey));
        }
        return splitedAmt;
    }

    /**
     * 下级项目已审核的立项单
     */
    private static DynamicObject[] getChildApprovals(DynamicObject project) {
        // Children are approvals whose parentpro is this project and whose billstatus is CHECKED;
        // only the fields read by this class are loaded.
        QFilter parentFilter = new QFilter("parentpro", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        return BusinessDataServiceHelper.load("pmas_pro_approval", "id,projectbugamt,proyearbudgetamt,createtime,budgetout",
                new QFilter[]{parentFilter, statusFilter});
    }

    private static int getYear(Date date) {
        // The year is taken in the JVM's default time zone, so a time near the turn of the year
        // can fall in either year depending on the server zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).getYear();
    }
}
