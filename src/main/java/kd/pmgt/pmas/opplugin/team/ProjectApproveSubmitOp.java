/*
 * Blocks submission of a project approval bill whose budget control entries do not agree with its
 * expenditure budget. onPreparePropertys asks for the fields the check reads, and onAddValidators
 * registers the nested validator, which handles each bill on submit, approval submit and report
 * submit. For each bill the validator first totals the control entries' ratios and amounts, keyed
 * by dimensions, by budget item id and by budget item name. It then applies the checks chosen by
 * the split type, compares the entry total with the year budget amount, and finally reports rows
 * with duplicate dimensions. Every failing check ends the checks with one message, except the
 * duplicate report.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 立项提交前校验，所有提交前校验在AddValidatorsEventArgs事件中添加
 */
public class ProjectApproveSubmitOp extends AbstractOperationServicePlugIn {

	private static final String OPERATION_APPROVAL_SUBMIT = "approvalsubmit";
	private static final String OPERATION_REPORT_SUBMIT = "reportsubmit";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The entity handed to the validator may carry only the fields requested here, so any new
		// field the validator reads should be added to this list.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("undertakeperiod");// 承担期间
		fieldKeys.add("undertakeorg");// 承担单位
		fieldKeys.add("entryproname");// 项目分录.项目名称
		fieldKeys.add("undertakeratio");// 比例
		fieldKeys.add("undertakeamt");// 承担金额
		fieldKeys.add("outamount");// 预算支出金额
		fieldKeys.add("budgetcontrolmode");// 预算控制模式
		fieldKeys.add("ctrloutitem");// 控制信息分录.预算项Id
		fieldKeys.add("ctrloutitemname");// 控制信息分录.预算项
		fieldKeys.add("realprobudgetname");
		fieldKeys.add("realbudgetitem");
		fieldKeys.add("realundertakeorg");
		fieldKeys.add("realundertakeperiod");
		fieldKeys.add("realproname");
		fieldKeys.add("realpronumber");
		fieldKeys.add("realproid");
		fieldKeys.add("realundertakeamt");
		fieldKeys.add("needapproval");
		fieldKeys.add("currencyfield");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// An error message the validator adds to a bill blocks that operation for that bill.
		e.getValidators().add(new ProjectApproveSubmitValidator());
	}

	static class ProjectApproveSubmitValidator extends AbstractValidator {

		@Override
		public void validate() {
			// Only the three submit keys are checked; any other operation key passes without
			// validation.
			String key = getOperateKey();
			if (!(StringUtils.equals("submit", key) || OPERATION_APPROVAL_SUBMIT.equals(key)
					|| OPERATION_REPORT_SUBMIT.equals(key))) {
				return;
			}

			ExtendedDataEntity[] dataEntities = getDataEntities();

			bills:
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject approveObj = dataEntity.getDataEntity();
				boolean needApproval = approveObj.getBoolean("needapproval");
				// A bill flagged needapproval is checked only on approval submit; on plain or
				// report submit, the checks of this bill end here.
				if (needApproval && !StringUtils.equals("approvalsubmit", key)) {
					continue;
				}
				DynamicObjectCollection controlinfoentryCol = approveObj
						.getDynamicObjectCollection("controlinfoentry");// 控制信息分录

				String budgetControlMode = approveObj.getString("budgetcontrolmode");// 预算控制模式
				// 预算控制模式为不控制或控制并调整时，不校验
				if (StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(), budgetControlMode)
						|| StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(),
								budgetControlMode)) {
					continue;
				}

				// 1、预算控制信息分录维度是否重复校验
				if (controlinfoentryCol.isEmpty()) {
					addErrorMessage(dataEntity, ResManager.loadKDString(
							"预算控制信息分录至少需要一行。", "ProjectApproveSubmitOp_0", "pmgt-pmas-opplugin"));// 至少需要一行
					continue;
				}
				Map<String, List<Integer>> dimensionsLineMap = new HashMap<>(16);// 维度行Map
				// Read from proyearbudgetamt; step 3 compares this year amount with the sum of all
				// entry amounts.
				BigDecimal outAmount = approveObj.getBigDecimal("proyearbudgetamt");
				// 承担分摊金额汇总
				BigDecimal totalEntryAmt = BigDecimal.ZERO;
				// 承担分摊比例汇总
				BigDecimal totalRatio = BigDecimal.ZERO;
				// 控制信息分录支出预算项拆分金额
				Map<String, BigDecimal> budgetItemAmtMap = new HashMap<>(16);
				// 支出预算预算项ID和名称的关系
				Map<String, String> budgetItemIdNameMap = new HashMap<>(16);
				// 控制信息分录支出预算项名称和金额map
				Map<String, BigDecimal> budgetItemNameAmtMap = new HashMap<>(16);
				for (int i = 0; i < controlinfoentryCol.size(); i++) {
					DynamicObject controlInfoEntry = controlinfoentryCol.get(i);
					String ctrlBudgetItemId = controlInfoEntry.getString("ctrloutitem_id");// 控制信息分录.预算项ID
					String undertakeOrgId = controlInfoEntry.getString("undertakeorg_id");// 承担单位
					Date undertakePeriodDate = controlInfoEntry.getDate("undertakeperiod");// 承担期间
					String entryProName = controlInfoEntry.getString("entryproname");// 项目分录.项目名称
					BigDecimal undertakeRatio = controlInfoEntry.getBigDecimal("undertakeratio");// 比例
					BigDecimal undertakeAmt = controlInfoEntry.getBigDecimal("undertakeamt");// 承担金额
					String ctrlOutItemName = controlInfoEntry.getString("ctrloutitemname");// 预算项

					// The key joins org id, period date, project name and budget item id as text
					// with no separator, so two rows fall under one key only when all four render
					// the same. Example: rows 2 and 5 with equal values collect the list [2, 5].
					StringBuilder dimensionsKey = new StringBuilder();
					dimensionsKey.append(undertakeOrgId).append(undertakePeriodDate).append(entryProName)
							.append(ctrlBudgetItemId);
					// 维度重复校验
					List<Integer> lineList = dimensionsLineMap.get(dimensionsKey.toString());
					if (lineList == null) {
						lineList = new ArrayList<>(10);
					}
					// Row numbers are stored 1-based so that the duplicate message matches the row
					// numbers the user sees.
					lineList.add(i + 1);
					dimensionsLineMap.put(dimensionsKey.toString(), lineList);

					// 汇总比例和金额
					totalRatio = totalRatio.add(undertakeRatio);
					totalEntryAmt = totalEntryAmt.add(undertakeAmt);

					// 计算预算控制信息
					budgetItemAmtMap.merge(ctrlBudgetItemId, undertakeAmt, BigDecimal::add);
					budgetItemNameAmtMap.merge(ctrlOutItemName, undertakeAmt, BigDecimal::add);
				}

				// 2、校验分摊比例
				Map<String, BigDecimal> outBudgetItemAmtMap = new HashMap<>(16);

				String splitType = approveObj.getString("splittype");// 预算分摊方式
				if (StringUtils.equals(SplitTypeEnum.SUMSPLIT.getValue(), splitType)) {// 汇总金额分摊情况下
					DynamicObjectCollection budgetOutCol = approveObj.getDynamicObjectCollection("budgetout");// 支出预算
					// 计算支出预算每个预算项的金额
					for (DynamicObject budgetOut : budgetOutCol) {
						// Only rows with pid 0 count toward the per-item totals; rows with a
						// non-zero pid are left out.
						long pid = budgetOut.getLong("pid");
						if (pid == 0L) {
							DynamicObject outItem = budgetOut.getDynamicObject("outitem");
							if (outItem != null) {
								String outItemId = outItem.getString("id");
								BigDecimal outItemAmt = budgetOut.getBigDecimal("bdoutamount");
								budgetItemIdNameMap.put(outItemId, outItem.getString("name"));
								outBudgetItemAmtMap.merge(outItemId, outItemAmt, BigDecimal::add);
							}
						}
					}
					// 判断是否存在明细分摊信息里的预算项尚未分摊
					for (DynamicObject out : budgetOutCol) {
						String outItemName = out.getString("outitemname");// 支出预算项名称
						Optional<DynamicObject> optional = controlinfoentryCol.stream()
								.filter(dyn -> dyn.getString("ctrloutitemname").equals(outItemName)).findFirst();
						if (!optional.isPresent()) {
							String tip = String.format(ResManager.loadKDString("预算明细分录的%s尚未进行分摊，请修改。",
									"ProjectApproveSubmitOp_1", "pmgt-pmas-opplugin"), outItemName);// 预算明细分录的xxx尚未进行分摊，请修改
							addErrorMessage(dataEntity, tip);
							continue bills;
						}
					}
					// 判断是否存在预算分摊明细里的预算项和预算明细不一致情况
					for (DynamicObject ctl : controlinfoentryCol) {
						String ctlOutItemName = ctl.getString("ctrloutitemname");
						Optional<DynamicObject> optional = budgetOutCol.stream()
								.filter(dyn -> dyn.getString("outitemname").equals(ctlOutItemName)).findFirst();
						if (!optional.isPresent()) {
							String tip = String.format(
									ResManager.loadKDString("预算分摊明细“%s”没有对应的支出预算项，请修改。",
											"ProjectApproveSubmitOp_2", "pmgt-pmas-opplugin"),
									ctlOutItemName);// 预算分摊明细“%s”没有对应的支出预算项，请修改
							addErrorMessage(dataEntity, tip);
							continue bills;
						}
					}
					// 判断控制分录金额是否小于支出预算对应预算项金额
					for (Map.Entry<String, BigDecimal> entry : outBudgetItemAmtMap.entrySet()) {
						BigDecimal budgetItemAmt = budgetItemAmtMap.get(entry.getKey());
						// 控制信息分录包含支出预算项
						if (budgetItemAmt != null) {
							// 控制分录总金额小于支出预算对应预算项总金额
							if (budgetItemAmt.compareTo(entry.getValue()) < 0) {
								// 获取金额精度
								int amountAccuracy = CurrencyHelper
										.getAmountAccuracy((DynamicObject) dataEntity.getValue("currencyfield"));
								String tip = String.format(
										ResManager.loadKDString(
												"支出预算中，预算项“%1$s”的年度预算金额（%2$s）大于预算分摊金额（%3$s），请修正。",
												"ProjectApproveSubmitOp_3", "pmgt-pmas-opplugin"),
										budgetItemIdNameMap.get(entry.getKey()),
										entry.getValue().setScale(amountAccuracy, RoundingMode.HALF_UP),
										budgetItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP));// 支出预算中，预算项“%1$s”的年度预算金额（%2$s）大于预算分摊金额（%3$s），请修正
								addErrorMessage(dataEntity, tip);
								continue bills;
							}
						}
					}
				} else if (StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType)) {// 预算金额分摊的情况下
					// 判断是否存在明细分摊信息里的预算项未进行分摊
					DynamicObjectCollection budgetOutCol = approveObj.getDynamicObjectCollection("budgetout");// 支出预算
					for (DynamicObject out : budgetOutCol) {
						String outItemName = out.getString("outitemname");// 支出预算项名称
						Optional<DynamicObject> optional = controlinfoentryCol.stream()
								.filter(dyn -> dyn.getString("ctrloutitemname").equals(outItemName)).findFirst();
						if (!optional.isPresent()) {
							String tip = String.format(ResManager.loadKDString("预算明细分录的%s尚未进行分摊，请修改。",
									"ProjectApproveSubmitOp_1", "pmgt-pmas-opplugin"), outItemName);// 预算明细分录的xxx尚未进行分摊，请修改
							addErrorMessage(dataEntity, tip);
							continue bills;
						}
					}
					// 判断是否存在预算分摊明细里的预算项和预算明细不一致情况
					for (DynamicObject ctl : controlinfoentryCol) {
						String ctlOutItemName = ctl.getString("ctrloutitemname");
						Optional<DynamicObject> optional = budgetOutCol.stream()
								.filter(dyn -> dyn.getString("outitemname").equals(ctlOutItemName)).findFirst();
						if (!optional.isPresent()) {
							String tip = String.format(
									ResManager.loadKDString("预算分摊明细“%s”没有对应的支出预算项，请修改。",
											"ProjectApproveSubmitOp_2", "pmgt-pmas-opplugin"),
									ctlOutItemName);// 预算分摊明细“%s”没有对应的支出预算项，请修改
							addErrorMessage(dataEntity, tip);
							continue bills;
						}
					}

					// In this split type, matching is by item name. Only top-level rows with a
					// non-blank name are compared, and a row fails when its expenditure amount
					// exceeds the summed control amount for that name.
					for (DynamicObject budgetOut : budgetOutCol) {// 遍历支出预算分录
						long pid = budgetOut.getLong("pid");
						if (pid == 0L) {// 父级分录
							String outItemName = budgetOut.getString("outitemname");
							BigDecimal outItemAmt = budgetOut.getBigDecimal("bdoutamount");
							if (StringUtils.isNotBlank(outItemName)) {
								BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(outItemName);
								if (ctrlOutItemAmt != null) {// 判断控制信息明细中是否含有预算项
									if (outItemAmt.compareTo(ctrlOutItemAmt) > 0) {
										// 获取金额精度
										int amountAccuracy = CurrencyHelper
												.getAmountAccuracy((DynamicObject) dataEntity.getValue("currencyfield"));
										String tip = String.format(
												ResManager.loadKDString(
														"支出预算中，预算项“%1$s”的年度预算金额（%2$s）大于预算分摊金额（%3$s），请修正。",
														"ProjectApproveSubmitOp_3", "pmgt-pmas-opplugin"),
												outItemName, outItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP),
												ctrlOutItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP));// 支出预算中，预算项“%1$s”的年度预算金额（%2$s）大于预算分摊金额（%3$s），请修正
										addErrorMessage(dataEntity, tip);
										continue bills;
									}
								}
							}
						}
					}
				} else if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
					// 判断比例累计值是否为100
					if (totalRatio.compareTo(BigDecimal.valueOf(100L)) != 0) {
						addErrorMessage(dataEntity, ResManager.loadKDString("当前比例累计值应为100%。",
								"ProjectApproveSubmitOp_5", "pmgt-pmas-opplugin"));// 当前比例累计值应为100%
						continue;
					}
				}

				// 3、校验预算分摊的金额是否和年度预算金额一致
				boolean isTotalAmtSplit = StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType);
				// Under total-amount split, a zero year amount skips the equality check. Every
				// other case needs the year amount to equal the summed entry amounts exactly, with
				// scale ignored.
				if (isTotalAmtSplit && outAmount.compareTo(BigDecimal.ZERO) == 0) {
					// 总额分摊，可以为0
				} else if (outAmount.compareTo(totalEntryAmt) != 0) {
					// 立项金额与分摊金额不一致,给出校验提示
					addErrorMessage(dataEntity, ResManager.loadKDString("预算分摊金额与立项年度金额不相等，请修正。",
							"ProjectApproveSubmitOp_6", "pmgt-pmas-opplugin"));// 预算分摊金额与单据年度预算金额不一致
					continue;
				}

				// Duplicates are checked last and without a return, so one message is added for
				// each group of matching rows, listing their row numbers such as [2, 5].
				Collection<List<Integer>> listCol = dimensionsLineMap.values();
				for (List<Integer> list : listCol) {
					if (list.size() > 1) {
						String tip = String.format(
								ResManager.loadKDString("第%s行预算控制信息的维度重复，请修改。",
										"ProjectApproveSubmitOp_7", "pmgt-pmas-opplugin"),
								list.toString());
						addErrorMessage(dataEntity, tip);// %s行预算控制信息重复，请修改

					}

				}
			}
		}
	}
}
