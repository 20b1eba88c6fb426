/*
 * Validates and audits total-budget bills. On submit, a nested validator checks the bill against
 * several limits: stage amounts, occupied and used amounts on the project's total budget control,
 * the cumulative amount of yearly budgets, the project approval amount, and other bills still
 * awaiting audit. On audit, work done at the start of the operation's transaction marks the
 * previously valid total budgets invalid and marks the audited bill valid. It also generates
 * project-budget records, refreshes the total budget control under the new control mode, and
 * copies plan dates onto the project approval. The project's control type, found by
 * getProjectBudgetControlType, decides whether a shortfall is an error, a warning or ignored.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.opplugin.validate.BudgetBillParentAmtValidator;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SysCheckBudgetAmtParamEnums;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

/**
 * Operation plugin shared by the submit and audit operations of total-budget bills; behaviour is
 * chosen by operation key rather than by separate classes.
 */
public class TotalBudgetBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key added here is requested for loading on the entities that the validators and
        // beginOperationTransaction receive. A field that is read below but not listed here may be
        // missing from those entities.
        List<String> fieldKeys = e.getFieldKeys();

        // Header fields read by the validators and doAudit: project, org, currency, stage,
        // totalamount, presamount, type and proapprovalamt drive the checks, while isvalid and the
        // plan dates are written during audit.
        fieldKeys.add("billno");
        fieldKeys.add("sourcetype");
        fieldKeys.add("version");
        fieldKeys.add("currency");
        fieldKeys.add("project");
        fieldKeys.add("org");
        fieldKeys.add("budgetstage");
        fieldKeys.add("totalamount");
        fieldKeys.add("presamount");
        fieldKeys.add("prevamount");
        fieldKeys.add("type");
        fieldKeys.add("isvalid");
        fieldKeys.add("proapprovalamt");
        fieldKeys.add("planbegindate");
        fieldKeys.add("planenddate");
        fieldKeys.add("projectapplydate");

        // Conversion settings and the ori-prefixed amounts are loaded next to the base amounts, so
        // both sets are present on the entity, although the checks below compare only the base
        // amounts.
        fieldKeys.add("oricurrency");
        fieldKeys.add("exratetable");
        fieldKeys.add("exchangedate");
        fieldKeys.add("exchangerate");
        fieldKeys.add("convertmode");
        fieldKeys.add("oritotalyearamt");
        fieldKeys.add("orivchangeamount");
        fieldKeys.add("orischangeamount");
        fieldKeys.add("oriprevamount");
        fieldKeys.add("oripresamount");
        fieldKeys.add("oritotalamount");
        fieldKeys.add("orisichangeamount");
        fieldKeys.add("orivichangeamount");
        fieldKeys.add("oriitemtotalamount");
        fieldKeys.add("oribudgetamount");
        fieldKeys.add("oriproapprovalamt");

        // Rows of the budget tree entry; pid and isGroupNode describe the tree hierarchy, and
        // budgetamount and budgetitemname are what the per-row checks compare and report.
        fieldKeys.add("treeentryentity");
        fieldKeys.add("seq");
        fieldKeys.add("budgetamount");
        fieldKeys.add("budgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("budgetitemnum");
        fieldKeys.add("descriptionentry");
        fieldKeys.add("isGroupNode");
        fieldKeys.add("pid");

        // projectbudgetitem links a row to its project budget item; checkTotalAmt and
        // checkBudgetItem look up control or performance data by this item's primary key, and
        // viamount feeds the ADJUST calculation.
        fieldKeys.add("projectbudgetitem");
        fieldKeys.add("siamount");
        fieldKeys.add("viamount");
        fieldKeys.add("vichangeamount");
        fieldKeys.add("sichangeamount");

        // Parent-budget fields loaded for BudgetBillParentAmtValidator, which is registered
        // alongside the local validator.
        fieldKeys.add("parentbugamt");
        fieldKeys.add("parentprobudget");

        fieldKeys.add("splitsumamt");

        // The seq of the tree entry is also requested in entry-qualified form, in addition to the
        // plain seq key added above.
        fieldKeys.add("treeentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The local validator is registered before BudgetBillParentAmtValidator; both receive the
        // same data entities.
        super.onAddValidators(e);
        e.getValidators().add(new TotalBudgetValidator());
        e.getValidators().add(new BudgetBillParentAmtValidator());
    }

    /**
     * Validates bills only for the submit operation; for each entity it runs a fixed chain of
     * checks, where each check returns true after adding an error, and a true result ends the
     * chain.
     */
    static class TotalBudgetValidator extends AbstractValidator {
        @Override
        public void validate() {
            String key = this.getOperateKey();
            // Operation keys other than submit leave validate() without adding any message.
            if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A true result ends the checks of this entity only; the later entities in
                    // the batch are still examined.
                    if (checkBudgetStageAmt(dataEntity)) {
                        continue;
                    }
                    // isNew stays false when the bill has no project, so a bill without a project
                    // always takes the older branch, where checkBudgetItem reports the missing
                    // project.
                    boolean isNew = false;
                    DynamicObject budgetObj = dataEntity.getDataEntity();
                    DynamicObject project = budgetObj.getDynamicObject("project");
                    if (project != null) {
                        isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(
                                Long.parseLong(project.getPkValue().toString()));
                    }
                    // The two branches are alternatives: the older control compares item
                    // occupation and yearly totals, while the newer control compares against the
                    // pmas_totalbudgetctrl record in checkTotalAmt.
                    if (!isNew) {// 新预算控制在 checkTotalAmt 中校验
                        if (checkBudgetItem(dataEntity)) {
                            continue;
                        }
                        if (checkTotalAmtAndYearAmt(dataEntity)) {
                            continue;
                        }
                    } else {
                        if (checkTotalAmt(dataEntity)) {
                            continue;
                        }
                    }
                    // 校验分录金额不能为0
                    if (checkBudgetDetailAmtZero(dataEntity)) {
                        continue;
                    }
                    // The approval-amount check may add only a warning and return false, so the
                    // chain continues to the pending-bill check after a warning.
                    if (checkBudgetAmt(dataEntity)) {
                        continue;
                    }
                    // checkSubmitTotal runs last, so it is reached only when every earlier check
                    // has passed.
                    if (checkSubmitTotal(dataEntity)) {
                        continue;
                    }
                }
            }
        }

        /**
         * 校验金额
         *
         * @param dataEntity
         * @return
         */
        protected boolean checkTotalAmt(ExtendedDataEntity dataEntity) {
            // Returns false without any check when there is no project or no total control record.
            // Otherwise it checks each matched row first and then the header total; the first
            // failure adds an error and returns true.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                DynamicObject currency = budgetObj.getDynamicObject("currency");
                // Falls back to 4 decimals without a currency; all messages round with HALF_UP, so
                // 12.34565 prints as 12.3457.
                int precision = currency == null ? 4 : currency.getInt("amtprecision");
                // 找到项目总体预算控制
                QFilter qfilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
                qfilter.and("tbudgettype", "=", "OUT");
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper
                        .loadSingle("pmas_totalbudgetctrl", new QFilter[]{qfilter});
                if (totalBudgetCtrl != null) {
                    // 判断当前生效预算是总体预算（用于后续总体预算金额是否可以变小）
                    DynamicObject exist = ProBudgetControlHelper.checkExistValidYearBudget(
                            Long.parseLong(project.getPkValue().toString()), "OUT", null);
                    DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                    if (!details.isEmpty()) {
                        // 遍历所有的分录信息
                        DynamicObjectCollection entities = budgetObj.getDynamicObjectCollection("treeentryentity");
                        // Rows without a project budget item, or whose item has no matching
                        // control detail, are skipped; the first detail whose budget id equals the
                        // row's item id is used.
                        for (DynamicObject entity : entities) {
                            DynamicObject proBudgetItem = entity.getDynamicObject("projectbudgetitem");
                            if (proBudgetItem == null) {//获取预算项，如果为空，不校验
                                continue;
                            }
                            long proBudgetItemId = Long.parseLong(proBudgetItem.getPkValue().toString());
                            Optional<DynamicObject> first = details.stream().filter(o -> o.getDynamicObject("budget") != null)
                                    .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == proBudgetItemId).findFirst();
                            if (!first.isPresent()) {
                                continue;
                            }
                            String name = entity.getString("budgetitemname");
                            // One template serves all three row comparisons, filled with the row
                            // name, the row amount and the threshold. Each filled branch returns
                            // at once, so the template is formatted at most once.
                            String errorTip = ResManager.loadKDString("%1$s\u672c\u9636\u6bb5\u91d1\u989d%2$s\u4e0d\u80fd\u5c0f\u4e8e%3$s\u3002", "TotalBudgetBillOp_9", "pmgt-pmas-opplugin");

                            DynamicObject detail = first.get();
                            BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                            // 检查预算项本阶段金额是否<（ 已占用金额 + 预占用金额）
                            BigDecimal occupyAmount = detail.getBigDecimal("occupyamt");
                            BigDecimal preOccupyAmt = detail.getBigDecimal("preoccupyamt");
                            // Threshold = occupyamt + preoccupyamt. For example, 300 occupied plus
                            // 50 pre-occupied gives 350, so a row amount of 320 fails.
                            occupyAmount = occupyAmount.add(preOccupyAmt);
                            if (budgetAmount.compareTo(occupyAmount) < 0) {
                                errorTip = String.format(errorTip, name,
                                        budgetAmount.setScale(precision, RoundingMode.HALF_UP),
                                        occupyAmount.setScale(precision, RoundingMode.HALF_UP));
                                addErrorMessage(dataEntity, errorTip);
                                return true;
                            }
                            // 检查预算项本阶段金额是否<（ 已使用金额 + 预使用金额）
                            BigDecimal usageAmt = detail.getBigDecimal("usageamt");
                            BigDecimal preUsageAmt = detail.getBigDecimal("preoccupyusageamt");
                            // Same rule against usageamt + preoccupyusageamt; a row must cover
                            // both the occupied sum and the used sum.
                            usageAmt = usageAmt.add(preUsageAmt);
                            if (budgetAmount.compareTo(usageAmt) < 0) {
                                errorTip = String.format(errorTip, name,
                                        budgetAmount.setScale(precision, RoundingMode.HALF_UP),
                                        usageAmt.setScale(precision, RoundingMode.HALF_UP));
                                addErrorMessage(dataEntity, errorTip);
                                return true;
                            }

                            // 获取参数
                            if (exist != null) {
                                // The control type is queried per matching row, but it only
                                // matters when the row amount is below sumbudamt.
                                ProjectCtrlBudgetEnums projectBudgetControlType = getProjectBudgetControlType(project);

                                // 总体预算项累计值
                                BigDecimal sumBudAmt = detail.getBigDecimal("sumbudamt");
                                // STRICT_CTRL blocks submission, REMIND_CTRL adds a warning and
                                // continues to the next row, and any other type lets the shortfall
                                // pass silently.
                                if (budgetAmount.compareTo(sumBudAmt) < 0) {
                                    if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                                        // 本阶段金额需大于xx
                                        errorTip = String.format(errorTip, name,
                                                budgetAmount.setScale(precision, RoundingMode.HALF_UP),
                                                sumBudAmt.setScale(precision, RoundingMode.HALF_UP));
                                        addErrorMessage(dataEntity, errorTip);
                                        return true;
                                    } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s\u9884\u7b97\u9879\u672c\u9636\u6bb5\u91d1\u989d%2$s\u5efa\u8bae\u5927\u4e8e%3$s\u3002", "TotalBudgetBillOp_10", "pmgt-pmas-opplugin"),
                                                name, budgetAmount.setScale(precision, RoundingMode.HALF_UP),
                                                sumBudAmt.setScale(precision, RoundingMode.HALF_UP)));
                                    }
                                }
                            }
                        }
                    }


                    // 检查总体预算本阶段金额是否<（ 已占用金额 + 预占用金额）
                    BigDecimal totalAmount = budgetObj.getBigDecimal("totalamount");
                    BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                    BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                    occupyAmt = occupyAmt.add(preOccupyAmt);
                    // Example: toccupyamt 1000 plus tpreoccupyamt 200 makes a threshold of 1200,
                    // so a totalamount of 1100 fails.
                    if (totalAmount.compareTo(occupyAmt) < 0) {
                        String errorTip = String.format(ResManager.loadKDString("\u9879\u76ee\u672c\u9636\u6bb5\u9884\u7b97\u91d1\u989d\u5e94\u5927\u4e8e\u201c%1$s\u201d\u3002", "TotalBudgetBillOp_1",
                                "pmgt-pmas-opplugin"), occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                        addErrorMessage(dataEntity, errorTip);
                        return true;
                    }

                    // 检查总体预算本阶段金额是否<（ 已使用金额 + 预使用金额）
                    BigDecimal usageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                    BigDecimal preUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                    usageAmt = usageAmt.add(preUsageAmt);
                    // The header must also cover tusageamt + tpreoccupyusageamt; both thresholds
                    // reuse the same message key.
                    if (totalAmount.compareTo(usageAmt) < 0) {
                        String errorTip = String.format(ResManager.loadKDString("\u9879\u76ee\u672c\u9636\u6bb5\u9884\u7b97\u91d1\u989d\u5e94\u5927\u4e8e\u201c%1$s\u201d\u3002", "TotalBudgetBillOp_1",
                                "pmgt-pmas-opplugin"), usageAmt.setScale(precision, RoundingMode.HALF_UP));
                        addErrorMessage(dataEntity, errorTip);
                        return true;
                    }
                    // 获取参数
                    if (exist != null) {
                        // 总体预算累计值
                        BigDecimal sumBudAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                        // The comparison with the cumulative tsumbudamt applies only when a valid
                        // yearly budget was found above.
                        if (totalAmount.compareTo(sumBudAmt) < 0) {
                            String errorTip = String.format(ResManager.loadKDString("\u9879\u76ee\u672c\u9636\u6bb5\u9884\u7b97\u91d1\u989d\u5e94\u5927\u4e8e\u201c%1$s\u201d\u3002", "TotalBudgetBillOp_1",
                                    "pmgt-pmas-opplugin"), sumBudAmt.setScale(precision, RoundingMode.HALF_UP));
                            // 获取参数
                            ProjectCtrlBudgetEnums projectBudgetControlType = getProjectBudgetControlType(project);
                            if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                                // 本阶段金额需大于xx
                                addErrorMessage(dataEntity, errorTip);
                                return true;
                            } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                                addWarningMessage(dataEntity, String.format(ResManager.loadKDString("\u9879\u76ee\u672c\u9636\u6bb5\u9884\u7b97\u91d1\u989d\u5efa\u8bae\u5927\u4e8e\u201c%1$s\u201d\u3002", "TotalBudgetBillOp_11",
                                        "pmgt-pmas-opplugin"), sumBudAmt.setScale(precision, RoundingMode.HALF_UP)));
                            }
                        }
                    }


                }
            }
            // Also reached when no project or no control record exists, so bills without a control
            // pass this check.
            return false;
        }

        /**
         * 提交总体预算是否存在已提交
         *
         * @param dataEntity
         * @return
         */
        protected boolean checkSubmitTotal(ExtendedDataEntity dataEntity) {
            // The project is non-null here, because a null project forces the older branch, where
            // checkBudgetItem reports it and ends validation.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            // Looks for another bill of the same project that has status UNCHECKED and source type
            // TOTAL; the id filter excludes the bill being submitted.
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            QFilter idFilter = new QFilter("id", "!=", budgetObj.getPkValue());
            DynamicObject[] totalBudgets = QueryDataServiceUtils.loadDyn("pmas_totalbudget", "id, billno",
                    new QFilter[]{proFilter, statusFilter, sourceTypeFilter, idFilter});
            // Only the first pending bill found is named in the error, even if several exist.
            if (totalBudgets.length > 0) {
                DynamicObject totalBudget = totalBudgets[0];// 获取第一条数据的信息
                String errorTip = String.format(ResManager.loadKDString("\u8bf7\u5148\u5ba1\u6838\u901a\u8fc7\u5df2\u63d0\u4ea4\u72b6\u6001\u7684\u603b\u4f53\u9884\u7b97\u5355\u636e\u201c%s\u201d\uff0c\u518d\u63d0\u4ea4\u3002",
                        "TotalBudgetBillOp_2", "pmgt-pmas-opplugin"), totalBudget.getString("billno"));
                addErrorMessage(dataEntity, errorTip);
                return true;
            }
            return false;
        }

        /**
         * 校验分录预算金额不能为零
         *
         * @param dataEntity
         * @return
         */
        private boolean checkBudgetDetailAmtZero(ExtendedDataEntity dataEntity) {
            // Skipped when there is no project or when the helper reports no budget item
            // dimension.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project == null) {
                return false;
            }
            if (!ProBudgetControlHelper.hasBudgetItemDimension()) {
                return false;
            }
            DynamicObjectCollection treeEntryEntity = budgetObj.getDynamicObjectCollection("treeentryentity");
            StringBuilder msgTip = new StringBuilder();
            // Collects every zero row into one message instead of stopping at the first, numbering
            // rows from 1. Zero rows at indices 1 and 4 produce two newline-separated lines for
            // rows 2 and 5.
            for (int i = 0; i < treeEntryEntity.size(); i++) {
                DynamicObject entity = treeEntryEntity.get(i);
                BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                // compareTo treats 0 and 0.00 alike, which BigDecimal.equals would not, because
                // equals also compares scale.
                if (budgetAmount.compareTo(BigDecimal.ZERO) == 0) {
                    if (msgTip.length() > 0) {
                        msgTip.append("\n");
                    }
                    String name = entity.getString("budgetitemname");
                    msgTip.append(String.format(ResManager.loadKDString("\u9884\u7b97\u660e\u7ec6\u7b2c%1$s\u884c%2$s\u672c\u9636\u6bb5\u91d1\u989d\u4e0d\u80fd\u4e3a0\u3002", "TotalBudgetBillOp_12", "pmgt-pmas-opplugin"), i + 1, name));
                }
            }
            if (msgTip.length() > 0) {
                addErrorMessage(dataEntity, msgTip.toString());
                return true;
            }
            return false;
        }

        /**
         * 校验预算单上金额，如果不符合参数设置条件，不允许提交。
         *
         * @param dataEntity
         * @return
         */
        private boolean checkBudgetAmt(ExtendedDataEntity dataEntity) {
            // Compares the bill's totalamount with its own proapprovalamt field; the approval is
            // looked up only when the total is larger.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                BigDecimal totalAmt = budgetObj.getBigDecimal("totalamount");
                //项目总预算金额
                BigDecimal proApprovalAmt = budgetObj.getBigDecimal("proapprovalamt");
                //校验预算单上的项目总预算金额
                if (proApprovalAmt.compareTo(totalAmt) < 0) {
                    // 找项目立项单对应信息
                    DynamicObject approval = new BudgetBillHelper()
                            .getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                    // With approval 1000 and total 1200, STRICT_CTRL blocks the submission;
                    // REMIND_CTRL only warns; a missing approval or any other value lets it pass.
                    if (approval != null && ProjectCtrlBudgetEnums.STRICT_CTRL.getValue()
                            .equals(approval.getString("projectctrlbudget"))) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                        "\u201c\u9879\u76ee\u9884\u7b97\u91d1\u989d\u201d\uff08%1$s\uff09\u8d85\u51fa\u201c\u9879\u76ee\u7acb\u9879\u91d1\u989d\u201d\uff08%2$s\uff09\uff0c\u7cfb\u7edf\u4e0d\u5141\u8bb8\u63d0\u4ea4\u3002",
                                        "TotalBudgetBillOp_3", "pmgt-pmas-opplugin"),
                                totalAmt.setScale(precision, RoundingMode.HALF_UP),
                                proApprovalAmt.setScale(precision, RoundingMode.HALF_UP)));
                        return true;

                        // 预算金额超过立项金额则提醒
                    } else if (approval != null && ProjectCtrlBudgetEnums.REMIND_CTRL.getValue()
                            .equals(approval.getString("projectctrlbudget"))) {
                        addWarningMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                        "\u201c\u9879\u76ee\u9884\u7b97\u91d1\u989d\u201d\uff08%1$s\uff09\u8d85\u8fc7\u201c\u9879\u76ee\u7acb\u9879\u91d1\u989d\u201d\uff08%2$s\uff09\u3002", "TotalBudgetBillOp_4",
                                        "pmgt-pmas-opplugin"),
                                totalAmt.setScale(precision, RoundingMode.HALF_UP),
                                proApprovalAmt.setScale(precision, RoundingMode.HALF_UP)));
                        // A warning does not stop the chain, so submission can still proceed after
                        // the remaining checks.
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * 校验分录各预算项的预算累计值不能小于预算执行上的已占用金额
         *
         * @param dataEntity
         * @return
         */
        private boolean checkBudgetItem(ExtendedDataEntity dataEntity) {
            // errorTip serves as a flag: it stays empty unless some row fails. Every failing row
            // adds its own error, and the result is computed after all rows are checked.
            String errorTip = "";
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");
            DynamicObject project = budgetObj.getDynamicObject("project");
            // This is the only check in the chain that reports a missing project as an error.
            if (project == null) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u9879\u76ee\u3002", "TotalBudgetBillOp_5", "pmgt-pmas-opplugin"));
                return true;
            }
            boolean exists = new BudgetBillHelper().checkIsExistBudgetBill(
                    Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.TOTAL.getValue());
            // 获取项目是否启用费用管控 找项目立项单对应信息
            DynamicObject approval = new BudgetBillHelper()
                    .getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            // 只有启用费用管控 才进行预算阶段校验
            if (approval != null && approval.getBoolean("projectcostcontrol") && exists) {
                // 分层费用管控
                if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue()
                        .equals(approval.getString("probudgetctrl"))) {
                    DynamicObjectCollection treeEntryEntity = budgetObj.getDynamicObjectCollection("treeentryentity");
                    if (treeEntryEntity.size() > 0) {
                        for (DynamicObject entity : treeEntryEntity) {
                            // 预算分录上的本阶段金额
                            BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                            // 获取预算项
                            DynamicObject budgetItem = entity.getDynamicObject("projectbudgetitem");
                            if (budgetItem != null) {
                                // 找预算执行 对应预算项信息
                                budgetItem = BusinessDataServiceHelper.loadSingle(
                                        Long.parseLong(budgetItem.getPkValue().toString()),
                                        "pmas_projectbudgetperform");
                                BigDecimal budgetAmt = budgetItem.getBigDecimal("budgetamount");
                                String type = budgetObj.getString("type");
                                // 如果是变更类型为调整 需要减去预算执行上的变更金额
                                if ("ADJUST".equals(type)) {
                                    BigDecimal viAmount = entity.getBigDecimal("viamount");
                                    budgetAmount = budgetAmt.subtract(viAmount)
                                            .add(budgetAmount);
                                }
                                // 校验预算项 预算金额不能小于已占用金额
                                BigDecimal occupyAmt = budgetItem.getBigDecimal("occupyamt");
                                if (budgetAmount.compareTo(occupyAmt) < 0) {
                                    errorTip = String.format(
                                            ResManager.loadKDString(
                                                    "\u9884\u7b97\u9879\u201c%1$s\u201d\u7684\u9884\u7b97\u7d2f\u8ba1\u503c\u201c%2$s\u201d\uff0c\u4e0d\u5f97\u5c0f\u4e8e\u5df2\u5360\u7528\u91d1\u989d\u201c%3$s\u201d\u3002",
                                                    "TotalBudgetBillOp_6", "pmgt-pmas-opplugin"),
                                            entity.getString("budgetitemname"),
                                            budgetAmount
                                                    .setScale(precision, RoundingMode.HALF_UP),
                                            occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                                    addErrorMessage(dataEntity, errorTip);
                                }
                            }
                        }
                    }
                }
                // Returns false when cost control applies but the mode is not CTRL_OVERALLBUDGET,
                // because no row was checked and errorTip is still empty.
                return StringUtils.isNotBlank(errorTip);
            }
            return false;
        }

        private boolean checkTotalAmtAndYearAmt(ExtendedDataEntity dataEntity) {
            // Used only under the older control. When isCheckYearAmt allows it, totalamount must
            // be at least the helper's cumulative sum over the project's OUT-sourced yearly
            // budgets.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                boolean checkYearAmt = isCheckYearAmt(project);// 先判断在执年度预算是否存在
                if (checkYearAmt) {
                    // 找到对应项目下的所有年度预算本阶段金额的累计值
                    BigDecimal yearSumBudgets = new BudgetBillHelper().getAllAssertBudgetSumAmt(
                            Long.parseLong(project.getPkValue().toString()),
                            BudgetSourceTypeEnum.OUT.getValue());
                    // 本阶段预算总金额
                    BigDecimal totalAmt = budgetObj.getBigDecimal("totalamount");
                    // 校验
                    if (totalAmt.compareTo(yearSumBudgets) < 0) {
                        // %1$s 预算单本阶段总金额, %2$s 年度预算本阶段金额的累计值 yearSumBudgets
                        String errorTip = String.format(
                                ResManager.loadKDString(
                                        "\u672c\u9636\u6bb5\u9884\u7b97\u603b\u91d1\u989d%1$s\u5c0f\u4e8e\u5e74\u5ea6\u9884\u7b97\u91d1\u989d\u7d2f\u8ba1\u503c%2$s\u3002\u65e0\u6cd5\u63d0\u4ea4\u3002",
                                        "TotalBudgetBillOp_7", "pmgt-pmas-opplugin"),
                                totalAmt.setScale(precision, RoundingMode.HALF_UP),
                                yearSumBudgets.setScale(precision, RoundingMode.HALF_UP));
                        addErrorMessage(dataEntity, errorTip);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 是否校验年度预算金额累计值 非分层费用管控都要校验 分层费用管控时判断是否存在生效年度预算
         *
         * @param project
         * @return
         */
        private boolean isCheckYearAmt(DynamicObject project) {
            // 获取项目预算控制类型
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
            // Every mode other than CTRL_OVERALLBUDGET (compared case-insensitively) always checks
            // yearly amounts.
            if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                return true;
            }
            // Under CTRL_OVERALLBUDGET, yearly amounts are checked only if a valid pmas_outbudget
            // with source type OUT exists for the project.
            QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            qFilter.and("isvalid", "=", Boolean.TRUE);
            return QueryServiceHelper.exists("pmas_outbudget", new QFilter[]{qFilter});
        }

        /**
         * 校验本阶段预算单金额如果超过上一阶段预算金额，不允许提交
         */
        private boolean checkBudgetStageAmt(ExtendedDataEntity dataEntity) {
            // Runs first in the chain. The stage rule applies only when the org's
            // multicheckamttype parameter in pmco equals UNALLOW and the helper finds a previous
            // stage for this TOTAL bill.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                DynamicObject org = budgetObj.getDynamicObject("org");
                String paramValue = SystemParamHelper.getSystemParameter("multicheckamttype",
                        "pmco", Long.parseLong(org.getPkValue().toString())).toString();
                // 如果不允许累加金额超过预算金额，则按照传统方式提交
                if (StringUtils.equals(paramValue, SysCheckBudgetAmtParamEnums.UNALLOW.getValue())) {
                    DynamicObject budgetStage = budgetObj.getDynamicObject("budgetstage");
                    DynamicObject preBudgetStage = new BudgetBillHelper().getPreBudgetStage(project,
                            budgetStage, BudgetSourceTypeEnum.TOTAL.getValue());
                    if (preBudgetStage != null) {
                        BigDecimal totalAmount = budgetObj.getBigDecimal("totalamount");
                        BigDecimal presAmount = budgetObj.getBigDecimal("presamount");
                        // A presamount of 0 or less disables the rule; with presamount 800, a
                        // totalamount of 900 is rejected, while 800 is accepted.
                        if (presAmount.compareTo(BigDecimal.ZERO) > 0 && totalAmount.compareTo(presAmount) > 0) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("\u672c\u9636\u6bb5\u201c\u9884\u7b97\u603b\u91d1\u989d\u201d\u8d85\u51fa\u4e0a\u9636\u6bb5\u201c\u9884\u7b97\u603b\u91d1\u989d\u201d\uff0c\u4e0d\u5141\u8bb8\u63d0\u4ea4\u3002",
                                            "TotalBudgetBillOp_8",
                                            "pmgt-pmas-opplugin"));
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the audit key triggers work here; other operations pass through unchanged.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(operationKey)) {
            // 审核
            doAudit(dataEntities);
        }
    }

    /**
     * 审核：将原有效总体预算置为无效、当前预算置为有效，生成项目预算并同步计划时间到立项
     *
     * @param dataEntities
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        //需要置为无效的原有效预算
        List<DynamicObject> updateBudget = new ArrayList<>(10);
        // auditBudget holds the bills being audited, to be updated after their isvalid flag is
        // set.
        List<DynamicObject> auditBudget = new ArrayList<>(10);
        //需要更新的项目预算
        List<DynamicObject> updateProjectItems = new ArrayList<>();
        // addProjectItems receives new project-budget records from generateProjectBudget;
        // updateProjectItems receives existing records to modify.
        List<DynamicObject> addProjectItems = new ArrayList<>();
        for (DynamicObject budget : dataEntities) {
            // Each bill saves only its own lists; an earlier bill of the batch is not saved again.
            updateBudget.clear();
            auditBudget.clear();
            updateProjectItems.clear();
            addProjectItems.clear();
            DynamicObject project = budget.getDynamicObject("project");
            // 查询项目下已生效的总体预算
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            // The valid-budget lookup runs against pmas_budget with source type TOTAL and filters
            // isvalid by the literal "1".
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            DynamicObject[] validBudgets = QueryDataServiceUtils.loadDyn("pmas_budget", "id,billno,isvalid", new QFilter[]{proFilter, validFilter, sourceTypeFilter});
            // 置为无效
            if (validBudgets.length > 0) {
                for (DynamicObject validBudget : validBudgets) {
                    // Every currently valid total budget of the project is set to NO before the
                    // audited bill is set to YES, so a single bill ends up valid.
                    validBudget.set("isvalid", DefaultEnum.NO.getValue());
                    updateBudget.add(validBudget);
                }
            }
            // 置为有效
            budget.set("isvalid", DefaultEnum.YES.getValue());
            auditBudget.add(budget);
            // 找到项目立项 信息获取费用控制策略
            DynamicObject projectApproval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            // Under the new control, project budgets are always generated; under the older one,
            // only when the approval's probudgetctrl is CTRL_OVERALLBUDGET.
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
            if (isNew) {
                ProjectBudgetGenerateHelper.generateProjectBudget(budget, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.TOTAL.getValue());
            } else {
                // 分层费用管控时生成项目预算
                if (projectApproval != null && ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue()
                        .equals(projectApproval.getString("probudgetctrl"))) {
                    ProjectBudgetGenerateHelper.generateProjectBudget(budget, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.TOTAL.getValue());
                }
            }
            if (!updateProjectItems.isEmpty()) {
                // The whole array is saved using the first element's entity type, so every object
                // in each list must share that type.
                SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[0]));
            }
            if (!addProjectItems.isEmpty()) {
                SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[0]));
            }
            // Previously valid budgets are updated before the audited ones, so the isvalid flags
            // are written in that order.
            if (!updateBudget.isEmpty()) {
                SaveServiceHelper.update(updateBudget.toArray(new DynamicObject[0]));
            }
            if (!auditBudget.isEmpty()) {
                SaveServiceHelper.update(auditBudget.toArray(new DynamicObject[0]));
            }
            // 更新总体预算控制
            if (isNew) {
                // Under the new control, the total budget control data is refreshed from the
                // audited bill after the budgets and project items are saved.
                ProBudgetControlHelper.updateTotalBudgetCtrlData(budget);
            }
            // 将计划时间同步到立项
            if (projectApproval != null) {
                // Plan begin and end dates from the bill overwrite those on the project approval,
                // which is then updated; without an approval, the dates are not copied.
                projectApproval.set("planbegindate", budget.getDate("planbegindate"));
                projectApproval.set("planenddate", budget.getDate("planenddate"));
                SaveServiceHelper.update(projectApproval);
            }
        }
    }

    /**
     * 获取项目预算控制类型
     */
    public static ProjectCtrlBudgetEnums getProjectBudgetControlType(DynamicObject project) {
        // Resolves the control type in a fixed order: the approval record's overallctrlyear first,
        // otherwise the setting for the project's group in pmbs_prokindctrlsetting, and otherwise
        // UN_CTRL.
        ProjectCtrlBudgetEnums proBudgetCtrl = ProjectCtrlBudgetEnums.UN_CTRL;
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "overallctrlyear", new QFilter[]{projectFilter});
        if (approval != null) {
            proBudgetCtrl = ProjectCtrlBudgetEnums
                    .getEnumByValue(approval.getString("overallctrlyear"));
        }else {
            // The project is reloaded from bd_project by its key so that the group field is read
            // from stored data rather than from the object passed in.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            if (project != null && project.getDynamicObject("group") != null) {
                Object  group= project.getDynamicObject("group").getPkValue();
                // The group key must be non-empty and numeric, because it is parsed with
                // Long.parseLong before querying the project-kind setting.
                if (group != null && StringUtils.isNotEmpty(group.toString())) {
                    QFilter proKindQFilter = new QFilter("projectkind", "=",
                            Long.parseLong(group.toString()));
                    DynamicObject projectKindSetting = BusinessDataServiceHelper
                            .loadSingle("pmbs_prokindctrlsetting", new QFilter[]{proKindQFilter});
                    if (projectKindSetting != null) {
                        proBudgetCtrl = ProjectCtrlBudgetEnums
                                .getEnumByValue(projectKindSetting.getString("overallctrlyear"));
                    }
                }
            }
        }
        // getEnumByValue can yield null for an unknown or empty value; callers compare getValue()
        // on the result, so the result is normalised to UN_CTRL.
        if (proBudgetCtrl == null) {
            proBudgetCtrl = ProjectCtrlBudgetEnums.UN_CTRL;
        }
        return proBudgetCtrl;
    }
}
