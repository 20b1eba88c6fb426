/*
 * 批复状态：立项单 approvalstatus 与核准单 reportstatus 的取值。
 */
package kd.pmgt.pmbs.common.enums.approval;

public enum ApprovalStatusEnum {
    // 审批中
    ONGOING("1"),
    // 批准
    PASS("2"),
    // 不批准
    FAIL("3"),
    // 不予核准
    NO_PASS("4");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
