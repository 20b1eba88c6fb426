/*
 * Budget bill look-ups shared by the budget bill plug-ins: the project's approval bill, whether the
 * project has a budget bill of a source type, the summed amount of its valid bills of a source type,
 * and the budget stage of the nearest earlier audited bill.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预算编制单帮助类
 */
public class BudgetBillHelper {

    /**
     * 获取项目的立项单，没有时返回null
     */
    public DynamicObject getProApprovalInfo(long projectId) {
        QFilter proFilter = new QFilter("pro", "=", projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proFilter});
    }

    /**
     * 项目下是否存在该来源类型的预算单
     */
    public boolean checkIsExistBudgetBill(long projectId, String sourceType) {
        QFilter proFilter = new QFilter("project", "=", projectId);
        QFilter typeFilter = new QFilter("sourcetype", "=", sourceType);
        return QueryServiceHelper.exists("pmas_budget", new QFilter[]{proFilter, typeFilter});
    }

    /**
     * 项目下该来源类型的有效预算单本阶段金额的累计值
     */
    public BigDecimal getAllAssertBudgetSumAmt(long projectId, String sourceType) {
        QFilter proFilter = new QFilter("project", "=", projectId);
        QFilter typeFilter = new QFilter("sourcetype", "=", sourceType);
        QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
        DynamicObject[] budgets = QueryDataServiceUtils.loadDyn("pmas_budget", "id,totalamount",
                new QFilter[]{proFilter, typeFilter, validFilter});
        BigDecimal sumAmt = BigDecimal.ZERO;
        for (DynamicObject budget : budgets) {
            sumAmt = sumAmt.add(budget.getBigDecimal("totalamount"));
        }
        return sumAmt;
    }

    /**
     * Returns the budget stage of the audited pmas_budget with the same project and source type
     * whose stage seqno is the highest below the given stage's seqno. Returns null when the stage
     * is null, the project is null or no such bill exists.
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage, String sourceType) {

        DynamicObject preBudgetStage = null;
        if (budgetStage == null) {
            return null;
        }
        if (project != null) {
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype", "=", sourceType);
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter seqnoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            // Sorting by stage seqno descending with a limit of one returns only the nearest
            // earlier stage. The query reads only id, so the full bill is loaded next to reach its
            // budgetstage.
            DynamicObject[] query = QueryDataServiceUtils.loadDyn("pmas_budget", "id",
                    new QFilter[] {proFilter, typeFilter, statusFilter, seqnoFilter}, "budgetstage.seqno desc", 1);
            if (query != null && query.length > 0) {
                DynamicObject preBudget =
                        BusinessDataServiceHelper.loadSingle(query[0].getPkValue(), "pmas_budget");
                preBudgetStage = (DynamicObject)preBudget.get("budgetstage");
            }

        }

        return preBudgetStage;
    }
}
