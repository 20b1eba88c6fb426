/*
 * Derives the project budget items (pmas_projectbudget) from a budget bill's tree rows. For each row
 * with an item number, the project's stored item of the same source type and number is updated
 * into updateProjectItems, or a new one goes into addProjectItems; the row's projectbudgetitem then
 * points at it. Nothing is saved here: the callers save both lists.
 */
package kd.pmgt.pmas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 根据预算编制单生成项目预算
 */
public class ProjectBudgetGenerateHelper {

    public static void generateProjectBudget(DynamicObject bill, List<DynamicObject> updateProjectItems,
            List<DynamicObject> addProjectItems, String sourceType) {
        DynamicObject project = bill.getDynamicObject("project");
        for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
            String number = row.getString("budgetitemnum");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            QFilter filter = new QFilter("project", "=", project.getPkValue());
            filter.and("sourcetype", "=", sourceType);
            filter.and("number", "=", number);
            DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget", new QFilter[]{filter});
            if (projectBudget != null) {
                updateProjectItems.add(projectBudget);
            } else {
                projectBudget = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
                // 预先分配主键，单据分录保存时即可引用新的项目预算
                projectBudget.set("id", ORM.create().genLongId("pmas_projectbudget"));
                projectBudget.set("project", project);
                projectBudget.set("sourcetype", sourceType);
                projectBudget.set("number", number);
                projectBudget.set("budgetitem", row.getDynamicObject("budgetitem"));
                addProjectItems.add(projectBudget);
            }
            projectBudget.set("name", row.getString("budgetitemname"));
            projectBudget.set("budgetamount", row.getBigDecimal("budgetamount"));
            row.set("projectbudgetitem", projectBudget);
        }
    }
}
