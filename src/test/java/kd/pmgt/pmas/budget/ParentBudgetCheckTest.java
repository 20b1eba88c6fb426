/*
 * Tests that a child project's total budget bill, a project approval and an approval amount change
 * are all held to what the parent project can still hand out. setUp saves parent P, child C, the
 * parent's budget item 01, the parent's approval, and an audited approval of sibling S that
 * already takes part of item 01. Each test submits through Fixture.run and compares the ERROR
 * texts, then lowers the amounts to the limit and expects success.
 */
package kd.pmgt.pmas.budget;

import static kd.bos.entity.operate.result.OperationResult.ERROR;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.Fixture.save;
import static kd.pmgt.pmas.Fixture.saved;
import static kd.pmgt.pmas.budget.Budgets.amount;
import static kd.pmgt.pmas.budget.Budgets.budget;
import static kd.pmgt.pmas.budget.Budgets.messages;
import static kd.pmgt.pmas.budget.Budgets.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmgt.pmas.Fixture;

/**
 * Parent-budget checks. The parent project's item 01 holds 1000 (approval 2000, year 600); an audited
 * sibling approval of 2024 takes 300 of the item's total, 80 of its year amount, 400 and 100 of the approval.
 */
class ParentBudgetCheckTest {
    /**
     * Every approval built here gets this creation time, which places them all in 2024 alongside
     * the sibling's.
     */
    private static final Date MARCH_2024 = new GregorianCalendar(2024, 2, 1).getTime();

    private DynamicObject parent;
    private DynamicObject child;
    /**
     * The parent's item 01, which rows point at through parentbudgetitem or parentprobudget.
     */
    private DynamicObject parentItem;

    @BeforeEach
    void setUp() {
        // Fixture.reset runs first so each test starts from its own data before the parent records
        // are saved.
        Fixture.reset();
        parent = saved("bd_project", "name", "P");
        child = saved("bd_project", "name", "C", "parent", parent);
        parentItem = saved("pmas_projectbudget", "project", parent, "sourcetype", "TOTAL", "number", "01",
                "budgetamount", amount(1000));
        saved("pmas_pro_approval", "pro", parent, "projectbugamt", amount(2000), "proyearbudgetamt", amount(600));
        // Sibling S's approval in status C takes 300 of the item total and 80 of its year amount.
        // Through the helper it also takes 400 and 100 in header amounts.
        approval(saved("bd_project", "name", "S"), "C", 300, 80);
    }

    /**
     * Header amounts are fixed at 400 and 100 for every approval. Only the single budgetout row,
     * numbered 11 and tied to parentItem, carries the given total and year amounts.
     */
    private DynamicObject approval(DynamicObject project, String status, Object total, Object year) {
        DynamicObject approval = Fixture.bill("pmas_pro_approval");
        approval.set("pro", project);
        approval.set("parentpro", parent);
        approval.set("billstatus", status);
        approval.set("budgetcontrolmode", "0");
        approval.set("createtime", MARCH_2024);
        approval.set("projectbugamt", amount(400));
        approval.set("proyearbudgetamt", amount(100));
        DynamicObjectCollection out = approval.getDynamicObjectCollection("budgetout");
        DynamicObject row = new DynamicObject(out.getDynamicObjectType());
        row.set("parentbudgetitem", parentItem);
        row.set("outitemnumber", "11");
        row.set("outbudsumamount", amount(total));
        row.set("bdoutamount", amount(year));
        out.add(row);
        return save(approval)[0];
    }

    @Test
    void childTotalBudgetBillWithinTheParentItem() {
        // The item's 1000 less the sibling's 300 leaves 700, so a row of 800 yields the error
        // naming 700. The header totalamount is kept equal to the row so only the parent check
        // fails.
        DynamicObject bill = budget("pmas_totalbudget", child, "TOTAL", "A", "11", 800);
        bill.set("totalamount", amount(800));
        bill.set("org", saved("bos_org", "number", "O1"));
        row(bill, 0).set("parentprobudget", parentItem);
        row(bill, 0).set("parentbugamt", amount(1000));
        assertEquals(List.of("预算项编码11：“本阶段金额”不能超出预算项的“可分解预算项金额：700”。"),
                messages(run("submit", "pmas_totalbudget", save(bill)[0]), ERROR));
        // Row and header both drop to exactly the 700 still available, which the submit accepts.
        row(bill, 0).set("budgetamount", amount(700));
        bill.set("totalamount", amount(700));
        assertTrue(run("submit", "pmas_totalbudget", save(bill)[0]).isSuccess());
    }

    @Test
    void approvalWithinWhatTheParentItemCanStillGive() {
        // The total of 800 exceeds 1000 - 300 = 700, and the year amount of 930 exceeds 920. The
        // 920 limit matches 1000 less the sibling's 80, since 920 is what passes below.
        DynamicObject approval = approval(child, "A", 800, 930);
        assertEquals(List.of("11：“总金额”不能超过“可分解预算项总金额”。", "11：“年度金额”不能超过“可分解年度金额”。"),
                messages(run("submit", "pmas_pro_approval", approval), ERROR));
        // The row is edited on the saved approval and saved again before the second submit, so the
        // new amounts are what get checked.
        DynamicObject row = approval.getDynamicObjectCollection("budgetout").get(0);
        row.set("outbudsumamount", amount(700));
        row.set("bdoutamount", amount(920));
        assertTrue(run("submit", "pmas_pro_approval", save(approval)[0]).isSuccess());
    }

    @Test
    void approvalAmountChangeWithinWhatTheParentCanStillGive() {
        // The child's own approval in status C takes nothing from item 01 but records 400 and 100
        // in its header. Together with the sibling's, 800 and 200 of the parent approval's 2000
        // and 600 are taken.
        approval(child, "C", 0, 0);
        // The limits are 1200 + 400 = 1600 and 400 + 100 = 500, so 1700 and 600 each exceed by 100
        // and both header errors appear.
        DynamicObject modify = saved("pmas_proamtmodify", "project", child, "billstatus", "A",
                "projectbugamt", amount(400), "afterproamt", amount(1700), "proyearbudgetamt", amount(100), "afterproyearamt", amount(600));
        OperationResult result = run("submit", "pmas_proamtmodify", modify);
        assertEquals(List.of("“变更后项目立项金额”不能超过“上级项目可分解立项金额”和“项目立项金额”之和。",
                "“变更后项目立项年度金额”不能超过“上级项目可分解立项年度金额”和“项目立项年度金额”之和。"), messages(result, ERROR));
        // The parent can still give 2000 - 800 and 600 - 200 beyond the project's own 400 and 100.
        modify.set("afterproamt", amount(1600));
        modify.set("afterproyearamt", amount(500));
        assertTrue(run("submit", "pmas_proamtmodify", save(modify)[0]).isSuccess());
        // Lowering is bounded by what the project's own children took (nothing here), not its siblings.
        DynamicObject lower = saved("pmas_proamtmodify", "project", child, "billstatus", "A",
                "projectbugamt", amount(400), "afterproamt", amount(300), "proyearbudgetamt", amount(100), "afterproyearamt", amount(50));
        // Going down to 300 and 50 passes even though the sibling holds 400 and 100, because only
        // the child's own children bound a decrease.
        assertTrue(run("submit", "pmas_proamtmodify", lower).isSuccess());
    }
}
