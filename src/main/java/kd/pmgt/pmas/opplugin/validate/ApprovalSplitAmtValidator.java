/*
 * On submit or audit, checks each outgoing budget row of a project that has a parent project
 * against what the parent's budget items can still give. The parent's splittable totals and yearly
 * amounts are fetched once per bill as maps keyed by budget item id, the yearly one computed with
 * the bill's createtime. Each row is then matched by its parentbudgetitem id. A row over either
 * limit adds an error naming the row's outitemnumber.
 */
package kd.pmgt.pmas.opplugin.validate;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;

public class ApprovalSplitAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            splitAmtValidate();
        }
    }

    private void splitAmtValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject parentPro = data.getDynamicObject("parentpro");
            //没有上级项目 不用校验
            if(parentPro == null){
                continue;
            }
            //上级项目的预算项可分解金额
            Map<Long, BigDecimal> budgetTotalCanSplitAmt = ProBudgetSplitAmtHelper.getBudgetTotalCanSplitAmt(parentPro);
            Map<Long, BigDecimal> budgetYearCanSplitAmt = ProBudgetSplitAmtHelper.getBudgetYearCanSplitAmt(parentPro, data.getDate("createtime"));
            //校验立项金额是否满足
            DynamicObjectCollection budgetOut = data.getDynamicObjectCollection("budgetout");
            // Rows without a parent budget item are skipped, since no parent limit applies to
            // them.
            for(DynamicObject out : budgetOut){
                DynamicObject parentBudgetItem = out.getDynamicObject("parentbudgetitem");
                if(parentBudgetItem == null){
                    continue;
                }
                long itemId = parentBudgetItem.getLong("id");
                BigDecimal sumAmount = out.getBigDecimal("outbudsumamount");
                BigDecimal yearAmount = out.getBigDecimal("bdoutamount");
                // An item absent from a map counts as zero splittable, so any positive amount
                // fails. For example, a row of 50 against an item missing from the map reports the
                // error.
                BigDecimal sumSplitAmt = budgetTotalCanSplitAmt.getOrDefault(itemId, BigDecimal.ZERO);
                BigDecimal yearSplitAmt = budgetYearCanSplitAmt.getOrDefault(itemId, BigDecimal.ZERO);
                String budgetNumber = out.getString("outitemnumber");
                // Both limits are tested independently, so one row can add two errors.
                if(sumAmount.compareTo(sumSplitAmt)>0){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：“总金额”不能超过“可分解预算项总金额”。", "ApprovalSplitAmtValidator_2", "pmgt-pmas-opplugin"), budgetNumber));
                }
                if(yearAmount.compareTo(yearSplitAmt)>0){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：“年度金额”不能超过“可分解年度金额”。", "ApprovalSplitAmtValidator_3", "pmgt-pmas-opplugin"), budgetNumber));
                }
            }
        }
    }
}
