/*
 * Submits project approval bills and checks the budget-structure rules, each fault by its exact
 * message. The fixture builds a standard budget item tree in which X is under P and Q stands
 * alone. Helpers add control-info rows (ctrl) and expenditure rows (out), and nest() links a child
 * row to its parent row through pid after a first save. A bill that passes moves from status A to
 * B, and a bill that fails stays A.
 */
package kd.pmgt.pmas.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmgt.pmas.Fixture;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;

/** Submit of a project approval: ProjectApproveSubmitOp's check and BudgetStructureValidator. */
class ApprovalSubmitTest {
    private static final String FORM = "pmas_pro_approval";
    /**
     * Stored values of the three split types; each bill's splittype holds one of them, and the
     * fault cases differ by type.
     */
    private static final String TOTAL = SplitTypeEnum.TOTALAMTSPLIT.getValue();
    private static final String SUM = SplitTypeEnum.SUMSPLIT.getValue();
    private static final String BUDGET = SplitTypeEnum.BUDGETAMTSPLIT.getValue();
    /**
     * One shared period for every control row, so rows can only differ by budget item and org.
     */
    private static final Date PERIOD = new Date();

    /**
     * Standard items: x's parent is p, and q has no parent; the structure checks compare bill rows
     * against this tree.
     */
    private DynamicObject p;
    private DynamicObject x;
    private DynamicObject q;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        p = Fixture.saved("pmbs_budgetitem", "number", "P01", "name", "P");
        x = Fixture.saved("pmbs_budgetitem", "number", "X01", "name", "X", "parent", p);
        q = Fixture.saved("pmbs_budgetitem", "number", "Q01", "name", "Q");
    }

    /**
     * Every bill starts as a draft in control-and-occupy mode with no entry rows; yearAmt is the
     * yearly amount that the split rows are compared with.
     */
    private static DynamicObject approval(String splitType, int yearAmt) {
        DynamicObject bill = Fixture.bill(FORM);
        bill.set("billstatus", "A");
        bill.set("budgetcontrolmode", BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
        bill.set("splittype", splitType);
        bill.set("proyearbudgetamt", BigDecimal.valueOf(yearAmt));
        return bill;
    }

    /**
     * Creates the row from the collection's own type and appends it, so the row saves with the
     * bill.
     */
    private static DynamicObject row(DynamicObject bill, String entry) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row);
        return row;
    }

    /** A control row: budget item, undertaking org, ratio and amount. */
    private static DynamicObject ctrl(DynamicObject bill, DynamicObject item, long org, int ratio, int amt) {
        DynamicObject row = row(bill, "controlinfoentry");
        row.set("ctrloutitem", item);
        row.set("ctrloutitemname", item.getString("name"));
        row.set("undertakeorg", org);
        row.set("undertakeperiod", PERIOD);
        row.set("undertakeratio", BigDecimal.valueOf(ratio));
        row.set("undertakeamt", BigDecimal.valueOf(amt));
        return bill;
    }

    /** An expenditure budget row at the top of the tree. */
    private static DynamicObject out(DynamicObject bill, DynamicObject item, int amt) {
        DynamicObject row = row(bill, "budgetout");
        row.set("outitem", item);
        row.set("outitemname", item.getString("name"));
        row.set("outitemnumber", item.getString("number"));
        row.set("bdoutamount", BigDecimal.valueOf(amt));
        return row;
    }

    /** Saves the bill, puts the child row under the parent row, saves again. */
    private static void nest(DynamicObject bill, DynamicObject parentRow, DynamicObject childRow) {
        Fixture.save(bill);
        childRow.set("pid", parentRow.getPkValue());
        Fixture.save(bill);
    }

    /**
     * Saves before running, so the operation reads the bill's current rows.
     */
    private static OperationResult submit(DynamicObject bill) {
        Fixture.save(bill);
        return Fixture.run("submit", FORM, bill);
    }

    @Test
    void correctBillIsSubmitted() {
        // Two control rows on x whose ratios (40+60) reach 100 and whose amounts (40+60) equal the
        // yearly 100. The out rows nest x under p, which matches the standard tree.
        DynamicObject bill = ctrl(ctrl(approval(TOTAL, 100), x, 1L, 40, 40), x, 2L, 60, 60);
        nest(bill, out(bill, p, 100), out(bill, x, 100));
        OperationResult result = submit(bill);
        assertTrue(result.isSuccess(), result.toString());
        assertEquals("B", Fixture.reload(bill).getString("billstatus"));

        // Without budget control, a bill with no control rows is still submitted.
        DynamicObject notControlled = approval(SUM, 100);
        notControlled.set("budgetcontrolmode", BudgetCtlModeEnum.NOTCONTROL.getValue());
        assertTrue(submit(notControlled).isSuccess());
    }

    @Test
    void eachFaultGivesItsMessage() {
        // Split by sum, but the only control row is on q while the out row is on x, so x is
        // reported as not split.
        DynamicObject sumNotSplit = ctrl(approval(SUM, 100), q, 1L, 0, 100);
        out(sumNotSplit, x, 100);
        // The q control row has no out row with the same item, which is reported against Q.
        DynamicObject sumNoOutItem = ctrl(ctrl(approval(SUM, 100), x, 1L, 0, 100), q, 1L, 0, 0);
        out(sumNoOutItem, x, 100);
        // The out row asks for 100 while the split is only 60; the budget-amount split type below
        // gives the same message.
        DynamicObject sumShort = ctrl(approval(SUM, 60), x, 1L, 0, 60);
        out(sumShort, x, 100);
        DynamicObject budgetShort = ctrl(approval(BUDGET, 60), x, 1L, 0, 60);
        out(budgetShort, x, 100);
        // Ratios add to 80, not 100. In the next bill the ratios reach 100, but the amounts
        // 40+50=90 do not match the yearly 100.
        DynamicObject ratio = ctrl(ctrl(approval(TOTAL, 100), x, 1L, 40, 40), x, 2L, 40, 60);
        DynamicObject amount = ctrl(ctrl(approval(TOTAL, 100), x, 1L, 40, 40), x, 2L, 60, 50);
        // Rows 1 and 3 share item x, org 1 and the period; the message lists them 1-based as [1,
        // 3].
        DynamicObject duplicate = ctrl(ctrl(ctrl(approval(TOTAL, 100), x, 1L, 40, 40), q, 1L, 10, 10), x, 1L, 50, 50);

        Object[][] cases = {
            {approval(TOTAL, 0), "预算控制信息分录至少需要一行。"},
            {sumNotSplit, "预算明细分录的X尚未进行分摊，请修改。"},
            {sumNoOutItem, "预算分摊明细“Q”没有对应的支出预算项，请修改。"},
            {sumShort, "预算项“X”的年度预算金额（100.0000）大于预算分摊金额（60.0000）"},
            {budgetShort, "预算项“X”的年度预算金额（100.0000）大于预算分摊金额（60.0000）"},
            {ratio, "当前比例累计值应为100%。"},
            {amount, "预算分摊金额与立项年度金额不相等，请修正。"},
            {duplicate, "第[1, 3]行预算控制信息的维度重复，请修改。"},
        };
        for (Object[] c : cases) {
            DynamicObject bill = (DynamicObject) c[0];
            OperationResult result = submit(bill);
            assertFalse(result.isSuccess(), (String) c[1]);
            // Matches within all messages, because one bill can report several faults.
            assertTrue(result.getAllMessages().contains((String) c[1]), result.getAllMessages());
            assertEquals("A", Fixture.reload(bill).getString("billstatus"));
        }
    }

    @Test
    void eachBillOfOneSubmitIsCheckedOnItsOwn() {
        DynamicObject notControlled = approval(SUM, 100);
        notControlled.set("budgetcontrolmode", BudgetCtlModeEnum.NOTCONTROL.getValue());
        DynamicObject noRows = approval(TOTAL, 0);
        DynamicObject ratio = ctrl(ctrl(approval(TOTAL, 100), x, 1L, 40, 40), x, 2L, 40, 60);
        Fixture.save(notControlled, noRows, ratio);

        OperationResult result = Fixture.run("submit", FORM, notControlled, noRows, ratio);
        Map<Object, String> messages = new HashMap<>();
        result.getMessages().forEach(m -> messages.put(m.getPkValue(), m.getMessage()));
        assertEquals("预算控制信息分录至少需要一行。", messages.get(noRows.getPkValue()));
        assertEquals("当前比例累计值应为100%。", messages.get(ratio.getPkValue()));
        assertEquals("B", Fixture.reload(notControlled).getString("billstatus"));
        assertEquals("A", Fixture.reload(noRows).getString("billstatus"));
        assertEquals("A", Fixture.reload(ratio).getString("billstatus"));
    }

    @Test
    void rowUnderWrongParentItemIsReported() {
        // Nests the x out row under q, but in the standard tree x sits under p, so the structure
        // check must reject it.
        DynamicObject bill = ctrl(approval(TOTAL, 100), x, 1L, 100, 100);
        nest(bill, out(bill, q, 100), out(bill, x, 100));
        // The same wrong nesting on the income side; only the child row carries a number, which is
        // the one quoted in the message.
        DynamicObject inTop = row(bill, "budgetin");
        inTop.set("initem", q);
        DynamicObject inChild = row(bill, "budgetin");
        inChild.set("initem", x);
        inChild.set("initemnumber", "X01");
        nest(bill, inTop, inChild);

        OperationResult result = submit(bill);
        assertFalse(result.isSuccess());
        String messages = result.getAllMessages();
        assertTrue(messages.contains("支出预算中预算项编码为（X01）的上下级结构与标准预算项上下级结构不一致"), messages);
        assertTrue(messages.contains("收入预算中预算项编码为（X01）的上下级结构与标准预算项上下级结构不一致"), messages);
        assertEquals("A", Fixture.reload(bill).getString("billstatus"));
    }
}
