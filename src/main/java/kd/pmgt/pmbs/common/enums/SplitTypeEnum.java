/*
 * 分摊方式：splittype 的取值。
 */
package kd.pmgt.pmbs.common.enums;

public enum SplitTypeEnum {
    // 总额分摊
    TOTALAMTSPLIT("1"),
    // 汇总金额分摊
    SUMSPLIT("2"),
    // 预算金额分摊
    BUDGETAMTSPLIT("3");

    /**
     * The codes are the strings "1" to "3". To map a stored splittype back to a constant, compare
     * it with each constant's getValue().
     */
    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
