/*
 * 预算来源类型：预算单据的 sourcetype 与预算控制表的预算类型。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Each code equals its constant name; checkExistValidTotalBudget uses TOTAL, and
 * updateTotalBudgetCtrlData updates only OUT.
 */
public enum BudgetSourceTypeEnum {
    // 收入预算
    IN("IN"),
    // 支出预算
    OUT("OUT"),
    // 总体预算
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
