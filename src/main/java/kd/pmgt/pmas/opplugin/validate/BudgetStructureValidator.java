/*
 * Checks, on submit, that the parent-child layout of budget rows on a bill matches the parent
 * links of the standard budget items those rows reference. The first entity's type name picks the
 * form. For pmas_pro_approval, the out and in budget entries are checked; for any other form,
 * treeentryentity is checked. Each path first gathers every referenced item key across the batch
 * and loads those items in one call. Then, for each bill, it compares each row's standard parent
 * item with the item on the row its pid points to. Mismatched item numbers are collected into one
 * error message per entry list.
 */
package kd.pmgt.pmas.opplugin.validate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

 public class BudgetStructureValidator extends AbstractValidator {

    /**
     * Only submit is checked. The form id defaults to pmas_pro_approval and is replaced by the
     * entity type name when one is present. Every entity in the batch goes down the path chosen
     * for the first one. An empty batch returns before any lookup.
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if(StringUtils.equals("submit", operateKey)){
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            String formId = "pmas_pro_approval";
            if (dataEntities.length == 0) {
                return;
            }
            DynamicObject data = dataEntities[0].getDataEntity();
            IDataEntityType dt = data.getDataEntityType();
            if(dt!=null){
                formId = dt.getName();
            }
            if(StringUtils.equals("pmas_pro_approval", formId)){
                checkProjectApproval(dataEntities);
            }else{
                checkBudgetBill(dataEntities);
            }
        }
    }


    /**
     * Loads the bills again by their primary keys and checks those loaded copies, not the entities
     * as passed in. A bill whose key does not load has no map entry and is skipped in both passes.
     */
    private void checkProjectApproval(ExtendedDataEntity[] dataEntities){
        
        Set<Object> budgetItemSet = new HashSet<>();
        Set<Object> billIds  = Arrays.stream(dataEntities).map(e-> e.getDataEntity().getPkValue()).collect(Collectors.toSet());
        Map<Object,DynamicObject> billMap = new HashMap<>(16);
        if(billIds.size()>0){
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
            for(DynamicObject bill:bills){
                billMap.put(bill.getPkValue(),bill);
            }
        }
        // 1. get budget item pk set
        for(ExtendedDataEntity dataEntity:dataEntities){
            // First pass: collects item keys from both the outitem and initem columns of every
            // loaded bill into one set, so a single load below serves both entry lists of all
            // bills.
            DynamicObject bill = dataEntity.getDataEntity();
            bill = billMap.get(bill.getPkValue());
            if(bill==null){
                continue;
            }
            DynamicObjectCollection outBudgets = bill.getDynamicObjectCollection("budgetout");
            for(DynamicObject outBudget:outBudgets){
                DynamicObject budgetItem = outBudget.getDynamicObject("outitem");
                if(budgetItem!=null){
                    budgetItemSet.add(budgetItem.getPkValue());
                }
            }
            DynamicObjectCollection inBudgets = bill.getDynamicObjectCollection("budgetin");
            for(DynamicObject inBudget:inBudgets){
                DynamicObject budgetItem = inBudget.getDynamicObject("initem");
                if(budgetItem!=null){
                    budgetItemSet.add(budgetItem.getPkValue());
                }
            }
        }

        // 2.query budget by pk set
        Map<String,DynamicObject> budgetItemMap = new HashMap<>(16);
        if (budgetItemSet.size() > 0) {
            // Standard items are keyed by the string form of their primary key, and every lookup
            // below converts the row's item key the same way. An item that fails to load is simply
            // absent, and its row is skipped.
            DynamicObject[] budgetItems = BusinessDataServiceHelper.load(budgetItemSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmbs_budgetitem"));
            for (DynamicObject budgetItem : budgetItems) {
                budgetItemMap.put(budgetItem.getPkValue().toString(), budgetItem);
            }
        }

        // 3.check
        for(ExtendedDataEntity dataEntity:dataEntities){
            // Second pass: errors are gathered per bill and per entry list, then reported as one
            // message for the out list and one for the in list.
            Set<String> errorBudgetNumSet = new HashSet<>();
            DynamicObject bill = dataEntity.getDataEntity();
            bill = billMap.get(bill.getPkValue());
            if(bill==null){
                continue;
            }
            DynamicObjectCollection outBudgets = bill.getDynamicObjectCollection("budgetout");
            if(!outBudgets.isEmpty()){
                // The parent row is searched for in a copy of the entry list. A row matches when
                // its primary key, parsed as a long, equals this row's pid.
                DynamicObjectCollection outBudgetClones = (DynamicObjectCollection)outBudgets.clone();
                for(DynamicObject outBudget:outBudgets){
                    long outPid = outBudget.getLong("pid");
                    // Rows with pid 0 sit at the top of the tree and are never checked, even when
                    // their standard item has a parent.
                    if (outPid == 0L) {
                        continue;
                    }
                    Optional<DynamicObject> first = outBudgetClones.stream()
                        .filter((outClone) -> Long.parseLong(outClone.getPkValue().toString()) == outPid).findFirst();
                    // A pid that matches no row in the list is skipped, not flagged.
                    if (!first.isPresent()) {
                        continue;
                      }
                      DynamicObject parentRow = first.get();
                      DynamicObject parentRowOutItem = parentRow.getDynamicObject("outitem");

                      DynamicObject outItem = outBudget.getDynamicObject("outitem");
                      if(outItem==null){
                          continue;
                      }
                      String budgetNumber = outBudget.getString("outitemnumber");
                      outItem = budgetItemMap.get(outItem.getPkValue().toString());
                      if(outItem==null){
                          continue;
                      }
                      // A standard item with no parent sets no rule, so the row passes wherever it
                      // sits.
                      DynamicObject parent = outItem.getDynamicObject("parent");
                      if(parent==null){
                          continue;
                      }
                      // The row is flagged when its parent row has no item, or when that item's
                      // key differs from the standard parent's key. For example, a row for item X
                      // whose standard parent is P, placed under a row holding Q, adds X's number.
                      if(parentRowOutItem==null){
                            errorBudgetNumSet.add(budgetNumber);
                            continue;
                      }
                      String parentItemId = parent.getPkValue().toString();
                      String parentRowOutItemId = parentRowOutItem.getPkValue().toString();
                    if (!StringUtils.equals(parentItemId, parentRowOutItemId)) {
                        errorBudgetNumSet.add(budgetNumber);
                    }
                }

                // 预算编码为（%s）的上下级结构与标准预算项上下级结构不一致，请修改。
                if(errorBudgetNumSet.size()>0){
                    // HashSet's toString gives [A, B]. Stripping the brackets leaves A, B for the
                    // message, in no fixed order, with a repeated number shown once.
                    String budgetNumStr = errorBudgetNumSet.toString().replace("[","").replace("]","");
                    String errorTip = String.format(ResManager.loadKDString("支出预算中预算项编码为（%s）的上下级结构与标准预算项上下级结构不一致，请修改。",
                        "BudgetStructureValidator_3", "pmgt-pmas-opplugin"),budgetNumStr);
                    this.addErrorMessage(dataEntity, errorTip);
                }
            }
            // A fresh set keeps the out-list numbers out of the in-list message.
            errorBudgetNumSet = new HashSet<>();
            DynamicObjectCollection inBudgets = bill.getDynamicObjectCollection("budgetin");
            if(!inBudgets.isEmpty()){
                DynamicObjectCollection inBudgetClones = (DynamicObjectCollection)inBudgets.clone();
                // The same rules as the out list, applied to initem and initemnumber.
                for(DynamicObject inBudget:inBudgets){
                    long inPid = inBudget.getLong("pid");
                    if (inPid == 0L) {
                        continue;
                    }
                    Optional<DynamicObject> first = inBudgetClones.stream()
                        .filter((inClone) -> Long.parseLong(inClone.getPkValue().toString()) == inPid).findFirst();
                    if (!first.isPresent()) {
                        continue;
                      }
                      DynamicObject parentRow = first.get();
                      DynamicObject parentRowInItem = parentRow.getDynamicObject("initem");

                      DynamicObject inItem = inBudget.getDynamicObject("initem");
                      if(inItem==null){
                          continue;
                      }
                      String budgetNumber = inBudget.getString("initemnumber");
                      inItem = budgetItemMap.get(inItem.getPkValue().toString());
                      if(inItem==null){
                          continue;
                      }
                      DynamicObject parent = inItem.getDynamicObject("parent");
                      if(parent==null){
                          continue;
                      }
                      if(parentRowInItem==null){
                            errorBudgetNumSet.add(budgetNumber);
                            continue;
                      }
                      String parentItemId = parent.getPkValue().toString();
                      String parentRowInItemId = parentRowInItem.getPkValue().toString();
                    if (!StringUtils.equals(parentItemId, parentRowInItemId)) {
                        errorBudgetNumSet.add(budgetNumber);
                    }
                }
                if(errorBudgetNumSet.size()>0){
                    String budgetNumStr = errorBudgetNumSet.toString().replace("[","").replace("]","");
                    String errorTip = String.format(ResManager.loadKDString("收入预算中预算项编码为（%s）的上下级结构与标准预算项上下级结构不一致，请修改。",
                        "BudgetStructureValidator_4", "pmgt-pmas-opplugin"),budgetNumStr);
                    this.addErrorMessage(dataEntity, errorTip);
                }
            }
        }

    }

    /**
     * Runs the same structure check for any other form, on the treeentryentity rows, using
     * budgetitem and budgetitemnum. Unlike the approval path, it uses the entities as passed, with
     * no reload.
     */
    private void checkBudgetBill(ExtendedDataEntity[] dataEntities){

        Set<Object> budgetItemSet = new HashSet<>();
        // Collects item keys from every bill's detail rows into one set, so all standard items
        // load in a single call.
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection budgetDetails = bill.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject budgetDetail: budgetDetails){
                DynamicObject budgetItem = budgetDetail.getDynamicObject("budgetitem");
                if(budgetItem!=null){
                    budgetItemSet.add(budgetItem.getPkValue());
                }
            }
        }
        
        // 2.query budget by pk set
        Map<String,DynamicObject> budgetItemMap = new HashMap<>(16);
        if (budgetItemSet.size() > 0) {
            DynamicObject[] budgetItems = BusinessDataServiceHelper.load(budgetItemSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmbs_budgetitem"));
            for (DynamicObject budgetItem : budgetItems) {
                budgetItemMap.put(budgetItem.getPkValue().toString(), budgetItem);
            }
        }

        // 3.check
        for(ExtendedDataEntity dataEntity:dataEntities){
            Set<String> errorBudgetNumSet = new HashSet<>();
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection budgetDetails = bill.getDynamicObjectCollection("treeentryentity");
            // A bill with no detail rows produces no message.
            if(budgetDetails.isEmpty()){
                continue;
            }
            // Parent rows are found by pid in a copy of the rows, as in the approval path. Rows
            // with pid 0 or an unmatched pid are skipped.
            DynamicObjectCollection budgetDetailClones = (DynamicObjectCollection)budgetDetails.clone();
            for(DynamicObject budgetDetail:budgetDetails){
                    long budgetPid = budgetDetail.getLong("pid");
                    if (budgetPid == 0L) {
                        continue;
                    }
                    Optional<DynamicObject> first = budgetDetailClones.stream()
                        .filter((detailClone) -> Long.parseLong(detailClone.getPkValue().toString()) == budgetPid).findFirst();
                    if (!first.isPresent()) {
                        continue;
                      }
                      DynamicObject parentRow = first.get();
                      DynamicObject parentRowBudgetItem = parentRow.getDynamicObject("budgetitem");

                      DynamicObject budgetItem = budgetDetail.getDynamicObject("budgetitem");
                      if(budgetItem==null){
                          continue;
                      }
                      String budgetNumber = budgetDetail.getString("budgetitemnum");
                      budgetItem = budgetItemMap.get(budgetItem.getPkValue().toString());
                      if(budgetItem==null){
                          continue;
                      }
                      DynamicObject parent = budgetItem.getDynamicObject("parent");
                      if(parent==null){
                          continue;
                      }
                      // A row is flagged under the same rule: its parent row has no item, or that
                      // item differs from the standard item's parent.
                      if(parentRowBudgetItem==null){
                            errorBudgetNumSet.add(budgetNumber);
                            continue;
                      }
                      String parentItemId = parent.getPkValue().toString();
                      String parentRowBudgetItemId = parentRowBudgetItem.getPkValue().toString();
                    if (!StringUtils.equals(parentItemId, parentRowBudgetItemId)) {
                        errorBudgetNumSet.add(budgetNumber);
                    }
                }
                // One message per bill lists every flagged number.
                if(errorBudgetNumSet.size()>0){
                    String budgetNumStr = errorBudgetNumSet.toString().replace("[","").replace("]","");
                 // 预算明细中预算项编码为（%s）的上下级结构与标准预算项上下级结构不一致，请修改。
                    String errorTip = String.format(ResManager.loadKDString("预算明细中预算项编码为（%s）的上下级结构与标准预算项上下级结构不一致，请修改。",
                        "BudgetStructureValidator_5", "pmgt-pmas-opplugin"),budgetNumStr);
                    this.addErrorMessage(dataEntity, errorTip);
                }
            
        }

    }
 }
