/*
 * 团队单据类型：type 的取值。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Each value's code equals its constant name, so getValue() and name() agree.
 */
public enum BillTypeEnum {
    // 新建团队
    NEW("NEW"),
    // 团队调整
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
