/*
 * Handles the report operation on a project audit approval bill by passing the whole transaction
 * argument to ProjectAuditHelper.beginReport inside the operation transaction; any other operation
 * key does nothing here.
 */
package kd.pmgt.pmas.opplugin.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;

/**
 * 项目审核审批单-上报
 */
public class ProjectAuditReportOp extends AbstractOperationServicePlugIn {
	protected static final String REPORT = "report";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if(REPORT.equals(operateKey)){
            ProjectAuditHelper.beginReport(e);
        }
    }
}
