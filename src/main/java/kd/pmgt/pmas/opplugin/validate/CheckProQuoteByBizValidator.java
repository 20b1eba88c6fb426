/*
 * Runs a quote check on each bill in the operation, passing the bill's project, the bill and the
 * operation key to ProjectApprovalHelper.checkProQuoteByBiz.
 */
package kd.pmgt.pmas.opplugin.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

public class CheckProQuoteByBizValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey=getOperateKey();
        ExtendedDataEntity[] dataEntities=this.getDataEntities();
        if(dataEntities.length==0){
            return;
        }
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject bill=dataEntity.getDataEntity();
            // Reloads the bill by primary key as "pmas_pro_approval", so the check reads stored
            // fields such as "pro" rather than only those the operation carried.
            bill= BusinessDataServiceHelper.loadSingle(bill.getPkValue(),"pmas_pro_approval");
            DynamicObject project=bill.getDynamicObject("pro");
            ProjectApprovalHelper.checkProQuoteByBiz(project,bill,operateKey);
        }
    }
}
