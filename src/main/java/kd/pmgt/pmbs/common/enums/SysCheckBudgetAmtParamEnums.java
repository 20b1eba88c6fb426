/*
 * pmco 参数 multicheckamttype 的取值。
 */
package kd.pmgt.pmbs.common.enums;

public enum SysCheckBudgetAmtParamEnums {
    // 不允许累加金额超过预算金额
    UNALLOW("0");

    /**
     * Only "0" is defined. An unset parameter read through SystemParamHelper comes back as "",
     * which matches no constant.
     */
    private final String value;

    SysCheckBudgetAmtParamEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
