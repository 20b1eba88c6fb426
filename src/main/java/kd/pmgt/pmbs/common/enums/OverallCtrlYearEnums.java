/*
 * 年度预算累计值管控方式：立项单 overallctrlyear 的取值，与 ProjectCtrlBudgetEnums 取值一致。
 */
package kd.pmgt.pmbs.common.enums;

public enum OverallCtrlYearEnums {
    // 不控制
    UN_CTRL("0"),
    // 提醒控制
    REMIND_CTRL("2");

    private final String value;

    OverallCtrlYearEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
