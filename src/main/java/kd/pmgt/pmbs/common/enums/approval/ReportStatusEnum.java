/*
 * 上报状态：立项单 repaudstatus 与审批单 reportstatus 的取值。
 */
package kd.pmgt.pmbs.common.enums.approval;

public enum ReportStatusEnum {
    // 已上报（审批中）
    IS_REPORT("1"),
    // 已通过
    PASS("2"),
    // 驳回
    REJECT("3"),
    // 不通过
    FAIL("4");

    private final String value;

    ReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
