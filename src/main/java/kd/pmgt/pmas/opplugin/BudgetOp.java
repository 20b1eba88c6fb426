/*
 * Validates project budget bills on submit before they can proceed. onPreparePropertys requests
 * the header and tree-entry fields that the validator reads. onAddValidators registers an
 * anonymous validator that checks each bill that is not yet checked and has a project. It reports
 * an error for a new root item in an outgoing bill that has a total row when the project already
 * has a valid total budget. It also reports repeated item numbers within the bill and item numbers
 * already stored in pmas_projectbudget for the same project and source type.
 */
package kd.pmgt.pmas.opplugin;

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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目预算 - 服务端插件
 */
public class BudgetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key the validator reads below is requested here so that the loaded entities carry
        // it, including the entry-level fields pid, istotal and budgetitemnum.
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("year");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("istotal");
        e.getFieldKeys().add("ispres");
        e.getFieldKeys().add("isprev");
        e.getFieldKeys().add("budgetitemnum");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("budgetamount");
        e.getFieldKeys().add("parentprobudget");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String operationKey = getOperateKey();
                // Only the submit operation is checked; every other operation key passes this
                // validator with no errors.
                if ("submit".equals(operationKey)) {
                    for (ExtendedDataEntity dataEntry : dataEntities) {
                        DynamicObject dataEntity = dataEntry.getDataEntity();
                        String billStatus = dataEntity.getString("billstatus");
                        // Bills already in checked status get no checks at all.
                        if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                            continue;
                        } else {
                            DynamicObject project = dataEntity.getDynamicObject("project");
                            // A bill with no project skips every check, including the
                            // duplicate-number check.
                            if (project != null) {
                                QFilter qFilter = new QFilter("project", "=",
                                        Long.parseLong(project.getPkValue().toString()));
                                // Any source type other than "IN", including null or blank, is
                                // filtered as "OUT". The top-level check below compares the raw
                                // value, so a blank source type gets this filter but not that
                                // check.
                                String sourceType = StringUtils.equals("IN", dataEntity.getString("sourcetype")) ? "IN" : "OUT";
                                qFilter.and("sourcetype", "=", sourceType);
                                //只有支出预算总体编制才允许新增顶级的预算项目
                                DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
                                if("OUT".equals(dataEntity.getString("sourcetype")) && !itemEntities.isEmpty()){
                                    // This only tests whether any row in the bill is marked as the
                                    // total row.
                                    Optional<DynamicObject> totalRow = itemEntities.stream().filter(o -> o.getBoolean("istotal")).findFirst();
                                    // A top-level item is a non-total row whose pid is 0, meaning
                                    // it has no parent row.
                                    Optional<DynamicObject> topLevel =
                                            itemEntities.stream().filter(o -> !o.getBoolean("istotal"))
                                                    .filter(o -> o.getLong("pid") == 0).findFirst();
                                    DynamicObject existTotal = ProBudgetControlHelper.checkExistValidTotalBudget(Long.parseLong(project.getPkValue().toString()));
                                    // The error needs all three conditions: a total row, a
                                    // non-total root row, and an existing valid total budget for
                                    // the project. Validation then continues, so further errors
                                    // for the same bill can still be added.
                                    if (totalRow.isPresent() && topLevel.isPresent() && existTotal != null) {
                                        addErrorMessage(dataEntry,ResManager.loadKDString("年度支出预算编制不允许增加顶级预算项。只允许增加下级预算项，只能通过总体预算编制增加顶级预算项。",
                                                "BudgetOp_0", "pmgt-pmas-opplugin"));
                                    }
                                }
                                // This holds the first row seen for each item number. Each later
                                // row is compared against it by a linear scan.
                                List<DynamicObject> numberList = new ArrayList<>();
                                for (DynamicObject itemEntity : itemEntities) {
                                    String itemNum = itemEntity.getString("budgetitemnum");
                                    // Rows with an empty item number skip both the in-bill
                                    // duplicate check and the stored-record check.
                                    if (StringUtils.isEmpty(itemNum)) {
                                        continue;
                                    }
                                    Optional<DynamicObject> first = numberList.stream()
                                            .filter(o -> StringUtils.equals(o.getString("budgetitemnum"), itemNum))
                                            .findFirst();
                                    // Every repeat after the first produces its own error. For
                                    // example, numbers A, B, A, A give two errors for A, and B is
                                    // checked once against stored records.
                                    if (first.isPresent()) {
                                        String tip = String.format(ResManager.loadKDString("存在重复的预算项编码（%1$s），请修改。",
                                                "BudgetOp_3", "pmgt-pmas-opplugin"), itemNum);
                                        addErrorMessage(dataEntry, tip);
                                    } else {
                                        numberList.add(itemEntity);
                                        boolean isPrev = itemEntity.getBoolean("isprev");
                                        boolean isPres = itemEntity.getBoolean("ispres");
                                        boolean isTotal = itemEntity.getBoolean("istotal");
                                        boolean isParentBudget = itemEntity.getDynamicObject("parentprobudget") != null;
                                        // The non-short-circuit & gives the same result as &&.
                                        // Only rows that are not prev, pres or total and have no
                                        // parent project budget are checked against stored
                                        // records.
                                        if (!isPres & !isPrev & !isTotal & !isParentBudget){
                                            QFilter numQFilter = new QFilter("number", "=", itemNum);
                                            // The shared project and source-type filter is
                                            // combined with the number filter. Any stored
                                            // pmas_projectbudget record matching all of them makes
                                            // this number an error.
                                            boolean exists = QueryServiceHelper.exists("pmas_projectbudget",
                                                    new QFilter[] {qFilter, numQFilter});
                                            if(exists){
                                                addErrorMessage(dataEntry,
                                                        String.format(
                                                                ResManager.loadKDString("项目预算项编码：%1$s，项目内已存在。","BudgetOp_2", "pmgt-pmas-opplugin"),
                                                                itemNum));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
