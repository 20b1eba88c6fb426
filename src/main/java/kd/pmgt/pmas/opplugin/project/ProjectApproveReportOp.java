/*
 * Runs the report and reportsubmit operations on a project approval bill. A validator first
 * rejects bills whose billstatus is not C, that already carry a report status other than REJECT,
 * or whose project status is APPROVAL_FAIL. Inside the operation transaction, each remaining bill
 * gets a new pmas_proj_audit bill built by ProjectApprovalHelper.proAppReport, which is saved,
 * reloaded and submitted when a submit workflow is enabled for it. The approval bill is then
 * marked IS_REPORT, so the validator blocks a second report until the status turns back to REJECT.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.IWorkflowService;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

/**
 * 项目立项单-上报
 */
public class ProjectApproveReportOp extends AbstractOperationServicePlugIn {
    protected static final String REPORT = "report";
    protected static final String REPORT_SUBMIT = "reportsubmit";
    protected static final String ISREPORT = "isreport";
    private static final String BOS_ATTACHMENT_FINTERID = "finterid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator and report() read repaudstatus, billstatus, prostatus and
        // isrejectmodifystatus from the entities, so those fields are requested here, along with
        // the name, kind, reporting org and attachment entry fields.
        e.getFieldKeys().add("repaudstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("prostatus");
        e.getFieldKeys().add("isrejectmodifystatus");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("kind");
        e.getFieldKeys().add("reportorg");
        e.getFieldKeys().add("attachtypeentry");
        e.getFieldKeys().add("attachtype");
        e.getFieldKeys().add("upfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                String key = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // The report and reportsubmit keys are checked here; for any other key this
                // validator adds no errors.
                switch (key) {
                    case "reportsubmit":
                    case "report":
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject projectObj = dataEntity.getDataEntity();
                            String repaudStatus = projectObj.getString("repaudstatus");
                            if(!"C".equals(projectObj.getString("billstatus"))){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先审核，再上报。", "ProjectApproveReportOp_0", "pmgt-pmas-opplugin"));
                            }else{
                                // An empty status (never reported) and REJECT (sent back) may both
                                // report again; any other value, for example IS_REPORT, fails
                                // here.
                                if (StringUtils.isNotEmpty(repaudStatus) && !StringUtils.equals(repaudStatus,ReportStatusEnum.REJECT.getValue())) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已上报，无法再次上报。", "ProjectApproveReportOp_1", "pmgt-pmas-opplugin"));
                                }else {
                                    if (projectObj.getDynamicObject("prostatus") != null) {
                                        // The status object's primary key is compared, as a
                                        // string, with the APPROVAL_FAIL id; a null prostatus
                                        // skips this check.
                                        if(ProjectStatusEnum.APPROVAL_FAIL.getId().equals(String.valueOf(projectObj.getDynamicObject("prostatus").getPkValue()))){
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("项目立项未通过，无法上报。", "ProjectApproveReportOp_2", "pmgt-pmas-opplugin"));
                                        }

                                    }
                                }
                            }


                        }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Both keys run the same report path inside the operation transaction.
        if ("report".equals(operateKey) || "reportsubmit".equals(operateKey)) {
            report(e);
        }
    }

    private void report(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject proAppObj : dynamicObjects) {
            String repaudStatus =proAppObj.getString("repaudstatus");
            Boolean isRejectModifyStatus = proAppObj.getBoolean("isrejectmodifystatus");
            // A bill sent back as REJECT whose isrejectmodifystatus flag is set is skipped
            // entirely: no audit bill is made and its status stays REJECT.
            if (StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue()) && isRejectModifyStatus) {
                continue;
            }
            DynamicObject proAudit = ProjectApprovalHelper.proAppReport(proAppObj);
            // The new audit bill is saved first so that it has a stored primary key, then reloaded
            // from pmas_proj_audit so that the workflow check and the submit act on the persisted
            // bill.
            SaveServiceHelper.save(new DynamicObject[]{proAudit});
            proAudit = BusinessDataServiceHelper.loadSingle(proAudit.getPkValue(), "pmas_proj_audit");
            IWorkflowService wfService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
            List<EnabledProcessInfo> enabledProcessInfoList = wfService.getEnabledProcesses(proAudit, "submit");
            // Submit is executed only when a workflow process is enabled for the submit action;
            // otherwise the audit bill stays as saved.
            if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                OperationServiceHelper.executeOperate("submit", "pmas_proj_audit", new DynamicObject[]{proAudit}, OperateOption.create());
            }
            // The approval bill is marked IS_REPORT only after its audit bill has been saved.
            proAppObj.set("repaudstatus", ReportStatusEnum.IS_REPORT.getValue());
            SaveServiceHelper.update(new DynamicObject[]{proAppObj});
        }
    }
}
