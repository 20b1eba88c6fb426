/*
 * 是否：以字符串 "1"/"0" 保存。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * ProBudgetControlHelper compares isvalid with YES to pick out valid budgets.
 */
public enum DefaultEnum {
    // 是
    YES("1"),
    // 否
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
