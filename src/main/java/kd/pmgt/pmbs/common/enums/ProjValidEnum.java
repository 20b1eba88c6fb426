/*
 * 有效状态：项目目标 objstatus 与项目方案 progstatus 的取值（反审核时置空）。
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjValidEnum {
    // 有效
    VALID("1"),
    // 无效
    INVALID("0");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
