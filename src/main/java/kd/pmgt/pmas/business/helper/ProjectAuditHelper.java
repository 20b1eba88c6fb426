/*
 * Report and status helpers of the project audit approval bill (pmas_proj_audit) and of the
 * ratification bill (pmas_pro_app_audit). Each status setter loads the bill it names, sets one
 * field and saves it; a previous-bill setter does nothing when the bill has no previous bill.
 */
package kd.pmgt.pmas.business.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.IWorkflowService;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

/**
 * 项目审核审批单、核准单辅助类
 */
public class ProjectAuditHelper {

    /**
     * 项目审核审批单上报：为每张单据生成上一级审核审批单，配置了提交审批流时提交，本单上报状态改为审批中
     */
    public static void beginReport(BeginOperationTransactionArgs e) {
        for (DynamicObject auditBill : e.getDataEntities()) {
            // The project field is read as text and parsed to a long, so it must hold the numeric
            // key of a pmas_pro_approval bill; an empty or non-numeric value makes parseLong throw
            // before anything is created.
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(auditBill.getString("project")), "pmas_pro_approval");
            // 上级审批单：与立项上报相同，组织取本单的上报组织，并记下本单
            DynamicObject upAudit = ProjectApprovalHelper.proAppReport(proApp);
            upAudit.set("org", auditBill.getDynamicObject("reportorg"));
            // lastproauditid on the new upper bill is the link that setLastProAuditReportStatus
            // later follows back to this bill.
            upAudit.set("lastproauditid", auditBill.getPkValue());
            // The upper bill is saved first and then reloaded by its key as pmas_proj_audit, so
            // the workflow check and the submit below work on the stored bill.
            SaveServiceHelper.save(new DynamicObject[]{upAudit});
            upAudit = BusinessDataServiceHelper.loadSingle(upAudit.getPkValue(), "pmas_proj_audit");
            IWorkflowService wfService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
            // Submit runs only when the workflow service returns at least one enabled process for
            // the submit operation; with a null or empty list the upper bill stays saved but
            // unsubmitted.
            List<EnabledProcessInfo> enabledProcessInfoList = wfService.getEnabledProcesses(upAudit, "submit");
            if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                // Submit uses default options, and its result is not checked here.
                OperationServiceHelper.executeOperate("submit", "pmas_proj_audit", new DynamicObject[]{upAudit}, OperateOption.create());
            }
            // The source bill's report status becomes IS_REPORT only after its upper bill has been
            // created, and it is written with update rather than save.
            auditBill.set("reportstatus", ReportStatusEnum.IS_REPORT.getValue());
            SaveServiceHelper.update(new DynamicObject[]{auditBill});
        }
    }

    /**
     * 核准单关联的项目立项单写入批复状态
     */
    public static void setProAppApprovalStatus(DynamicObject replyBill, String approvalStatus) {
        // A reply bill with no linked project approval is left alone, and nothing is loaded or
        // saved.
        DynamicObject proApp = replyBill.getDynamicObject("proapp");
        if (proApp == null) {
            return;
        }
        // The approval is reloaded in full by the linked key before approvalstatus is set and the
        // bill is saved.
        proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
        proApp.set("approvalstatus", approvalStatus);
        SaveServiceHelper.save(new DynamicObject[]{proApp});
    }

    /**
     * 上一张核准单（lastauditid）写入上报状态
     */
    public static void setLastProAppReportStatus(DynamicObject replyBill, String status) {
        // A value of 0 means there is no previous ratification bill, so nothing is loaded or
        // saved.
        long lastAuditId = replyBill.getLong("lastauditid");
        if (lastAuditId == 0) {
            return;
        }
        DynamicObject lastBill = BusinessDataServiceHelper.loadSingle(lastAuditId, "pmas_pro_app_audit");
        lastBill.set("reportstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{lastBill});
    }

    /**
     * 审核审批单关联的项目立项单（project）写入上报状态
     */
    public static void setProAppReportStatus(DynamicObject auditBill, String reportStatus) {
        // Unlike the other setters, this one has no guard, so project must hold a numeric key; the
        // status goes into repaudstatus, not reportstatus.
        DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(auditBill.getString("project")), "pmas_pro_approval");
        proApp.set("repaudstatus", reportStatus);
        SaveServiceHelper.save(new DynamicObject[]{proApp});
    }

    /**
     * 上一张审核审批单（lastproauditid）写入上报状态
     */
    public static void setLastProAuditReportStatus(DynamicObject auditBill, String reportStatus) {
        // beginReport sets lastproauditid on an upper bill, so this walks back one level to the
        // bill that reported it; 0 means there is no previous bill.
        long lastAuditId = auditBill.getLong("lastproauditid");
        if (lastAuditId == 0) {
            return;
        }
        DynamicObject lastBill = BusinessDataServiceHelper.loadSingle(lastAuditId, "pmas_proj_audit");
        lastBill.set("reportstatus", reportStatus);
        SaveServiceHelper.save(new DynamicObject[]{lastBill});
    }
}
