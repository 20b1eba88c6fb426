/*
 * Tests the submit checks and the audit of the total budget bill pmas_totalbudget for project P1.
 * The checks cover stage amounts, amounts below what a control occupies, totals against valid
 * yearly budgets and the approval amount, zero rows, another submitted bill and adjust bills. The
 * audit test checks the validity flags, project items, control records and approval dates it
 * writes back. Tests build data through Fixture and Budgets, and oneError and passes save the bill
 * again before each submit, so field edits made in a test reach the check.
 */
package kd.pmgt.pmas.budget;

import static kd.bos.entity.operate.result.OperationResult.ERROR;
import static kd.bos.entity.operate.result.OperationResult.WARNING;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmas.Fixture;

/** Total budget bill: each check of the submit chain, and audit. */
class TotalBudgetBillTest {
    private static final String TOTAL = "pmas_totalbudget";

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Both parameters are cleared before every test so a test that turns one on, such as
        // budgetitemdimension true, does not carry it into the next.
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", null);
        SystemParamServiceHelper.setAppParameter("pmco", "multicheckamttype", null);
        project = saved("bd_project", "name", "P1");
    }

    /** A saved total bill in status A with the given total and rows. */
    private DynamicObject total(Object totalAmount, Object... rows) {
        // budget saves the bill once; org and totalamount are then set and the bill saved again,
        // and that second saved copy is returned.
        DynamicObject bill = budget(TOTAL, project, "TOTAL", "A", rows);
        bill.set("org", saved("bos_org", "number", "O1"));
        bill.set("totalamount", amount(totalAmount));
        return save(bill)[0];
    }

    /** Submits the bill as it is now; the chain must report exactly one error, which is returned. */
    private String oneError(DynamicObject bill) {
        // The whole list goes into the failure text, so an unexpected extra error shows what the
        // chain reported.
        List<String> errors = messages(run("submit", TOTAL, save(bill)[0]), ERROR);
        assertEquals(1, errors.size(), errors.toString());
        return errors.get(0);
    }

    private void passes(DynamicObject bill) {
        OperationResult result = run("submit", TOTAL, save(bill)[0]);
        // The result's own text is the failure message, showing why the submit failed.
        assertTrue(result.isSuccess(), result.toString());
    }

    @Test
    void stageAmountAboveThePreviousStage() {
        SystemParamServiceHelper.setAppParameter("pmco", "multicheckamttype", "0");
        // An earlier bill with no rows in status C at stage seqno 1 is the previous stage for the
        // bill at seqno 2.
        DynamicObject earlier = budget(TOTAL, project, "TOTAL", "C");
        earlier.set("budgetstage", saved("pmas_budgetstage", "seqno", 1));
        save(earlier);
        DynamicObject bill = total(900, "01", 900);
        bill.set("budgetstage", saved("pmas_budgetstage", "seqno", 2));
        // With presamount 800 against a row and total of 900 the chain reports one error. Setting
        // it to 900 passes.
        bill.set("presamount", amount(800));
        oneError(bill);
        bill.set("presamount", amount(900));
        passes(bill);
    }

    @Test
    void itemAndHeaderAmountsBelowOccupiedUnderTheNewControl() {
        // The control occupies 1000 and preoccupies 200 on the header (1200), and the item detail
        // holds 300 + 50 = 350. A row of 320 therefore fails on item01 with 350. A row of 400
        // moves the failure to the header's 1200, and a total of 1300 clears both.
        DynamicObject item = saved("pmas_projectbudget", "project", project, "sourcetype", "TOTAL", "number", "01");
        DynamicObject ctrl = Fixture.bill("pmas_totalbudgetctrl");
        ctrl.set("tproject", project);
        ctrl.set("tbudgettype", "OUT");
        ctrl.set("toccupyamt", amount(1000));
        ctrl.set("tpreoccupyamt", amount(200));
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("tbudgetctrldetail");
        DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
        detail.set("budget", item);
        detail.set("occupyamt", amount(300));
        detail.set("preoccupyamt", amount(50));
        details.add(detail);
        save(ctrl);
        DynamicObject bill = total(1100, "01", 320);
        // Linking the row to the item is what makes the control's detail for that item apply.
        row(bill, 0).set("projectbudgetitem", item);
        String error = oneError(bill);
        assertTrue(error.contains("item01") && error.contains("350.0000"), error);
        row(bill, 0).set("budgetamount", amount(400));
        assertTrue(oneError(bill).contains("1200.0000"));
        bill.set("totalamount", amount(1300));
        passes(bill);
    }

    @Test
    void totalBelowTheValidYearlyBudgetsUnderTheOlderControl() {
        // The two valid yearly budgets sum to 600 + 500 = 1100, and the invalid 900 is left out. A
        // total of 1000 fails naming 1100, and a total of exactly 1100 passes.
        saved("pmas_outbudget", "project", project, "sourcetype", "OUT", "isvalid", "1", "totalamount", amount(600), "year", year(2023));
        saved("pmas_outbudget", "project", project, "sourcetype", "OUT", "isvalid", "1", "totalamount", amount(500), "year", year(2024));
        saved("pmas_outbudget", "project", project, "sourcetype", "OUT", "isvalid", "0", "totalamount", amount(900), "year", year(2024));
        DynamicObject bill = total(1000, "01", 1000);
        assertTrue(oneError(bill).contains("1100.0000"));
        bill.set("totalamount", amount(1100));
        passes(bill);
    }

    @Test
    void zeroRowAmount() {
        // With budgetitemdimension on, a row of 0 is reported by its name item02. Setting it to 10
        // clears the error.
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", true);
        DynamicObject bill = total(100, "01", 100, "02", 0);
        assertTrue(oneError(bill).contains("item02"));
        row(bill, 1).set("budgetamount", amount(10));
        passes(bill);
    }

    @Test
    void eachBillOfOneSubmitIsCheckedOnItsOwn() {
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", true);
        DynamicObject first = total(100, "01", 100, "02", 0);
        DynamicObject second = total(100, "03", 0, "04", 100);
        DynamicObject good = total(100, "05", 100);
        // One submit of three bills gives one error per failing bill, in submit order. Only the
        // clean bill moves from A to B; the other two stay in A.
        List<String> errors = messages(run("submit", TOTAL, first, second, good), ERROR);
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("item02") && errors.get(1).contains("item03"), errors.toString());
        assertEquals("A", reload(first).getString("billstatus"));
        assertEquals("A", reload(second).getString("billstatus"));
        assertEquals("B", reload(good).getString("billstatus"));
    }

    @Test
    void adjustBillUnderLayeredCostControlReadsTheGeneratedItem() {
        // The approval sets projectcostcontrol true with probudgetctrl 1. Submitting and auditing
        // the first bill creates project item 01, which find then loads for the adjust row.
        saved("pmas_pro_approval", "pro", project, "projectcostcontrol", true, "probudgetctrl", "1");
        DynamicObject first = total(500, "01", 500);
        passes(first);
        assertTrue(run("audit", TOTAL, first).isSuccess());
        DynamicObject adjust = total(100, "01", 100);
        adjust.set("type", "ADJUST");
        row(adjust, 0).set("projectbudgetitem", find("pmas_projectbudget", "project", project, "number", "01"));
        row(adjust, 0).set("viamount", amount(300));
        passes(adjust);
        // The adjust bill, carrying viamount 300 on the generated item, passes and ends in status
        // B.
        assertEquals("B", reload(adjust).getString("billstatus"));
    }

    @Test
    void totalAboveTheApprovalAmount() {
        DynamicObject approval = saved("pmas_pro_approval", "pro", project, "projectctrlbudget", "1");
        DynamicObject bill = total(1200, "01", 1200);
        // With projectctrlbudget 1, a total of 1200 above proapprovalamt 1000 is an error naming
        // both. Switching the approval to 2 turns it into a single warning naming 1200 on a
        // successful submit.
        bill.set("proapprovalamt", amount(1000));
        String error = oneError(bill);
        assertTrue(error.contains("1200.0000") && error.contains("1000.0000"), error);
        approval.set("projectctrlbudget", "2");
        save(approval);
        // The bill was saved by oneError and stayed in A after that failed submit, so it is run
        // again as is.
        OperationResult remind = run("submit", TOTAL, bill);
        assertTrue(remind.isSuccess());
        assertEquals(1, messages(remind, WARNING).size());
        assertTrue(messages(remind, WARNING).get(0).contains("1200.0000"));
    }

    @Test
    void anotherSubmittedTotalBill() {
        // A submitted (B) total bill of the same project blocks this one, and the error names its
        // billno TB-1.
        saved(TOTAL, "project", project, "sourcetype", "TOTAL", "billstatus", "B", "billno", "TB-1");
        DynamicObject bill = total(100, "01", 100);
        assertTrue(oneError(bill).contains("TB-1"));
    }

    @Test
    void auditMakesTheBillValidAndRefreshesBudgetsControlAndApprovalDates() {
        // Audit flips the older valid bill in C to invalid and makes this one valid. Item 01 gets
        // the row's 300, and the control's tbudgetamt becomes 300 + 200 = 500, with one detail per
        // row. The approval then receives the bill's plan dates.
        DynamicObject approval = saved("pmas_pro_approval", "pro", project, "probudgetctrl", "2");
        DynamicObject ctrl = saved("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT");
        DynamicObject older = saved(TOTAL, "project", project, "sourcetype", "TOTAL", "billstatus", "C", "isvalid", "1");
        DynamicObject bill = total(500, "01", 300, "02", 200);
        bill.set("planbegindate", year(2024));
        bill.set("planenddate", year(2026));
        passes(bill);

        assertTrue(run("audit", TOTAL, bill).isSuccess());
        assertEquals("0", reload(older).getString("isvalid"));
        assertEquals("1", reload(bill).getString("isvalid"));
        DynamicObject item = find("pmas_projectbudget", "project", project, "sourcetype", "TOTAL", "number", "01");
        assertEquals(0, amount(300).compareTo(item.getBigDecimal("budgetamount")));
        DynamicObject total = reload(ctrl);
        assertEquals(0, amount(500).compareTo(total.getBigDecimal("tbudgetamt")));
        DynamicObjectCollection details = total.getDynamicObjectCollection("tbudgetctrldetail");
        assertEquals(2, details.size());
        // The first detail belongs to item 01 with 300, so details follow the bill's row order.
        assertEquals(item.getPkValue(), details.get(0).getDynamicObject("budget").getPkValue());
        assertEquals(0, amount(300).compareTo(details.get(0).getBigDecimal("budgetamt")));
        assertEquals(year(2024), reload(approval).getDate("planbegindate"));
        assertEquals(year(2026), reload(approval).getDate("planenddate"));
    }
}
