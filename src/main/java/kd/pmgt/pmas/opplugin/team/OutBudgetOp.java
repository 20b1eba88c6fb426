/*
 * Ties the save, submit, unsubmit, audit and delete operations of the expense budget bill
 * (pmas_outbudget) to a budget record (pmco_budgetrecord) and to budget occupation through
 * BudgetCtrlHelper. onPreparePropertys loads the fields that the rest of the class reads. The
 * submit validators check amounts against the annual and total budget control data.
 * beforeExecuteOperationTransaction blocks incomplete submits and creates or refreshes the budget
 * record. beginOperationTransaction then occupies, releases or deletes against that record; on
 * audit it also makes the bill the valid one for its year and writes back project budgets.
 * Total-amount split bills skip all occupation and record work, and the bill's budget control mode
 * decides whether the whole amount, only the change, or nothing is occupied.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.business.helper.OutBudgetOpHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.opplugin.validate.BudgetBillParentAmtValidator;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 支出预算编制单操作插件
 * <p>
 * pmas_outbudget
 */
public class OutBudgetOp extends AbstractOperationServicePlugIn {


    /**
     * These keys for the budget control and budget project fields are registered in
     * onPreparePropertys, so they are loaded for every operation handled here.
     */
    private static final String BUDGETCTRL = "budgetctrl";
    private static final String BUDGETPRONAME = "budgetproname";
    private static final String BUDGETPRONUMBER = "budgetpronumber";
    private static final String BUDGETPRO = "budgetpro";
    /**
     * Its value is compared with BudgetCtlModeEnum CONTROLANDOCCUPY and CONTROLANDADJUST to choose
     * how submit, audit and delete treat occupation; bills with any other mode get no budget
     * record and no occupation from this class.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";

    /**
     * Entry collection of real budget rows. On submit under CONTROLANDOCCUPY, an empty collection
     * on a bill with a positive total aborts the operation.
     */
    public static final String REALBUDGETENTRY="realbudgetentry";


    /**
     * Entity number of this bill, also written as billsource on budget records. saveBudgetRecord
     * and the occupy methods use it to tell records owned by this bill type from records of other
     * forms.
     */
    public static final String OUTBUDGET_FORMID = "pmas_outbudget";

    private static final Log logger = LogFactory.getLog(OutBudgetOp.class);


