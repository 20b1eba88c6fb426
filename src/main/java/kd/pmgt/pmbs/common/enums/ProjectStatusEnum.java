/*
 * 项目状态：getId() 是预置项目状态（bd_projectstatus）的主键。
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectStatusEnum {
    // I 审批中
    APPROVAL_IN("1010"),
    // 审批不通过
    APPROVAL_FAIL("1020");

    private final String value;

    ProjectStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the code as a string id; StageStatusHelper.changeStatus stores it in the project's
     * prostatus field.
     */
    public String getId() {
        return value;
    }
}
