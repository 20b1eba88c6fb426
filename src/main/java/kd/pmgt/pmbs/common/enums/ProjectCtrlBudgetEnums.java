/*
 * 项目预算管控方式：立项单 overallctrlyear、projectctrlbudget 的取值，与 OverallCtrlYearEnums 取值一致。
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectCtrlBudgetEnums {
    // 不控制
    UN_CTRL("0"),
    // 严格控制，系统不允许提交
    STRICT_CTRL("1"),
    // 提醒控制
    REMIND_CTRL("2");

    private final String value;

    ProjectCtrlBudgetEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值找到枚举；未知或空值返回 null。
     */
    public static ProjectCtrlBudgetEnums getEnumByValue(String value) {
        // Scans the three constants in order and calls equals on each constant's own code, so a
        // null argument throws nothing. Null, and any code outside 0 to 2 such as "3", falls
        // through to the null return.
        for (ProjectCtrlBudgetEnums item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
