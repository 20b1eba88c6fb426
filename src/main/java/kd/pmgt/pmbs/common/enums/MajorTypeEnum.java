/*
 * 任务专业类型：与任务 majortype 的编码比较。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Only one constant is defined; its value is a code, not the constant's name, so compare
 * getValue().
 */
public enum MajorTypeEnum {
    // 可行性研究
    FEASIBILITYSTUDY_S("KY001");

    private final String value;

    MajorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
