/*
 * Checks, on submit, that in each bill's treeentryentity tree the total amounts of every parent
 * row's direct children add up to that parent's own total, within the currency's amount precision.
 * The check runs only when ProBudgetControlHelper.hasBudgetItemDimension() returns true. Each bill
 * gets at most one error.
 */
package kd.pmgt.pmas.opplugin.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;

/**
 * 预算项金额校验
 *
 */
public class CheckBudgetItemAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (!StringUtils.equals(operateKey, "submit"))
            return;
        // The dimension flag is read once per bill, inside the loop.
        for (ExtendedDataEntity dataEntry : this.dataEntities) {
            DynamicObject dataEntity = dataEntry.getDataEntity();
            boolean hasBudgetItemDimension = ProBudgetControlHelper.hasBudgetItemDimension();
            if (hasBudgetItemDimension) {
                boolean result = checkItemTotalAmt(dataEntity);
                if (result) {
                    this.addErrorMessage(dataEntry, ResManager.loadKDString(
                            "下级预算项“总金额”汇总值应等于父级预算项“总金额”。", "CheckBudgetItemAmtValidator_0", "pmgt-pmas-opplugin"));
                }
            }
        }
    }

    /**
     * Returns true at the first mismatch. childTotalAmtMap holds the summed itemtotalamount of
     * child rows keyed by their pid, and itemTotalMap holds each row's own amount keyed by row key.
     */
    private boolean checkItemTotalAmt(DynamicObject dataEntity) {
        boolean result = false;
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        // Precision falls back to 4 decimal places when the bill has no currency.
        int precision = (currency == null) ? 4 : currency.getInt("amtprecision");
        Map<Long, BigDecimal> itemTotalMap = new HashMap<>();
        Map<Long, BigDecimal> childTotalAmtMap = new HashMap<>();
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entryEntities) {
            BigDecimal totalAmt = entry.getBigDecimal("itemtotalamount");
            itemTotalMap.put(Long.parseLong(entry.getPkValue().toString()), totalAmt);
            long pid = entry.getLong("pid");
            if (pid != 0L) {
                BigDecimal childTotalAmt = childTotalAmtMap.get(Long.valueOf(pid));
                if (childTotalAmt == null) {
                    childTotalAmtMap.put(Long.valueOf(pid), totalAmt);
                } else {
                    childTotalAmtMap.put(Long.valueOf(pid), totalAmt.add(childTotalAmt));
                }
            }
        }
        // A bill with no rows, or with no child rows, always passes.
        if (itemTotalMap.isEmpty() || childTotalAmtMap.isEmpty())
            return result;
        Set<Map.Entry<Long, BigDecimal>> childTotalAmtSet = childTotalAmtMap.entrySet();
        for (Map.Entry<Long, BigDecimal> childTotalAmtEntry : childTotalAmtSet) {
            Long parentId = childTotalAmtEntry.getKey();
            // Only the children's sum and the parent's own value are rounded, half up. For
            // example, at precision 2, children of 60.004 and 40 sum to 100.004, which rounds to
            // 100.00 and matches a parent of 100. A pid with no matching row is skipped.
            BigDecimal childTotalAmt = childTotalAmtEntry.getValue().setScale(precision, RoundingMode.HALF_UP);
            BigDecimal parentAmt = itemTotalMap.get(parentId);
            if (parentAmt != null)
                if (parentAmt.setScale(precision, RoundingMode.HALF_UP).compareTo(childTotalAmt) != 0) {
                    result = true;
                    break;
                }
        }
        return result;
    }
}
