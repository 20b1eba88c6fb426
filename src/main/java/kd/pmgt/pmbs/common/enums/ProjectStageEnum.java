/*
 * 项目阶段：getValue() 是写入项目 projectstage 的阶段编码。
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectStageEnum {
    // S 项目可研阶段
    FEASIBILITYSTUDYSTAGE_S("S");

    /**
     * StageStatusHelper.changeStatus writes this single code into the project's projectstage
     * field.
     */
    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
