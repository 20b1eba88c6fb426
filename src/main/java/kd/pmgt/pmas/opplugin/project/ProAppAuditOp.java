/*
 * Runs the audit, report, fail and nopass operations on a project approval reply bill, with each
 * bill pointing to a project approval through proapp. Before the audit transaction, beforeAudit
 * moves non-reported approvals to the in-approval project status. Inside the transaction,
 * beginAudit syncs the approval into its project and marks the reply passed. beginReport creates
 * and possibly submits an approval audit bill that points back through lastauditid. beginFail
 * returns the amounts the approval occupied and closes the bill. Later steps rely on
 * onPreparePropertys having loaded the fields they read and write.
 */
package kd.pmgt.pmas.opplugin.project;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.IWorkflowService;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;

/**
 * 项目审批单核准批复
 */
public class ProAppAuditOp extends AbstractOperationServicePlugIn {
    private final static String REPORT = "report";
    private final static String FAIL = "fail";
    private final static String NO_PASS = "nopass";


    // 核准单单号
    private final static String APP_AUDIT_BILLNO_SDF = "MMddHHmmss";
    // 核准单名称
    private final static String APP_AUDIT_BILLNAME_SDF = "MMdd";


    /**
     * Adds the fields that the handlers below read or write, so the platform loads them on the
     * operation's data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("proapp");
        e.getFieldKeys().add("reportstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("isreport");
        e.getFieldKeys().add("lastauditid");
        // 批准人 批准人日期
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        // 上报生成核准单时读取的组织
        e.getFieldKeys().add("reportorg");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("createorg");
    }

    /**
     * Runs before the operation transaction begins, so this status save is not part of it; only
     * audit has such a pre-step.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(operationKey)){
            // 批准，改变立项的状态为审批中
            beforeAudit(dataEntities);
        }
    }

    /**
     * Dispatches on the operation key inside the transaction; any other key falls through the
     * switch and does nothing.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        switch (operateKey){
            case "audit":
                beginAudit(dynamicObjects);
                break;
            case "report":
                // 生成核准单，后台配置了审批流时提交核准单
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginReport(dynamicObject);
                }
                break;
            case "fail":
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginFail(dynamicObject, ApprovalStatusEnum.FAIL.getValue());
                }
                break;
            case "nopass":
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginFail(dynamicObject, ApprovalStatusEnum.NO_PASS.getValue());
                }
                break;
        }
    }

    /**
     * 立项审批批准操作
     */
    private void beforeAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> updateProAppList =new ArrayList<>();
        // Collects every bill's approval id so all approvals load in one batch rather than one
        // query per bill.
        Object[] proAppIds = Arrays.stream(dataEntities).map(bill -> bill.getDynamicObject("proapp")).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] proApps = BusinessDataServiceHelper.load(proAppIds, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        // Keys loaded approvals by numeric id; if an id appears twice, the merge function keeps
        // the first object.
        Map<Long, DynamicObject> idToProApp = Arrays.stream(proApps).collect(Collectors.toMap(proApp -> Long.parseLong(proApp.getPkValue().toString()), proApp -> proApp, (o1, o2) -> o1));
        // 项目状态：审批中
        DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
        for (DynamicObject dynamicObject : dataEntities) {
            // Only bills not flagged isreport update the approval; reported bills are left for the
            // audit of the report chain.
            if(!dynamicObject.getBoolean("isreport")){
                DynamicObject proApproval = dynamicObject.getDynamicObject("proapp");
                Long proAppId = Long.parseLong(proApproval.getPkValue().toString());
                // An approval that did not load is skipped rather than failing the whole batch.
                if(!idToProApp.containsKey(proAppId)){
                    continue;
                }
                proApproval = idToProApp.get(proAppId);
                proApproval.set("prostatus",proStatus);
                updateProAppList.add(proApproval);
            }
        }
        // All collected approvals are saved together in one call.
        SaveServiceHelper.save(updateProAppList.toArray(new DynamicObject[0]));
    }

    /**
     * 核准流程实际批准操作
     */
    private void beginAudit(DynamicObject[] dynamicObjects) {
        // Same batch load and id map as beforeAudit, because this runs in a separate handler and
        // cannot reuse that map.
        Object[] proAppIds = Arrays.stream(dynamicObjects).map(bill -> bill.getDynamicObject("proapp")).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] proApps = BusinessDataServiceHelper.load(proAppIds, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        Map<Long, DynamicObject> idToProApp = Arrays.stream(proApps).collect(Collectors.toMap(proApp -> Long.parseLong(proApp.getPkValue().toString()), proApp -> proApp, (o1, o2) -> o1));

        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!dynamicObject.getBoolean("isreport")){
                DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
                Long proAppId = Long.parseLong(proApp.getPkValue().toString());
                if(!idToProApp.containsKey(proAppId)) continue;
                proApp = idToProApp.get(proAppId);
                ApproveContext approveContext = new ApproveContext();
                approveContext.setApprovePro(proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                approveContext.setSysPro(pro);
                // The context is filled before this check, but an approval with no project is
                // skipped before any sync or save.
                if(pro == null) continue;
                // 执行同步立项的所有字段同步
                ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(proApp);
                // 同步项目负责人
                ProjectApprovalHelper.synProjLeader(approveContext.getApprovePro());
                // 更新下游单据
                ProjectApprovalHelper.updateDownFlowBill(approveContext);

                // Saves the approval after the helpers above have changed it through the context.
                SaveServiceHelper.save(new DynamicObject[]{approveContext.getApprovePro()});
                // 在独立事务中更新项目状态为审批中
                pro = proApp.getDynamicObject("pro");
                if(pro != null){
                    DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
                    pro = BusinessDataServiceHelper.loadSingle(pro.getPkValue(),"bd_project");
                    pro.set("prostatus",proStatus);
                    // The project save runs in a new transaction, so it commits or rolls back
                    // apart from the operation's transaction; on an exception it marks rollback
                    // and rethrows.
                    try(TXHandle txHandle = TX.requiresNew()){
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{pro});
                        } catch (Exception e) {
                            txHandle.markRollback();
                            throw e;
                        }
                    }
                }

                // 批准项目批复单
                ProjectAuditHelper.setProAppApprovalStatus(dynamicObject,ApprovalStatusEnum.PASS.getValue());
            }
            // lastauditid holds the id of the bill whose report created this one (set in
            // beginReport), so passing this bill also passes that earlier bill's report status;
            // this runs whether or not isreport is set.
            long lastAuditId = dynamicObject.getLong("lastauditid");
            if (lastAuditId!=0){
                ProjectAuditHelper.setLastProAppReportStatus(dynamicObject,ApprovalStatusEnum.PASS.getValue());
            }
        }
    }

    /**
     * 上报操作
     * @param dynamicObject 批复单
     */
    private void beginReport(DynamicObject dynamicObject) {
        // 生成核准单
        DynamicObject proAppAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_pro_app_audit"));
        // 设置单据编号
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_pro_app_audit", proAppAudit,
                String.valueOf(RequestContext.get().getOrgId()));
        Date now = new Date();
        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        // Loads the full approval, because its billno and billname are needed here.
        proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(),"pmas_pro_approval");
        // 设置单号
        if (null != codeRuleInfo) {
            proAppAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, proAppAudit));
        } else {
            // Without a code rule, the number is the approval billno and ten digits of month, day,
            // hour, minute and second, joined with LXHZ between them; for example, A1 becomes
            // A1LXHZ followed by those digits.
            SimpleDateFormat billNoSdf = new SimpleDateFormat(APP_AUDIT_BILLNO_SDF);
            proAppAudit.set("billno", String.join("LXHZ", proApp.getString("billno"), billNoSdf.format(now)));
        }
        // 设置单据名称
        SimpleDateFormat billNameSdf = new SimpleDateFormat(APP_AUDIT_BILLNAME_SDF);
        // The name combines the approval's localized name and a month-day stamp through a
        // resource-loaded format string.
        proAppAudit.set("billname", String.format(ResManager.loadKDString("%1$s的核准审批%2$s", "ProAppAuditOp_5", "pmgt-pmas-opplugin"),
                proApp.getLocaleString("billname").getLocaleValue(), billNameSdf.format(now)));
        // The new bill belongs to the reporting bill's reportorg, while lastreportorg keeps the
        // org that asked for the audit.
        proAppAudit.set("org", dynamicObject.getDynamicObject("reportorg"));
        // 核准报告组织申请核准的组织
        proAppAudit.set("lastreportorg", dynamicObject.getDynamicObject("org"));
        proAppAudit.set("lastauditid", dynamicObject.getPkValue());
        proAppAudit.set("proapp",proApp);
        proAppAudit.set("creator",RequestContext.get().getCurrUserId());
        proAppAudit.set("modifier",RequestContext.get().getCurrUserId());
        proAppAudit.set("createtime", now);
        proAppAudit.set("modifytime", now);
        proAppAudit.set("billstatus", "A");
        proAppAudit.set("createorg", dynamicObject.getDynamicObject("createorg"));

        // Saved directly with status A, then reloaded by primary key so the workflow check and
        // submit work on the stored bill.
        SaveServiceHelper.save(new DynamicObject[]{proAppAudit});
        proAppAudit = BusinessDataServiceHelper.loadSingle(proAppAudit.getPkValue(), "pmas_pro_app_audit");
        // Submits only when a workflow process is enabled for submit on this bill; otherwise the
        // new bill stays at status A.
        List<EnabledProcessInfo> enabledProcessInfoList = ((IWorkflowService) ServiceFactory.getService(IWorkflowService.class)).getEnabledProcesses(proAppAudit, "submit");
        if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
            OperationServiceHelper.executeOperate("submit", "pmas_pro_app_audit", new DynamicObject[]{proAppAudit}, OperateOption.create());
        }

        // Marks the reporting bill's report as ongoing until the created audit bill is passed,
        // failed or rejected.
        dynamicObject.set("reportstatus",ApprovalStatusEnum.ONGOING.getValue());
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});

    }

    // 核准批复打回、不通过时，都要退回预占用的金额
    private void beginFail(DynamicObject dynamicObject, String approvalStatus){
        //更改流程中使用的辅助字段
        ProjectAuditHelper.setLastProAppReportStatus(dynamicObject,approvalStatus);
        // 更改表单字段
        ProjectAuditHelper.setProAppApprovalStatus(dynamicObject,approvalStatus);

        // The bill's statuses above are set even when no approval is linked; only the amount
        // return needs the approval.
        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        if(proApp != null) {
            proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
            // Reloads the approval, then returns its occupied amounts and records the refusal
            // against its budget record.
            ProjectApprovalHelper.returnOccupyAmtAndClearRecord(proApp, "audit", "unsubmitoccupy");
            ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "auditrefuse");
        }
        // 更改单据状态
        dynamicObject.set("billstatus", StatusEnum.CHECKED.getValue());
        dynamicObject.set("auditor", RequestContext.get().getCurrUserId());
        dynamicObject.set("auditdate",new Date());
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});

    }
}
