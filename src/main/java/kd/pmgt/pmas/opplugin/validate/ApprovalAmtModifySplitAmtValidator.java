/*
 * On submit or audit, checks that a changed project approval amount and yearly amount stay within
 * the range its parent project allows. The parent project is read from the project's audited
 * approval record. Bills without a project, such a record or a parent project are skipped. Each amount
 * must be at least what has already been split off and at most the parent's splittable amount plus
 * the bill's current amount. Every bound that is broken adds its own error to the entity.
 */
package kd.pmgt.pmas.opplugin.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;

public class ApprovalAmtModifySplitAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            splitAmtValidate();
        }
    }

    private void splitAmtValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject project = data.getDynamicObject("project");
            if(project == null){
                continue;
            }
            QFilter projectFilter = new QFilter("pro","=",project.getPkValue());
            QFilter statusFilter = new QFilter("billstatus","=", StatusEnum.Checked.toString());
            // Loads the project's audited approval record; the parent project comes from that
            // record, not from the bill.
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter, statusFilter});
            if(approval == null){
                continue;
            }
            DynamicObject parentPro = approval.getDynamicObject("parentpro");
            if(parentPro == null){
                continue;
            }
            // The upper bound adds projectbugamt to the parent's splittable amount. For example,
            // with 100 still splittable and 500 current, the changed amount may reach 600 but not
            // 601.
            BigDecimal afterProjectBudgetAmt = data.getBigDecimal("afterproamt");
            BigDecimal projectBudgetAmt = data.getBigDecimal("projectbugamt");
            BigDecimal canSplitBudgetAmt = ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(parentPro);
            BigDecimal splitedApprovalAmt = ProBudgetSplitAmtHelper.getProjectSplitedApprovalAmt(project);
            //变更后的项目立项金额不能小于已分解项目立项金额
            if(afterProjectBudgetAmt.compareTo(splitedApprovalAmt) < 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项金额”不能小于“已分解立项金额”。", "ApprovalAmtModifySplitAmtValidator_4", "pmgt-pmas-opplugin"));
            }
            //不能超过上级项目可分解立项金额与项目立项金额之和
            if(afterProjectBudgetAmt.compareTo(canSplitBudgetAmt.add(projectBudgetAmt)) > 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项金额”不能超过“上级项目可分解立项金额”和“项目立项金额”之和。", "ApprovalAmtModifySplitAmtValidator_5", "pmgt-pmas-opplugin"));
            }
            // The yearly check mirrors the total one: the already-split yearly amount is taken from
            // the project, the splittable yearly amount from the parent.
            BigDecimal afterProjectYearBudgetAmt = data.getBigDecimal("afterproyearamt");
            BigDecimal proYearBudgetAmt = data.getBigDecimal("proyearbudgetamt");
            BigDecimal canSplitYearBudgetAmt = ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(parentPro);
            BigDecimal splitedYearApprovalAmt = ProBudgetSplitAmtHelper.getProjectSplitedYearApprovalAmt(project);
            //变更后的项目立项年度金额不能小于已分解项目立项年度金额
            if(afterProjectYearBudgetAmt.compareTo(splitedYearApprovalAmt) < 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项年度金额”不能小于“已分解立项年度金额”。", "ApprovalAmtModifySplitAmtValidator_6", "pmgt-pmas-opplugin"));
            }
            //不能超过上级项目可分解立项年度金额与项目立项年度金额之和
            if(afterProjectYearBudgetAmt.compareTo(canSplitYearBudgetAmt.add(proYearBudgetAmt)) > 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项年度金额”不能超过“上级项目可分解立项年度金额”和“项目立项年度金额”之和。", "ApprovalAmtModifySplitAmtValidator_7", "pmgt-pmas-opplugin"));
            }
        }

    }

}
