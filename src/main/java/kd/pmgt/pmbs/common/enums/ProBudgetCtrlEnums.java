/*
 * 项目预算控制方式：立项单 probudgetctrl 的取值。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * getProjectBudgetControlType maps codes to these constants and falls back to CTRL_SUMYEARBUDGET
 * for any other code.
 */
public enum ProBudgetCtrlEnums {
    // 分层费用管控
    CTRL_OVERALLBUDGET("1"),
    // 年度预算累计控制
    CTRL_SUMYEARBUDGET("2");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