    /**
     * The operation's data entities carry only the fields listed here. Any field read later in the
     * validators or transaction hooks (amounts, entries, control mode, split type, project,
     * currency) must be added here or it is not loaded for the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("billno");
        fieldKeys.add("sourcetype");
        fieldKeys.add("version");
        fieldKeys.add("project");
        fieldKeys.add("currency");
        fieldKeys.add("isvalid");
        fieldKeys.add("budgetstage");
        fieldKeys.add("type");
        fieldKeys.add("totalamount");
        fieldKeys.add("year");
        fieldKeys.add("billstatus");
        fieldKeys.add("totalyearamt");
        fieldKeys.add("schangeamount");
        fieldKeys.add("vchangeamount");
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
        fieldKeys.add("itemtotalamount");
        // Tree entry rows hold the per-item amounts that the validators compare: budgetamount,
        // itemtotalamount, sichangeamount and vichangeamount. The projectbudgetitem link is used
        // to find the matching control detail.
        fieldKeys.add("treeentryentity");
        fieldKeys.add("budgetamount");
        fieldKeys.add("budgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("budgetitemnum");
        fieldKeys.add("descriptionentry");
        fieldKeys.add("isGroupNode");
        fieldKeys.add("pid");
        fieldKeys.add("projectbudgetitem");

        fieldKeys.add("siamount");
        fieldKeys.add("viamount");
        fieldKeys.add("vichangeamount");
        fieldKeys.add("sichangeamount");

        //是合计项
        fieldKeys.add("istotal");
        fieldKeys.add("itemtotalamount");
        //拆分金额
        fieldKeys.add("parentbugamt");
        //母单
        fieldKeys.add("parentprobudget");
        //拆分总额
        fieldKeys.add("splitsumamt");

        fieldKeys.add(BUDGETCTRL);
        fieldKeys.add(BUDGET_CONTROL_MODE);
        fieldKeys.add(PROJECT_COST_CONTROL);
        fieldKeys.add(BUDGETPRONAME);
        fieldKeys.add(BUDGETPRONUMBER);
        fieldKeys.add(BUDGETPRO);

        fieldKeys.add("budgetperiod");
        fieldKeys.add("treeentryentity.seq");
        //真实预算
        fieldKeys.add(REALBUDGETENTRY);
        // These header fields are also loaded on the budget record in saveBudgetRecord, together
        // with the real budget entry columns that follow.
        fieldKeys.add("projectapplydate");
        fieldKeys.add("group");
        fieldKeys.add("splittype");
        fieldKeys.add("realbudgetentry.seq");
        fieldKeys.add("realbudgetentry.realprobudgetname");
        fieldKeys.add("realbudgetentry.realbudgetitem");
        fieldKeys.add("realbudgetentry.realundertakeorg");
        fieldKeys.add("realbudgetentry.realundertakeperiod");
        fieldKeys.add("realbudgetentry.realproname");
        fieldKeys.add("realbudgetentry.realpronumber");
        fieldKeys.add("realbudgetentry.realproid");
        fieldKeys.add("realbudgetentry.realbeforeamt");
        fieldKeys.add("realbudgetentry.realundertakeamt");
        fieldKeys.add("realbudgetentry.realdifferenceamt");
        //分组序号
        fieldKeys.add("treeentryentity.seq");
        fieldKeys.add("controlinfoentry.entryproid");

    }

    /**
     * Registers two validators. The inline one acts only on submit and checks amounts against
     * annual and total budget control data; BudgetBillParentAmtValidator is added after it with no
     * condition.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 提交校验
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operationKey = getOperateKey();

                // Only submit is validated here. Every other operation key falls to default and
                // adds no message.
                switch (operationKey) {
                    case "submit":
                        for (ExtendedDataEntity dataEntry : dataEntities) {
                            DynamicObject dataEntity = dataEntry.getDataEntity();

                            String billStatus = dataEntity.getString("billstatus");
                            // Bills already in the CHECKED status are skipped, so none of the
                            // checks below apply to them.
                            if (!StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                                // 获取项目
                                DynamicObject pro = dataEntity.getDynamicObject("project");
                                // A bill without a project, or whose project has no approval
                                // information, gets no message from this validator.
                                if (pro != null) {
                                    // 获取该项目的立项信息
                                    DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(pro.getPkValue().toString()));
                                    if (approval != null) {
                                        // 预算金额不能小于已使用金额
                                        checkBudgetAmt(dataEntry);

                                        // 年度总额控制：本阶段金额不能超总金额，年度预算累计金额不能超预算总金额
                                        String overallCtrlYear = approval.getString("overallctrlyear");
                                        if (!StringUtils.equals(OverallCtrlYearEnums.UN_CTRL.getValue(), overallCtrlYear)) {
                                            String tip = checkBudgetAmtCompareTotalAmt(dataEntity);
                                            if (StringUtils.isNotEmpty(tip)) {
                                                if (StringUtils.equals(OverallCtrlYearEnums.REMIND_CTRL.getValue(), overallCtrlYear)) {
                                                    addWarningMessage(dataEntry, tip);
                                                } else {
                                                    addErrorMessage(dataEntry, tip);
                                                }
                                            }

                                            // Checked independently of the previous tip, so one
                                            // bill can receive both messages.
                                            tip = checkSumBudgetAmtCompareTotalAmt(dataEntity, overallCtrlYear);
                                            if (StringUtils.isNotEmpty(tip)) {
                                                if (StringUtils.equals(OverallCtrlYearEnums.REMIND_CTRL.getValue(), overallCtrlYear)) {
                                                    addWarningMessage(dataEntry, tip);
                                                } else {
                                                    addErrorMessage(dataEntry, tip);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Builds the message for annual amounts that, once accumulated, exceed the total
            // budget. It checks the header first and checks each tree row only if the header
            // passes. It returns an empty string when the project has no valid total budget or no
            // OUT total budget control record.
            private String checkSumBudgetAmtCompareTotalAmt(DynamicObject dataEntity, String overallCtrlYear) {
                StringBuffer result = new StringBuffer();
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                //币别精度
                int precision = currency == null ? 4 : currency.getInt("amtprecision");
                String type = dataEntity.getString("type");
                DynamicObject project = dataEntity.getDynamicObject("project");

                if (project != null) {

                    DynamicObject totalBudget = ProBudgetControlHelper.checkExistValidTotalBudget(
                            Long.parseLong(project.getPkValue().toString()));
                    if (totalBudget == null) {
                        return result.toString();
                    }

                    // 获取支出预算总控
                    QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    // The OUT total budget control record for the project supplies both the
                    // ceiling (tbudgetamt) and the amount already accumulated (tsumbudamt).
                    DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
                    if (totalBudgetCtrl == null) {
                        return result.toString();
                    }

                    // 单据header
                    BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
                    BigDecimal sumBudgetAmt = BigDecimal.ZERO;
                    // The accumulated amount is read from the control only when a valid OUT year
                    // budget already exists for the project; otherwise it stays zero.
                    DynamicObject exist = ProBudgetControlHelper.checkExistValidYearBudget(
                            Long.parseLong(project.getPkValue().toString()), "OUT", null);
                    if (exist != null) {
                        sumBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                    }
                    // A zero accumulation means the bill's own totalamount is the whole
                    // accumulation. Otherwise the bill's change is added: schangeamount for type
                    // NEW, vchangeamount for any other type. Example: tsumbudamt 800 on a NEW bill
                    // with schangeamount 300 gives 1100.
                    if (sumBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                        sumBudgetAmt = dataEntity.getBigDecimal("totalamount");
                    } else {
                        if ("NEW".equals(type)) {
                            sumBudgetAmt = sumBudgetAmt.add(dataEntity.getBigDecimal("schangeamount"));
                        } else {
                            sumBudgetAmt = sumBudgetAmt.add(dataEntity.getBigDecimal("vchangeamount"));
                        }
                    }
                    // A ceiling of zero or less means no limit. Continuing the example, tbudgetamt
                    // 1000 is below 1100, so a message is built; with tbudgetamt 1200 nothing is
                    // added.
                    if (budgetAmt.compareTo(BigDecimal.ZERO) > 0 && budgetAmt.compareTo(sumBudgetAmt) < 0) {
                        if (StringUtils.equals(overallCtrlYear, OverallCtrlYearEnums.REMIND_CTRL.getValue())) {
                            // The REMIND_CTRL text leaves out the "cannot submit" clause because
                            // validate adds it as a warning.
                            result.append(String.format(ResManager.loadKDString("年度预算累计金额%1$s超预算总金额%2$s。"
                                    , "OutBudgetOp_22", "pmgt-pmas-opplugin")
                                    , sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP)
                                    , budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                        } else {
                            // 不能提交
                            result.append(String.format(ResManager.loadKDString("年度预算累计金额%1$s超预算总金额%2$s，不能提交。"
                                    , "OutBudgetOp_23", "pmgt-pmas-opplugin")
                                    , sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP)
                                    , budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                        }
                    }

                    // 预算项
                    if (StringUtils.isEmpty(result)) {
                        DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                        // With no control details there are no item limits to check.
                        if (details.isEmpty()) {
                            return result.toString();
                        }
                        DynamicObjectCollection entryEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
                        for (int i = 0; i < entryEntries.size(); i++) {
                            DynamicObject item = entryEntries.get(i);
                            // Rows without a project budget item, and rows whose item has no
                            // matching control detail, are skipped. The first detail whose budget
                            // has the same id is used.
                            DynamicObject proBudgetItem = item.getDynamicObject("projectbudgetitem");
                            if (proBudgetItem != null) {
                                long proBudgetId = Long.parseLong(proBudgetItem.getPkValue().toString());
                                Optional<DynamicObject> first = details.stream()
                                        .filter(o -> o.getDynamicObject("budget") != null)
                                        .filter(o -> proBudgetId == Long.parseLong(o.getDynamicObject("budget").getPkValue().toString())).findFirst();
                                if (first.isPresent()) {
                                    DynamicObject detail = first.get();
                                    budgetAmt = detail.getBigDecimal("budgetamt");
                                    // The per-item accumulation follows the header rule. sumbudamt
                                    // is used only when a valid year budget exists; the row's own
                                    // budgetamount is used when that is zero; otherwise
                                    // sichangeamount is added for NEW and vichangeamount for other
                                    // types.
                                    sumBudgetAmt = BigDecimal.ZERO;
                                    if (exist != null) {
                                        sumBudgetAmt = detail.getBigDecimal("sumbudamt");
                                    }
                                    if (sumBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                                        sumBudgetAmt = item.getBigDecimal("budgetamount");
                                    } else {
                                        if ("NEW".equals(type)) {
                                            sumBudgetAmt = sumBudgetAmt.add(item.getBigDecimal("sichangeamount"));
                                        } else {
                                            sumBudgetAmt = sumBudgetAmt.add(item.getBigDecimal("vichangeamount"));
                                        }
                                    }
                                    // Same rule as the header: a positive budgetamt below the
                                    // accumulation adds a line. The line is numbered i + 1 so the
                                    // first tree row reads as row 1, and lines after the first are
                                    // separated by CRLF.
                                    if (budgetAmt.compareTo(BigDecimal.ZERO) > 0 && budgetAmt.compareTo(sumBudgetAmt) < 0) {
                                        if (StringUtils.isNotEmpty(result.toString())) {
                                            result.append("\r\n");
                                        }
                                        if (StringUtils.equals(overallCtrlYear, OverallCtrlYearEnums.REMIND_CTRL.getValue())) {
                                            result.append(String.format(ResManager.loadKDString("预算明细第%1$s行，预算项年度预算累计金额%2$s超预算总金额%3$s。"
                                                    , "OutBudgetOp_24", "pmgt-pmas-opplugin"), i + 1
                                                    , sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP)
                                                    , budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                                        } else {
                                            // 不能提交
                                            result.append(String.format(ResManager.loadKDString("预算明细第%1$s行，预算项年度预算累计金额%2$s超预算总金额%3$s，不能提交。"
                                                    , "OutBudgetOp_25", "pmgt-pmas-opplugin"), i + 1
                                                    , sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP)
                                                    , budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                return result.toString();
            }

            // Returns a fixed message at the first tree row whose positive itemtotalamount is
            // below its budgetamount, or an empty string otherwise. Example: itemtotalamount 500
            // with budgetamount 600 trips it; an itemtotalamount of 0 never trips it.
            private String checkBudgetAmtCompareTotalAmt(DynamicObject dataEntity) {
                String result = "";
                DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject itemEntity : itemEntities) {
                    BigDecimal budgetAmt = itemEntity.getBigDecimal("budgetamount");
                    BigDecimal totalAmt = itemEntity.getBigDecimal("itemtotalamount");
                    if (totalAmt.compareTo(BigDecimal.ZERO) > 0 && totalAmt.compareTo(budgetAmt) < 0) {
                        result = ResManager.loadKDString("本阶段金额“应小于”总金额。"
                                , "OutBudgetOp_26", "pmgt-pmas-opplugin");
                        break;
                    }
                }

                return result;
            }

            // Adds an error for each tree row whose budget amount is below the amount already used
            // in this year's OUT annual budget control. The used amount counts both usageamt and
            // preoccupyusageamt.
            private void checkBudgetAmt(ExtendedDataEntity dataEntry) {
                DynamicObject dataEntity = dataEntry.getDataEntity();
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                //币别精度
                int precision = currency == null ? 4 : currency.getInt("amtprecision");
                DynamicObject project = dataEntity.getDynamicObject("project");
                if (project != null) {
                    // 获取本年度的年度预算控制数据
                    DynamicObjectCollection details = null;
                    QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("ybudgettype", "=", "OUT");
                    // The control record is matched on project, OUT type and the bill's year
                    // value. When no such record exists, the method returns without adding any
                    // message.
                    qFilter.and("yyear", "=", dataEntity.getDate("year"));
                    // 年度预算控制
                    DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
                    if (yearBudgetCtrl != null) {
                        details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                    }
                    if (details == null) {
                        return;
                    }
                    // 单据的预算项
                    DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");

                    for (int i = 0; i < itemEntities.size(); i++) {
                        DynamicObject itemEntity = itemEntities.get(i);
                        DynamicObject projectBudget = itemEntity.getDynamicObject("projectbudgetitem");
                        if (projectBudget != null) {
                            long projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
                            // Detail rows without a budget are ignored. The first detail tied to
                            // the row's project budget item supplies the used amounts.
                            Optional<DynamicObject> first = details.stream().filter(o -> o.getDynamicObject("budget") != null).filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetId).findFirst();
                            if (first.isPresent()) {
                                BigDecimal budgetAmt = itemEntity.getBigDecimal("budgetamount");
                                BigDecimal usageAmt = first.get().getBigDecimal("usageamt");
                                BigDecimal preUsageAmt = first.get().getBigDecimal("preoccupyusageamt");
                                // Example: usageamt 60 plus preoccupyusageamt 40 gives 100. A row
                                // budgetamount of 90 fails, and the error names row i + 1 with 100
                                // at the currency precision; a budgetamount of exactly 100 passes.
                                usageAmt = usageAmt.add(preUsageAmt);
                                if (budgetAmt.compareTo(usageAmt) < 0) {
                                    String errorTip = String.format(ResManager.loadKDString("第%1$s行“预算金额”应大于“已使用金额”（%2$s）"
                                            , "OutBudgetOp_4", "pmgt-pmas-opplugin"), i + 1, usageAmt.setScale(precision, RoundingMode.HALF_UP));
                                    addErrorMessage(dataEntry, errorTip);
                                }
                            }
                        }
                    }
                }
            }
        });
        
        // Second validator, registered for every operation key of this plugin.
        e.getValidators().add(new BudgetBillParentAmtValidator());
    }


    /**
     * Dispatches on the operation key to the data changes made inside the operation's transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "save":
                //保存时，单据编号如果发生变化，同步更新预算记录表中的单号
                for (DynamicObject dataEntity : dataEntities) {
                    // A primary key of 0 means the bill has not been saved before, so no budget
                    // record is linked to it by relatebillid yet. Only bills that already have a
                    // key sync their billno into the record.
                    Long pk = (Long) dataEntity.getPkValue();
                    if (pk != 0L) {
                        QFilter qFilter = new QFilter("relatebillid", "=", pk.toString());
                        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle(
                                "pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
                        if (curBudgetRecord != null) {
                            curBudgetRecord.set("billno", dataEntity.get("billno"));
                            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
                        }
                    }
                }
                break;
            case "submit":
                doSubmit(dataEntities);
                break;
            case "unsubmit":
                OutBudgetOpHelper.doUnsubmit(dataEntities);
                break;
            // Audit first handles the adjust mode bill by bill, then doAudit processes the whole
            // batch. Total-amount split bills are skipped in the loop but still reach doAudit.
            case "audit":
                // 占用
                for (DynamicObject dataEntity : dataEntities) {
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    String splitType = dataEntity.getString("splittype");
                    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        continue;
                    }
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        // For CONTROLANDADJUST bills, OutBudgetOpHelper.returnOccupyChangeAmount
                        // is called with the audit key before doAudit generates the adjustment
                        // form.
                        OutBudgetOpHelper.returnOccupyChangeAmount(dataEntity, "audit");
                    }
                }

                doAudit(dataEntities);
                break;
            case "delete":
                // Each deleted bill's budget record is removed only when the bill uses one of the
                // two controlled modes; see deleteBudgetRecord.
                for (DynamicObject obj : dataEntities) {
                    deleteBudgetRecord(obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Occupies budget for each submitted bill according to its control mode. The budget record it
     * looks up is created or refreshed by saveBudgetRecord in beforeExecuteOperationTransaction
     * during the same submit, so that step must stay ahead of this one.
     */
    protected void doSubmit(DynamicObject[] dataEntities) {
        DynamicObject lastBillObj = null;
        for (DynamicObject obj : dataEntities) {
            BigDecimal version = obj.getBigDecimal("version");
            DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
            DynamicObject project = obj.getDynamicObject("project");

            //首版本预设预算提交：项目阶段为“S项目可研阶段”，项目状态为“I审批中”
            if (budgetStage != null
                    && BigDecimal.ONE.compareTo(version) == 0
                    && StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                StageStatusHelper.changeStatus(project,
                        ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S,
                        ProjectStatusEnum.APPROVAL_IN);
            }

            // 预算控制方式
            String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
            //是否为总额拆分
            String splitType = obj.getString("splittype");
            if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                continue;
            }

            // CONTROLANDOCCUPY: the latest valid OUT bill for the project, taken by year
            // descending, decides whether the whole amount or only the change is occupied. If no
            // earlier valid bill exists, nothing is occupied.
            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {

                // 获取该项目最近年度的有效支出预算单
                QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                QFilter validFilter = new QFilter("isvalid", "=", "1");
                QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                DynamicObject[] lastBillObjs = QueryDataServiceUtils.loadDyn(
                        OUTBUDGET_FORMID, "id,year", new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);

                if (lastBillObjs.length > 0) {
                    lastBillObj = lastBillObjs[0];

                    Date preBudgetDate = lastBillObj.getDate("year");
                    Date budgetDate = obj.getDate("year");

                    // 本单日期的年
                    int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    // 上单日期的年
                    int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    if (preYear != curYear) {
                        // 只占用本次变更金额
                        occupyChangeAmount(obj, "submit");
                    } else {
                        lastBillObj = OutBudgetOpHelper.getLastBillObj(project, "submit");
                        occupyAmount(obj, lastBillObj, "submit");
                    }

                }
            }else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                // 只占用本次变更金额
                occupyChangeAmount(obj, "submit");
            }
        }
    }

    // 生成预算记录表
    protected void saveBudgetRecord(DynamicObject dataEntity) {
        String billNo = dataEntity.getString("billno");
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        if (pk == 0L) {
            qFilter = new QFilter("billno", "=", billNo);
        } else {
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }

        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle(
                "pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year,realbudgetentry.id, realbudgetentry.seq, realbudgetentry.realprobudgetname, realbudgetentry.realbudgetitem, realbudgetentry.realundertakeorg, realbudgetentry.realundertakeperiod, realbudgetentry.realproname, realbudgetentry.realpronumber, realbudgetentry.realproid, realbudgetentry.realbeforeamt, realbudgetentry.realundertakeamt, realbudgetentry.realdifferenceamt",
                new QFilter[]{qFilter});

        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            if (StringUtils.equals(OUTBUDGET_FORMID, billSource)) {
                OutBudgetOpHelper.setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                long id = ORM.create().genLongId("pmco_budgetrecord");
                budgetRecord.set("id", id);
                OutBudgetOpHelper.setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            long id = ORM.create().genLongId("pmco_budgetrecord");
            budgetRecord.set("id", id);
            OutBudgetOpHelper.setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    // 支出预算编制单占用：扣减
    protected void occupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
        DynamicObject lastBudgetRecord = null;
        String billNo = curObj.getString("billno");
        DynamicObject newBudgetRecord;
        try {
            // If lastObj is null, this call fails and the catch below turns the failure into a
            // KDBizException.
            QFilter qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
            lastBudgetRecord = BusinessDataServiceHelper.loadSingle(
                    "pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});

            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg1 = String.format(ResManager.loadKDString("支出预算编制单“%1$s”“%2$s”操作，对上一张单“%3$s”调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，返还操作：%4$s。"
                        , "OutBudgetOp_15", "pmgt-pmas-opplugin"), billNo, curOperate, lastBillNo, "unsubmitoccupy");
                // 返还上一单金额
                BudgetCtrlHelper.returnBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);
            }

            String msg2 = String.format(ResManager.loadKDString("支出预算单“%1$s”“%2$s”操作，调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”做占用，占用操作：%3$s。"
                    , "OutBudgetOp_16", "pmgt-pmas-opplugin"), billNo, curOperate, "submitoccupy");
            // 请求当前单金额
            qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                    "pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter});
            // A record created while the bill still had pk 0 has no relatebillid match, so it is
            // found by billno with billsource pmas_outbudget. Its relatebillid is then set to the
            // bill's pk so that later lookups by id succeed.
            if (newBudgetRecord == null) {
                qFilter = new QFilter("billno", "=", billNo);
                QFilter billSourceFilter = new QFilter("billsource", "=", OUTBUDGET_FORMID);
                newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                        "pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter, billSourceFilter});
            }

            if (newBudgetRecord != null) {
                newBudgetRecord.set("relatebillid", curObj.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
            }

        } catch (Exception e) {
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg3 = String.format(ResManager.loadKDString("支出预算编制单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作：%3$s，发生异常，对上一张单“%4$s”重新占用。"
                        , "OutBudgetOp_17", "pmgt-pmas-opplugin"), billNo, curOperate, "submitoccupy", lastBillNo);
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg3);
            }
            logger.error(e);
            throw new KDBizException(e.toString());
        }
        // The relatebillid change is saved only after the request has returned; on failure the
        // method has already thrown.
        if (newBudgetRecord != null) {
            SaveServiceHelper.save(new DynamicObject[]{newBudgetRecord});
        }
    }

    // 支出预算编制单返还：返还
    protected void returnOccupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
        String billNo = curObj.getString("billno");

        DynamicObject lastBudgetRecord = null;
        try {
            String msg1 = String.format(ResManager.loadKDString("支出预算单“%1$s”“%2$s”操作，调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。"
                    , "OutBudgetOp_20", "pmgt-pmas-opplugin"), billNo, curOperate, "unsubmitoccupy");
            // 返还当前单金额
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                    "pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);

            // 上一单重新占用
            qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
            lastBudgetRecord = BusinessDataServiceHelper.loadSingle(
                    "pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});

            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg2 = String.format(ResManager.loadKDString("支出预算单“%1$s”“%2$s”操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”做占用，占用操作：%4$s。"
                        , "OutBudgetOp_18", "pmgt-pmas-opplugin"), billNo, curOperate, lastBillNo, "submitoccupy");
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
            }
        } catch (Exception e) {
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg3 = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”做占用，占用操作：%4$s。"
                        , "OutBudgetOp_19", "pmgt-pmas-opplugin"), billNo, curOperate, lastBillNo, "submitoccupy");
                logger.error(msg3);
            }
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }

    // 只占用本次变更金额
    protected void occupyChangeAmount(DynamicObject curObj, String curOperate) {
        String billNo = curObj.getString("billno");
        DynamicObject newBudgetRecord;

        try {
            String msg1 = String.format(ResManager.loadKDString("支出预算单“%1$s”“%2$s”操作，调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”做占用，占用操作：%3$s。"
                    , "OutBudgetOp_16", "pmgt-pmas-opplugin"), billNo, curOperate, "submitoccupy");
            // 请求当前单金额
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                    "pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter});
            if (newBudgetRecord == null) {
                qFilter = new QFilter("billno", "=", billNo);
                QFilter billSourceFilter = new QFilter("billsource", "=", OUTBUDGET_FORMID);
                newBudgetRecord = BusinessDataServiceHelper.loadSingle(
                        "pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter, billSourceFilter});
            }

            if (newBudgetRecord != null) {
                // 请求当前单金额
                newBudgetRecord.set("relatebillid", curObj.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg1);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }

        if (newBudgetRecord != null) {
            SaveServiceHelper.save(new DynamicObject[]{newBudgetRecord});
        }
    }


    /**
     * For each audited bill, earlier valid OUT budgets of the same project and year are marked
     * invalid and this bill is marked valid. Adjust-mode bills that have rows generate an
     * adjustment form, project budget rows are generated, and the budget record is updated against
     * the last audited bill. Under the new control logic the annual and total budget control data
     * are then updated from the bill.
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> updateObjs = new ArrayList<>();
        List<DynamicObject> auditObjs = new ArrayList<>(10);
        List<DynamicObject> updateProjectItems = new ArrayList<>();
        List<DynamicObject> addProjectItems = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            // 支出预算编制单的项目
            DynamicObject project = obj.getDynamicObject("project");

            // 将该项目同年度已生效的支出预算置为无效
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            QFilter yearFilter = new QFilter("year", "=", obj.getDate("year"));
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject[] validObjs = QueryDataServiceUtils.loadDyn(
                    "pmas_budget", "id,billno,isvalid", new QFilter[]{proFilter, validFilter, sourceTypeFilter, yearFilter});
            if (validObjs.length > 0) {
                for (DynamicObject budget : validObjs) {
                    budget.set("isvalid", DefaultEnum.NO.getValue());
                    updateObjs.add(budget);
                }
            }

            // Marks this bill valid in memory; SaveServiceHelper.update writes it through
            // auditObjs below.
            obj.set("isvalid", DefaultEnum.YES.getValue());

            // 是否是立项时调剂
            String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
            String splitType = obj.getString("splittype");
            // Only non-split CONTROLANDADJUST bills with at least one tree entry row generate the
            // adjustment form.
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)
                    && StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                DynamicObjectCollection treeEntryEntity = obj.getDynamicObjectCollection("treeentryentity");

                if (!treeEntryEntity.isEmpty()){
                    // 生成调剂单
                    OutBudgetOpHelper.generateAdjustForm(obj, BudgetCtrlEnum.AUDIT);
                }

            }
            auditObjs.add(obj);


            // 回写项目预算表
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));

            if (isNew) {
                // 新的预算控制逻辑
                ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems,
                        BudgetSourceTypeEnum.OUT.getValue());
            } else {
                DynamicObject projectApproval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));

                if (projectApproval != null) {
                    if (ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(projectApproval.getString("probudgetctrl"))) {
                        ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems,
                                BudgetSourceTypeEnum.OUT.getValue());
                    }
                } else {
                    ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems,
                            BudgetSourceTypeEnum.OUT.getValue());
                }
            }

            // 获取上一张审核通过的“支出预算编制单”
            DynamicObject lastBillObj = OutBudgetOpHelper.getLastBillObj(project, "audit");
            // 实时更新“预算记录表”
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                OutBudgetOpHelper.updateBudgetRecordField(obj, lastBillObj, "audit");
            }

            // Each list is saved using the entity type of its first element, which is why empty
            // lists are skipped: get(0) would fail on them.
            if (!updateProjectItems.isEmpty()) {
                SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[]{}));
            }
            if (!addProjectItems.isEmpty()) {
                SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[]{}));
            }

            if (!auditObjs.isEmpty()) {
                SaveServiceHelper.update(auditObjs.toArray(new DynamicObject[]{}));
            }

            //更新年度预算总金额、总额预算控制总金额
            if (isNew) {
                ProBudgetControlHelper.updateYearBudgetCtrlData(obj);
                ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(obj);
            }
            if (!updateObjs.isEmpty()) {
                SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[]{}));
            }
        }
    }


    /**
     * Deletes the budget record linked by relatebillid to the deleted bill, but only for
     * CONTROLANDOCCUPY or CONTROLANDADJUST bills. This class creates records only for those two
     * modes, so bills in other modes return at once.
     */
    protected void deleteBudgetRecord(DynamicObject dataEntity) {
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
                && !StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())
        ) {
            return;
        }

        // 删除预算记录表
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle(
                "pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
        if (curBudgetRecord != null) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("pmco_budgetrecord"), new Object[]{curBudgetRecord.getPkValue()
            });
        }
    }


    /**
     * Runs before the transaction hooks. On submit it checks the required detail rows and writes
     * the budget record that doSubmit later occupies; on audit it only checks that adjust-mode
     * bills have tree rows. Total-amount split bills and bills with a total of zero or less are
     * skipped.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                // 提交：预算记录表新增或更新提交的单据数据
                for (DynamicObject dataEntity : dataEntities) {
                    BigDecimal totalamount = dataEntity.getBigDecimal("totalamount");
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    String splitType = dataEntity.getString("splittype");
                    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        continue;
                    }

                    // For CONTROLANDADJUST, a bill with no tree rows cancels the operation with a
                    // message through setCancel. Otherwise the budget balance is validated through
                    // OutBudgetOpHelper before the record is saved.
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        // 预算明细为空且总金额大于0无法提交
                        if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
                            if (treeEntryEntity.isEmpty()) {
                                e.setCancelMessage(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。"
                                        , "OutBudgetOp_6", "pmgt-pmas-opplugin"));
                                e.setCancel(true);
                            } else {
                                // 校验预算余额
                                OutBudgetOpHelper.validateBudgetBalance(dataEntity, DefaultEnum.YES.getValue());

                                saveBudgetRecord(dataEntity);
                            }
                        }
                    } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                        // CONTROLANDOCCUPY needs real budget entry rows instead. A missing one
                        // throws a KDBizException rather than setting cancel, so processing stops
                        // at this bill.
                        if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObjectCollection realBudgetEntry = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
                            if (realBudgetEntry.isEmpty()) {
                                throw new KDBizException(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。"
                                        , "OutBudgetOp_7", "pmgt-pmas-opplugin"));
                            }
                            saveBudgetRecord(dataEntity);
                        }
                    }
                }
                break;

            case "audit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal totalamount = obj.getBigDecimal("totalamount");
                    String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
                    String splitType = obj.getString("splittype");
                    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        continue;
                    }
                    // Audit repeats the submit-time tree-row check for adjust-mode bills with a
                    // positive total and cancels with the same message.
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        if (totalamount.compareTo(BigDecimal.ZERO) > 0) {

                            DynamicObjectCollection treeEntryEntity = obj.getDynamicObjectCollection("treeentryentity");
                            // 审核时，预算项为空，无法审核
                            if (treeEntryEntity.isEmpty()) {
                                e.setCancelMessage(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。"
                                        , "OutBudgetOp_6", "pmgt-pmas-opplugin"));
                                e.setCancel(true);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
