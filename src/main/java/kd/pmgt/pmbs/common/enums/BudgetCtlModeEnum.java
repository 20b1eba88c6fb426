/*
 * 预算控制模式：budgetcontrolmode 的取值。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Codes are stored as the strings "0" to "2" and compared as text, not as numbers.
 */
public enum BudgetCtlModeEnum {
    // 不控制
    NOTCONTROL("0"),
    // 受控，立项时调剂
    CONTROLANDADJUST("1"),
    // 受控，立项时占用
    CONTROLANDOCCUPY("2");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
