/*
 * On delete, clears the approval status of every project approval referenced by the deleted bills'
 * proapp field, inside the delete transaction.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProAppDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("proapp");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if("delete".equals(operateKey)){
            updateApprovalStatus(dataEntities);
        }

    }

    /**
     * 删除时，清空关联立项审批单中的批复状态
     */
    public void updateApprovalStatus(DynamicObject[] dataEntities){
        // Bills without an approval are dropped, and distinct ids mean an approval shared by
        // several bills loads and updates once.
        Object[] approvalArray = Arrays.stream(dataEntities).filter(bill -> bill.getDynamicObject("proapp") != null)
                .map(bill -> bill.getDynamicObject("proapp").getLong("id")).distinct().toArray();
        DynamicObject[] approvals = BusinessDataServiceHelper.load(approvalArray, EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
        for (DynamicObject approval : approvals) {
            // Null clears the status set by approval reply operations, so the approval no longer
            // shows a reply result.
            approval.set("approvalstatus", null);
        }
        SaveServiceHelper.update(approvals);
    }
}
