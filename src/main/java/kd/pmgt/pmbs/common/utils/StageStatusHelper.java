/*
 * 项目阶段状态：修改项目（bd_project）的项目阶段和项目状态。
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

public class StageStatusHelper {

    /**
     * 重新加载项目，设置项目阶段和项目状态（状态为空时清空）后保存；没有项目时不处理。
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        if (project == null) {
            return;
        }
        // Reloads bd_project by primary key, so the fields set below are saved on a freshly loaded
        // record, and the caller's project object is left unchanged.
        DynamicObject pro = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
        // stage is dereferenced without a check, so a null stage throws here before anything is
        // saved.
        pro.set("projectstage", stage.getValue());
        // A null status writes null into prostatus, which clears the project status instead of
        // leaving the old one.
        pro.set("prostatus", status == null ? null : status.getId());
        SaveServiceHelper.save(new DynamicObject[] {pro});
    }
}
