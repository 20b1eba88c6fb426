/*
 * 单据状态：billstatus 的取值。
 */
package kd.pmgt.pmbs.common.enums;

public enum StatusEnum {
    // 已提交
    UNCHECKED("B"),
    // 已审核
    CHECKED("C");

    /**
     * Only "B" and "C" are defined, so compare stored billstatus strings with getValue(), not with
     * the constant names.
     */
    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
