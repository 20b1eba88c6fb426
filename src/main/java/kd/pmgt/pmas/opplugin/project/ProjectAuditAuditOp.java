/*
 * Backs the audit and unaudit operations of a project audit approval bill, whose project field
 * holds the key of a pmas_pro_approval bill. Unaudit is validated first: it is refused while a
 * higher-level audit bill exists, after workflow approval, while the approval bill is REJECT, FAIL
 * or IS_REPORT, or once the approval bill has an approval status. In
 * beforeExecuteOperationTransaction, audit sets the approval bill's project status to APPROVAL_IN,
 * and unaudit removes related business, the project status records and budget use. In the
 * transaction, audit writes PASS to the previous audit bill and, when canreport is false, also to
 * the approval bill, syncing proposal, budget, leader and downstream data; unaudit writes
 * IS_REPORT back to both bills.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.IWorkflowService;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 项目审核审批单
 */
public class ProjectAuditAuditOp extends AbstractOperationServicePlugIn {
    protected static final String AUDIT = "audit";
    protected static final String UNAUDIT = "unaudit";

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // project holds the primary key used to load the pmas_pro_approval bill, canreport chooses
        // the audit path, and reportstatus drives the first unaudit check.
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("reportstatus");
        e.getFieldKeys().add("canreport");
        e.getFieldKeys().add("lastproauditid");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Only unaudit is validated; audit adds no errors here. Every failed condition
                // adds its own message, so one bill can collect several errors.
                switch (operateKey) {
                    case "unaudit":
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            this.validateUnAudit(dataEntity);
                        }
                }

            }

            private void validateUnAudit(ExtendedDataEntity dataEntity) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                //判断是否存在关联的上级审批单
                if (!StringUtils.isEmpty(dynamicObject.getString("reportstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已有关联的上级审批单，不允许反审核。", "ProjectAuditAuditOp_0", "pmgt-pmas-opplugin"));
                }
                IWorkflowService wfService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
                // The refusal needs both CHECKED status and at least one enabled process; a null
                // or empty list lets the bill through.
                List<EnabledProcessInfo> enabledProcessInfoList = wfService.getEnabledProcesses(dynamicObject, null);
                if (StringUtils.equals(dynamicObject.getString("billstatus"), StatusEnum.CHECKED.getValue()) && enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("工作流审批通过的单据，不可反审核。", "ProjectAuditAuditOp_1", "pmgt-pmas-opplugin"));
                }
                String proAppId = dynamicObject.getString("project");
                // The approval bill is loaded by parsing project as a long key, and its
                // repaudstatus decides the next three checks, so unaudit stays open only for other
                // values, such as PASS or an empty status.
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(proAppId), "pmas_pro_approval");
                if (StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.REJECT.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“驳回”的单据，不可反审核。", "ProjectAuditAuditOp_2", "pmgt-pmas-opplugin"));
                }
                if (StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.FAIL.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“不通过”的单据，不可反审核。", "ProjectAuditAuditOp_3", "pmgt-pmas-opplugin"));
                }

                if (StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.IS_REPORT.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“审批中”的单据，不可反审核。", "ProjectAuditAuditOp_4", "pmgt-pmas-opplugin"));
                }
                // Any non-empty approvalstatus blocks unaudit, whatever the value of repaudstatus.
                if (StringUtils.isNotEmpty(proApp.getString("approvalstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("项目立项单已进入核准流程，不允许反审核。", "ProjectAuditAuditOp_5", "pmgt-pmas-opplugin"));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Audit and unaudit each handle every bill in the batch one at a time; other keys do
        // nothing here.
        if ("audit".equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                beginAudit(dynamicObject);
            }
        } else if ("unaudit".equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                beginUnAudit(dynamicObject);
            }


        }
    }

    private void beginUnAudit(DynamicObject dynamicObject) {
        String appProPk = dynamicObject.getString("project");
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
        // Synced proposal and budget data are removed only when the approval bill needed no
        // approval and had reached PASS, which is the case in which beginAudit synced the data and
        // set PASS.
        if (!appPro.getBoolean("needapproval")
                && StringUtils.equals(ReportStatusEnum.PASS.getValue(), appPro.getString("repaudstatus"))) {
            ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(appPro);
        }
        //反审核时将上一审批单的上报状态回写为审批中
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.IS_REPORT.getValue());
        //反审核时将项目立项单的上报状态回写为审批中
        ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.IS_REPORT.getValue());

    }

    private void beginAudit(DynamicObject dynamicObject) {
        String appProPk = dynamicObject.getString("project");
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
        // When canreport is false, the approval bill is set to PASS and, if no approval is needed,
        // its data is synced; when canreport is true, only the previous audit bill is updated
        // below.
        Boolean canreport = dynamicObject.getBoolean("canreport");
        if (!canreport) {
            ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.PASS.getValue());
            ApproveContext context = new ApproveContext();
            context.setApprovePro(appPro);
            DynamicObject project = appPro.getDynamicObject("pro");
            // The bd_project record is loaded only when the approval bill links a project;
            // otherwise the context carries no system project.
            if (project != null) {
                DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(appPro.getDynamicObject("pro").getPkValue(), "bd_project");
                context.setSysPro(sysPro);
            }
            if (!appPro.getBoolean("needapproval")) {
                //同步项目建议及预算数据
                ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(appPro);
                //同步项目负责人
                ProjectApprovalHelper.synProjLeader(context.getApprovePro());
                //处理下游单据
                ProjectApprovalHelper.updateDownFlowBill(context);
            }
            // Saves the approval bill held in the context after any sync helpers have worked on
            // it, whether or not syncing took place.
            SaveServiceHelper.save(new DynamicObject[]{context.getApprovePro()});

        }
        //审核时将上一审批单的上报状态回写为已通过
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.PASS.getValue());
    }

    /**
     * Prepares the data that beginOperationTransaction relies on: the project status for audit,
     * and removal of related business and budget for unaudit.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取操作标识
        String operationKey = e.getOperationKey();
        // 获取单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case AUDIT:

                for (DynamicObject dynamicObject : dataEntities) {
                    Boolean canreport = dynamicObject.getBoolean("canreport");
                    // Uses the same canreport and needapproval conditions under which beginAudit
                    // later syncs data.
                    if (!canreport) {
                        String appProPk = dynamicObject.getString("project");
                        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
                        //提前修改项目立项单-项目状态
                        if (!appPro.getBoolean("needapproval")) {
                            // APPROVAL_IN is loaded as a bd_projectstatus object so that it can be
                            // set as the reference field, and setProStatus then runs with it in
                            // place before the save.
                            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
                            appPro.set("prostatus", proStatus);
                            ProjectApprovalHelper.setProStatus(appPro);
                            SaveServiceHelper.save(new DynamicObject[]{appPro});
                        }
                    }
                }

                break;
            case UNAUDIT:

                for (DynamicObject dynamicObject : dataEntities) {
                    DynamicObject proApp = BusinessDataServiceHelper.loadSingle(dynamicObject.get("project"), "pmas_pro_approval");
                    // 校验是否存在非本系统发生的业务
                    DynamicObject pro = proApp.getDynamicObject("pro");
                    ProjectApprovalHelper.checkOccurUnSysBiz(pro, proApp);
                    // 需要核准的立项单在此结束处理
                    if (proApp.getBoolean("needapproval")) {
                        continue;
                    }

                    // Reached only for approval bills that need no approval.
                    ProjectApprovalHelper.deleteRelateBizExclude(proApp, pro);

                    // Reloaded after deleteRelateBizExclude so that the following steps read the
                    // stored bill and not the copy loaded before that call.
                    proApp = BusinessDataServiceHelper.loadSingle(dynamicObject.get("project"), "pmas_pro_approval");
                    // Removes every pmas_prostatus record whose proapproval field points at this
                    // approval bill.
                    DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{
                            new QFilter("proapproval", "=", proApp.getPkValue())
                    });

                    // Budget is reversed only in CONTROLANDADJUST mode: the adjust interface is
                    // called with UNAUDIT, and any exception it throws is rethrown as a
                    // KDBizException carrying the same message.
                    if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), proApp.getString("budgetcontrolmode"))) {
                        try {
                            BudgetCtrlHelper.invokeAdjustInterface(proApp, BudgetCtrlEnum.UNAUDIT);
                        } catch (Exception exception) {
                            throw new KDBizException(exception.getMessage());
                        }
                        // 按反审核处理预算占用金额
                        ProjectApprovalHelper.occupyAmount(proApp, UNAUDIT);
                    }

                    // Runs for every budget control mode, with a null first argument and the
                    // submit key.
                    ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "submit");
                }


                break;
        }
    }
}
