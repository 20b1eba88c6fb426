/*
 * 预算阶段：与预算阶段的编码（budgetstage.number）比较。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Only one stage is defined, and its value is a number code, not the constant's name.
 */
public enum BudgetStageEnum {
    // 初版投资估算（首版本预设预算）
    PREINSTALL_2("YS002");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
