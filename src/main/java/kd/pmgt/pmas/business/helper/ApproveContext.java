/*
 * Carries the project approval bill (pmas_pro_approval) being approved and its system project
 * (bd_project) to the approval helpers.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 立项审批上下文
 */
public class ApproveContext {
    // 项目立项单
    private DynamicObject approvePro;
    // 系统项目，可能为空
    private DynamicObject sysPro;

    public DynamicObject getApprovePro() {
        return approvePro;
    }

    public void setApprovePro(DynamicObject approvePro) {
        this.approvePro = approvePro;
    }

    public DynamicObject getSysPro() {
        return sysPro;
    }

    public void setSysPro(DynamicObject sysPro) {
        this.sysPro = sysPro;
    }
}
