/*
 * Checks, on submit or audit, that a budget bill for a project with a parent project stays within
 * the parent project's budget. For each detail row tied to a parent budget item, it gets that
 * item's splittable amount from ProBudgetSplitAmtHelper, either across the whole project or for
 * the bill's year depending on the source type. It then checks the row's change amount or stage
 * amount against that limit. It also checks that the row's own amount covers what is already
 * taken. Errors are attached per bill, and checking does not stop at the first one.
 */
package kd.pmgt.pmas.opplugin.validate;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 描述：上层项目预算调整、上层项目预算分解校验
 *
 */
public class BudgetBillParentAmtValidator extends AbstractValidator {

    private static final String NEW = "NEW";
    /**
     * Compared case-insensitively with the bill's type field. Any other type value is treated as a
     * stage bill and goes through the stage branches below.
     */
    private static final String ADJUST = "ADJUST";


    /**
     * The parent-budget checks run only for the submit and audit operation keys. Every other
     * operation passes without checks.
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            this.validateParentBudget();
        }

    }

    /**
     * Walks every bill in the batch and every row of its treeentryentity tree. Bills whose project
     * has no parent project, and rows with no parentprobudget, are skipped entirely, so a
     * top-level project is never limited here.
     */
    public void validateParentBudget() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
            String sourceType = dataEntity.getString("sourcetype");
            DynamicObject project = dataEntity.getDynamicObject("project");
            BigDecimal canSplitAmount;
            BigDecimal hasSplitAmount;
            if (project.getDynamicObject("parent") != null) {
                DynamicObject parentProject = project.getDynamicObject("parent");

                for (DynamicObject itemEntity : itemEntities) {
                    DynamicObject parentBudget = itemEntity.getDynamicObject("parentprobudget");
                    if (parentBudget != null) {
                        // A TOTAL source type looks up splittable amounts across the whole parent
                        // project. Any other value uses the per-year amounts for the bill's year.
                        // A parent item missing from the returned map counts as zero, so any
                        // positive amount checked against it fails.
                        if (sourceType.equalsIgnoreCase(BudgetSourceTypeEnum.TOTAL.getValue())) {
                            Map<Long, BigDecimal> canSplitAmtMap = ProBudgetSplitAmtHelper
                                    .getBudgetTotalCanSplitAmt(parentProject);
                            canSplitAmount =
                                    canSplitAmtMap.getOrDefault(parentBudget.getLong("id"), BigDecimal.ZERO);
                            // The row's parentbugamt minus the splittable amount gives the amount
                            // already taken. For example, parentbugamt 500 and splittable 120 give
                            // 380, and a budgetamount of 350 then fails the last check below.
                            hasSplitAmount = itemEntity.getBigDecimal("parentbugamt").subtract(canSplitAmount);
                        } else {
                            Map<Long, BigDecimal> canSplitAmtMap = ProBudgetSplitAmtHelper
                                    .getBudgetYearCanSplitAmt(parentProject, dataEntity.getDate("year"));
                            canSplitAmount =
                                    canSplitAmtMap.getOrDefault(parentBudget.getLong("id"), BigDecimal.ZERO);
                            hasSplitAmount = itemEntity.getBigDecimal("parentbugamt").subtract(canSplitAmount);
                        }
        
                        String type = dataEntity.getString("type");
                        DynamicObject budgetStage = dataEntity.getDynamicObject("budgetstage");
                        // Looks up the latest audited earlier stage for this project and source
                        // type. Whether one exists decides if a stage bill is checked on its
                        // change amount or on its full amount. The lookup runs once for each
                        // matching row.
                        DynamicObject preBudgetStage = getPreBudgetStage(project, budgetStage, sourceType);
                        // An adjustment bill limits its version change amount (vichangeamount) to
                        // the splittable amount. For example, a change of 150 against a splittable
                        // amount of 120 is rejected.
                        if (ADJUST.equalsIgnoreCase(type)) {
                            if (itemEntity.getBigDecimal("vichangeamount").compareTo(canSplitAmount) > 0) {
                                this.addErrorMessage(extendedDataEntity, String.format(
                                        ResManager.loadKDString(
                                                "预算项编码%1$s：“本版本调整差额”不能超出预算项的“可分解预算项金额：%2$s”。", "BudgetBillParentAmtValidator_3",
                                                "pmgt-pmas-opplugin"),
                                        itemEntity.getString("budgetitemnum"), canSplitAmount));
                            }
                        } else {
                            // When an earlier audited stage exists, only the stage change amount
                            // (sichangeamount) must fit within the splittable amount.
                            if (preBudgetStage != null) {
                                if (itemEntity.getBigDecimal("sichangeamount").compareTo(canSplitAmount) > 0) {
                                    this.addErrorMessage(extendedDataEntity, String.format(
                                            ResManager.loadKDString(
                                                    "预算项编码%1$s：“本阶段调整差额”不能超出预算项的“可分解预算项金额：%2$s”。",
                                                    "BudgetBillParentAmtValidator_2",
                                                    "pmgt-pmas-opplugin"),
                                            itemEntity.getString("budgetitemnum"), canSplitAmount));
                                }
                            } else {
                                // With no earlier audited stage, the row's whole budgetamount must
                                // fit within the splittable amount.
                                if (itemEntity.getBigDecimal("budgetamount").compareTo(canSplitAmount) > 0) {
                                    this.addErrorMessage(extendedDataEntity,
                                            String.format(
                                                    ResManager.loadKDString("预算项编码%1$s：“本阶段金额”不能超出预算项的“可分解预算项金额：%2$s”。",
                                                            "BudgetBillParentAmtValidator_4",
                                                            "pmgt-pmas-opplugin"),
                                                    itemEntity.getString("budgetitemnum"), canSplitAmount));
                                }
                            }
                        }
                        // 校验预算项的本阶段金额（调整后）不能小于本身的（临占+占用+已分解）金额
                        if (itemEntity.getBigDecimal("budgetamount").compareTo(hasSplitAmount) < 0) {
                            this.addErrorMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString("预算项编码%1$s：预算项的“本阶段金额”不能小于本身的（临占+占用+已分解）金额：%2$s。",
                                            "BudgetBillParentAmtValidator_1",
                                            "pmgt-pmas-opplugin"),
                                    itemEntity.getString("budgetitemnum"), hasSplitAmount));
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the budget stage of the audited pmas_budget with the same project and source type
     * whose stage seqno is the highest below the given stage's seqno. Returns null when the stage
     * is null, the project is null or no such bill exists.
     */
    private DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage, String sourceType) {
        return new BudgetBillHelper().getPreBudgetStage(project, budgetStage, sourceType);
    }

}
