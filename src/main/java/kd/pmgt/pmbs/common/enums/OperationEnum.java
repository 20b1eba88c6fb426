/*
 * 操作编码。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * The value is the operation key, the same text as the "submit" literal in ProjectAuditHelper.
 */
public enum OperationEnum {
    // 提交
    SUBMIT("submit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
