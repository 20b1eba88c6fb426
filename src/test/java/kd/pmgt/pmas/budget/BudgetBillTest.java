/*
 * Checks the budget bills of a project. It covers the submit validations of in and out budget
 * bills, the stage and status moves on submit and unsubmit, and the audit of an in budget bill
 * (pmas_inbudget). setUp clears the host, unsets the budgetitemdimension parameter and saves one
 * project. One test sets that parameter to turn on the check against the standard budget item
 * hierarchy. Errors are compared as exact lists of texts. yearBill adds a year, a validity flag
 * and a total summed from its code/amount pairs, which the audit test uses to show how valid bills
 * of one year replace each other.
 */
package kd.pmgt.pmas.budget;

import static kd.bos.entity.operate.result.OperationResult.ERROR;
import static kd.pmgt.pmas.Fixture.reload;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.Fixture.save;
import static kd.pmgt.pmas.Fixture.saved;
import static kd.pmgt.pmas.budget.Budgets.amount;
import static kd.pmgt.pmas.budget.Budgets.budget;
import static kd.pmgt.pmas.budget.Budgets.find;
import static kd.pmgt.pmas.budget.Budgets.messages;
import static kd.pmgt.pmas.budget.Budgets.row;
import static kd.pmgt.pmas.budget.Budgets.year;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmas.Fixture;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/** Budget bill submit checks and the in budget bill: stage status, audit with project budgets and control data. */
class BudgetBillTest {
    private static final String IN = "pmas_inbudget";

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Cleared here so that only the structure test turns on the check against standard items.
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", null);
        project = saved("bd_project", "name", "P1");
    }

    @Test
    void submitChecksItemNumbersRootItemsAndProject() {
        // An existing IN project budget numbered 02 produces the "already exists in the project"
        // error for the bill's 02 row.
        saved("pmas_projectbudget", "project", project, "sourcetype", "IN", "number", "02");
        // Three rows use 01. The expected list holds the duplicate message twice and one message
        // for 02, while 03 passes.
        DynamicObject in = budget(IN, project, "IN", "A", "01", 10, "01", 10, "01", 10, "02", 10, "03", 10);
        OperationResult result = run("submit", IN, in);
        assertFalse(result.isSuccess());
        assertEquals(List.of("存在重复的预算项编码（01），请修改。", "存在重复的预算项编码（01），请修改。",
                "项目预算项编码：02，项目内已存在。"), messages(result, ERROR));

        // While a valid total budget exists, an out bill may not add a top-level item. Setting
        // isvalid to 0 below lets the same bill submit.
        DynamicObject total = saved("pmas_totalbudget", "project", project, "sourcetype", "TOTAL", "isvalid", "1");
        DynamicObject out = budget("pmas_outbudget", project, "OUT", "A", "", 10, "04", 10);
        row(out, 0).set("istotal", true);
        save(out);
        assertEquals(List.of("年度支出预算编制不允许增加顶级预算项。只允许增加下级预算项，只能通过总体预算编制增加顶级预算项。"),
                messages(run("submit", "pmas_outbudget", out), ERROR));
        total.set("isvalid", "0");
        save(total);
        assertTrue(run("submit", "pmas_outbudget", out).isSuccess());

        // A bill with no project gets only the "select a project" error.
        OperationResult noProject = run("submit", IN, budget(IN, null, "IN", "A"));
        assertEquals(List.of("请选择项目。"), messages(noProject, ERROR));
    }

    @Test
    void firstPresetBillMovesTheProjectStageOnSubmitAndBackOnUnsubmit() {
        DynamicObject bill = budget(IN, project, "IN", "A");
        // Version 1 with a budget stage of seqno 1 is the setup under which submit moves the
        // project to stage S and status 1010.
        bill.set("version", BigDecimal.ONE);
        bill.set("budgetstage", saved("pmas_budgetstage", "number", "YS002", "seqno", 1));
        save(bill);
        assertTrue(run("submit", IN, bill).isSuccess());
        assertEquals("S", reload(project).getString("projectstage"));
        assertEquals(ProjectStatusEnum.APPROVAL_IN.getId(), reload(project).getString("prostatus"));
        assertTrue(run("unsubmit", IN, bill).isSuccess());
        // Without a feasibility task report, unsubmit clears prostatus, which reads back as "".
        assertEquals("", reload(project).getString("prostatus"));

        // A feasibility task with a submitted report keeps the status on unsubmit.
        DynamicObject task = saved("pmpm_task", "project", project, "majortype", saved("pmbs_majortype", "number", "KY001"));
        saved("pmpm_taskreport", "task", task, "billstatus", "B");
        assertTrue(run("submit", IN, bill).isSuccess());
        assertTrue(run("unsubmit", IN, bill).isSuccess());
        // Because of the submitted report, the status stays at 1010 after unsubmit.
        assertEquals(ProjectStatusEnum.APPROVAL_IN.getId(), reload(project).getString("prostatus"));
    }

    @Test
    void auditMakesTheBillValidAndRefreshesProjectBudgetsAndControlData() {
        DynamicObject item = saved("pmas_projectbudget", "project", project, "sourcetype", "IN", "number", "01",
                "budgetamount", amount(100));
        // A total control record of the project with one detail pointing at item 01. Its sums are
        // recomputed by the audit.
        DynamicObject ctrl = Fixture.bill("pmas_totalbudgetctrl");
        ctrl.set("tproject", project);
        ctrl.set("tbudgettype", "IN");
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("tbudgetctrldetail");
        DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
        detail.set("budget", item);
        details.add(detail);
        save(ctrl);
        // The 2024 bill is already valid with 100 on 01. The 2023 bill is valid with 50 and linked
        // to the item. The audited 2024 bill carries 300 on 01 and 200 on 02, 500 in total.
        DynamicObject older = yearBill(2024, "C", "01", 100);
        DynamicObject lastYear = yearBill(2023, "C", "01", 50);
        row(lastYear, 0).set("projectbudgetitem", item);
        save(lastYear);
        DynamicObject bill = yearBill(2024, "B", "01", 300, "02", 200);

        assertTrue(run("audit", IN, bill).isSuccess());
        assertEquals("1", reload(bill).getString("isvalid"));
        // Only one bill per year stays valid: the older 2024 bill is switched off, and the 2023
        // bill is kept.
        assertEquals("0", reload(older).getString("isvalid"));
        assertEquals("1", reload(lastYear).getString("isvalid"));
        // The item's budgetamount is replaced by the audited 300, not added to the earlier 100.
        assertEquals(0, amount(300).compareTo(reload(item).getBigDecimal("budgetamount")));
        // Row 02 has no project budget yet, so the audit creates one with 200 and links the bill's
        // second row to it.
        DynamicObject added = find("pmas_projectbudget", "project", project, "sourcetype", "IN", "number", "02");
        assertEquals(0, amount(200).compareTo(added.getBigDecimal("budgetamount")));
        assertEquals(added.getPkValue(), row(reload(bill), 1).getDynamicObject("projectbudgetitem").getPkValue());

        // The yearly control of 2024 gets one detail per bill row, the first one for item 01 with
        // 300.
        DynamicObject yearCtrl = find("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "IN", "yyear", year(2024));
        DynamicObjectCollection yearDetails = yearCtrl.getDynamicObjectCollection("ybudgetctrldetail");
        assertEquals(2, yearDetails.size());
        assertEquals(item.getPkValue(), yearDetails.get(0).getDynamicObject("budget").getPkValue());
        assertEquals(0, amount(300).compareTo(yearDetails.get(0).getBigDecimal("budgetamt")));
        // The older bill of 2024 gives way to the audited one: 500 + 50, and 300 + 50 for the item.
        DynamicObject total = reload(ctrl);
        assertEquals(0, amount(550).compareTo(total.getBigDecimal("tsumbudamt")));
        assertEquals(0, amount(350).compareTo(total.getDynamicObjectCollection("tbudgetctrldetail").get(0).getBigDecimal("sumbudamt")));
    }

    @Test
    void childTotalAndStructureChecksOnSubmit() {
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", true);
        DynamicObject parentItem = saved("pmbs_budgetitem", "number", "P");
        DynamicObject childItem = saved("pmbs_budgetitem", "number", "X", "parent", parentItem);
        // Rows Q 100, X 60 and Y 30, with X and Y set under Q through pid. 60 + 30 = 90 differs
        // from 100, so the child total error comes first.
        DynamicObject bill = budget(IN, project, "IN", "A", "Q", 100, "X", 60, "Y", 30);
        row(bill, 0).set("budgetitem", saved("pmbs_budgetitem", "number", "Q"));
        row(bill, 1).set("budgetitem", childItem);
        row(bill, 1).set("pid", row(bill, 0).getPkValue());
        row(bill, 2).set("pid", row(bill, 0).getPkValue());
        save(bill);
        assertEquals(List.of("下级预算项“总金额”汇总值应等于父级预算项“总金额”。"), messages(run("submit", IN, bill), ERROR));

        // With Y at 40 the children sum to 100, and the next error appears: X sits under Q in the
        // bill but under P among the standard items.
        row(bill, 2).set("itemtotalamount", amount(40));
        save(bill);
        assertEquals(List.of("预算明细中预算项编码为（X）的上下级结构与标准预算项上下级结构不一致，请修改。"),
                messages(run("submit", IN, bill), ERROR));

        // Pointing row 0 at P makes the bill's hierarchy match the standard one, so submit
        // succeeds.
        row(bill, 0).set("budgetitem", parentItem);
        save(bill);
        assertTrue(run("submit", IN, bill).isSuccess());
    }

    private DynamicObject yearBill(int year, String status, Object... rows) {
        DynamicObject bill = budget(IN, project, "IN", status, rows);
        bill.set("year", year(year));
        // Only audited (C) bills are marked valid, matching what the audit test expects before the
        // audit runs.
        bill.set("isvalid", "C".equals(status) ? "1" : "0");
        BigDecimal total = BigDecimal.ZERO;
        // Sums every second element starting at index 1, for example ("01", 300, "02", 200) gives
        // a total of 500.
        for (int i = 1; i < rows.length; i += 2) {
            total = total.add(amount(rows[i]));
        }
        bill.set("totalamount", total);
        return save(bill)[0];
    }
}
