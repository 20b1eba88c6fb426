/*
 * Tests the out budget bill pmas_outbudget through save, submit, unsubmit, audit and delete. The
 * budget service BgControlService tracks the amount available per org and budget item, and each
 * controlled bill has a pmco_budgetrecord tied to it by relatebillid. setUp gives org O1 and item
 * 01 an available 500. lastValidBill stores a valid bill of a year whose record has already been
 * requested from the service, so later bills act against that occupation. Tests assert messages,
 * bill, record and project fields, and the available amount after each operation.
 */
package kd.pmgt.pmas.outbudget;

import static kd.pmgt.pmas.Fixture.reload;
import static kd.pmgt.pmas.Fixture.row;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.Fixture.save;
import static kd.pmgt.pmas.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmas.Fixture;
import stub.budget.BgControlService;

/** Out budget bill: budget records, occupation through the budget service, submit checks, audit and delete. */
class OutBudgetTest {
    private static final String OUT = "pmas_outbudget";
    private static final String RECORD = "pmco_budgetrecord";
    /**
     * These codes are written to budgetcontrolmode. Submit requires detail rows by mode: ADJUST
     * and OCCUPY without rows are refused.
     */
    private static final String NOTCONTROL = "0";
    private static final String ADJUST = "1";
    private static final String OCCUPY = "2";

    private DynamicObject project;
    private DynamicObject org;
    private DynamicObject item;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // The service's amounts are reset along with the fixture before the 500 is set, so every
        // test starts from the same available amount.
        BgControlService.reset();
        project = saved("bd_project", "number", "P1");
        org = saved("bos_org", "number", "O1");
        item = saved("pmbs_budgetitem", "number", "01", "name", "设备费");
        // Expected amounts in later tests come from this 500. For example, one valid bill of 100
        // leaves 400.
        BgControlService.setAvailable(org.getPkValue(), item.getPkValue(), new BigDecimal("500"));
    }

    @AfterEach
    void tearDown() {
        // Only submitRunsTheParentBudgetAndChildTotalChecks turns budgetitemdimension on; clearing
        // it after every test keeps the others unaffected.
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", null);
    }

    private static Date year(int year) {
        // Midnight on 1 January in the system zone, used both for bill years and for the year
        // filter on pmas_ybudgetctrl.
        return Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The bill is returned unsaved, in status A, of type NEW and version 2, so callers add rows
     * before saving.
     */
    private DynamicObject outBill(String billno, int year, String mode, String total) {
        DynamicObject bill = Fixture.bill(OUT);
        bill.set("billno", billno);
        bill.set("billstatus", "A");
        bill.set("sourcetype", "OUT");
        bill.set("type", "NEW");
        bill.set("version", new BigDecimal(2));
        bill.set("project", project);
        bill.set("org", org);
        bill.set("year", year(year));
        bill.set("budgetcontrolmode", mode);
        bill.set("totalamount", new BigDecimal(total));
        return bill;
    }

    private void realRow(DynamicObject bill, String amount) {
        // The real budget row's org, item and amount are what the service occupies against.
        row(bill, "realbudgetentry", "realundertakeorg", org, "realbudgetitem", item, "realundertakeamt", new BigDecimal(amount));
    }

    private DynamicObject treeRow(DynamicObject bill, String number, String amount) {
        // budgetamount and sichangeamount both get the same amount.
        return row(bill, "treeentryentity", "budgetitemnum", number, "budgetitemname", "设备费",
                "budgetamount", new BigDecimal(amount), "sichangeamount", new BigDecimal(amount));
    }

    /** The host's part: the project's last valid bill of the year, whose budget record occupies the amount. */
    private DynamicObject lastValidBill(int year, String amount) {
        // The bill is saved in status C and marked valid with billno OUT-0. Its record is then
        // requested from the service, which occupies the amount: 100 of the 500 leaves 400.
        DynamicObject bill = outBill("OUT-0", year, OCCUPY, amount);
        bill.set("billstatus", "C");
        bill.set("isvalid", "1");
        save(bill);
        DynamicObject record = Fixture.bill(RECORD);
        record.set("billno", "OUT-0");
        record.set("billsource", OUT);
        // relatebillid holds the bill key as a String, and record looks it up in the same form.
        record.set("relatebillid", bill.getPkValue().toString());
        realRow(record, amount);
        save(record);
        BgControlService.requestBudget(RECORD, record.getPkValue());
        return bill;
    }

    private static DynamicObject record(DynamicObject bill) {
        // When a bill has no record this gives null, which the tests assert after refused submits
        // and deletes.
        return BusinessDataServiceHelper.loadSingle(RECORD, new QFilter[]{new QFilter("relatebillid", "=", bill.getPkValue().toString())});
    }

    private BigDecimal available() {
        return BgControlService.getAvailable(org.getPkValue(), item.getPkValue());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "300" equals 300.0000.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * Version 1 and stage YS002 are set on bills whose submit the tests expect to set the
     * project's stage S and status 1010.
     */
    private DynamicObject firstVersionPreinstall(DynamicObject bill) {
        bill.set("version", BigDecimal.ONE);
        bill.set("budgetstage", saved("pmas_budgetstage", "number", "YS002"));
        return bill;
    }

    @Test
    void saveCarriesANewBillnoToTheBudgetRecord() {
        DynamicObject bill = save(outBill("OUT-1", 2024, ADJUST, "0"))[0];
        DynamicObject record = saved(RECORD, "billno", "OUT-1", "relatebillid", bill.getPkValue().toString());
        // Renaming the bill and running the save operation copies the new billno to the record
        // found by relatebillid.
        bill.set("billno", "OUT-1A");

        assertTrue(run("save", OUT, bill).isSuccess());
        assertEquals("OUT-1A", reload(record).getString("billno"));
    }

    @Test
    void submitChecksUsedAmountAndYearlyAccumulationByTheApprovalsControl() {
        // With overallctrlyear 1 an excess is an error; the test later sets it to 2, where the
        // excess becomes a warning.
        DynamicObject approval = saved("pmas_pro_approval", "pro", project, "overallctrlyear", "1");
        DynamicObject projectBudget = saved("pmas_projectbudget", "project", project, "sourcetype", "OUT", "number", "09");
        DynamicObject yearCtrl = Fixture.bill("pmas_ybudgetctrl");
        yearCtrl.set("yproject", project);
        yearCtrl.set("ybudgettype", "OUT");
        yearCtrl.set("yyear", year(2024));
        // The 2024 year control for item 09 has 60 used and 40 preoccupied, 100 in all, so a row
        // of 90 fails against 100.
        row(yearCtrl, "ybudgetctrldetail", "budget", projectBudget, "usageamt", new BigDecimal("60"), "preoccupyusageamt", new BigDecimal("40"));
        save(yearCtrl);
        saved("pmas_totalbudget", "project", project, "sourcetype", "TOTAL", "isvalid", "1");
        saved(OUT, "project", project, "sourcetype", "OUT", "isvalid", "1", "year", year(2023));
        // tsumbudamt 800 plus the bill's schangeamount 300 gives 1100, above tbudgetamt 1000,
        // which the error text quotes.
        saved("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT",
                "tbudgetamt", new BigDecimal("1000"), "tsumbudamt", new BigDecimal("800"));
        DynamicObject bill = outBill("OUT-1", 2024, NOTCONTROL, "300");
        bill.set("schangeamount", new BigDecimal("300"));
        DynamicObject row = treeRow(bill, "01", "90");
        row.set("projectbudgetitem", projectBudget);
        save(bill);

        OperationResult result = run("submit", OUT, bill);
        assertFalse(result.isSuccess());
        assertTrue(result.getAllMessages().contains("第1行“预算金额”应大于“已使用金额”（100.0000）"), result.getAllMessages());
        assertTrue(result.getAllMessages().contains("年度预算累计金额1100.0000超预算总金额1000.0000，不能提交。"), result.getAllMessages());

        // 提醒控制：只给出提醒，提交通过
        approval.set("overallctrlyear", "2");
        save(approval);
        // With the row at 100 the row check passes, leaving only the yearly excess, which is now a
        // warning.
        row.set("budgetamount", new BigDecimal("100"));
        result = run("submit", OUT, bill);
        assertTrue(result.isSuccess(), result.getAllMessages());
        assertEquals("warning", result.getMessages().get(0).getLevel());
        assertEquals("年度预算累计金额1100.0000超预算总金额1000.0000。", result.getMessages().get(0).getMessage());
    }

    @Test
    void submitRunsTheParentBudgetAndChildTotalChecks() {
        project.set("parent", saved("bd_project", "number", "P0"));
        save(project);
        DynamicObject parentItem = saved("pmas_projectbudget", "project", project.get("parent"), "number", "P0-01",
                "budgetamount", new BigDecimal("100"));
        SystemParamServiceHelper.setAppParameter("pmas", "budgetitemdimension", Boolean.TRUE);
        DynamicObject overParent = outBill("OUT-1", 2024, NOTCONTROL, "150");
        treeRow(overParent, "01", "150").set("parentprobudget", parentItem);
        DynamicObject childTotal = outBill("OUT-2", 2024, NOTCONTROL, "150");
        DynamicObject top = treeRow(childTotal, "02", "150");
        top.set("itemtotalamount", new BigDecimal("150"));
        DynamicObject child = treeRow(childTotal, "03", "60");
        child.set("itemtotalamount", new BigDecimal("60"));
        save(overParent, childTotal);
        // pid is set after save because top's key exists only then. The unsaved change is carried
        // by the submit of these in-memory bills.
        child.set("pid", top.getPkValue());

        OperationResult result = run("submit", OUT, overParent, childTotal);
        assertFalse(result.isSuccess());
        // The two bills in one submit give exactly two messages: the parent item excess, and the
        // child total of 60 not matching the top row's 150.
        assertEquals(2, result.getMessages().size(), result.getAllMessages());
        assertTrue(result.getAllMessages().contains("预算项编码01：“本阶段金额”不能超出预算项的“可分解预算项金额：100”。"), result.getAllMessages());
        assertTrue(result.getAllMessages().contains("下级预算项“总金额”汇总值应等于父级预算项“总金额”。"), result.getAllMessages());
    }

    @Test
    void submitNeedsTheDetailRowsOfItsControlMode() {
        // Neither bill has detail rows. Each is refused with its mode's message, and the OCCUPY
        // bill stays in A without a record.
        DynamicObject adjust = save(outBill("OUT-1", 2024, ADJUST, "100"))[0];
        OperationResult result = run("submit", OUT, adjust);
        assertFalse(result.isSuccess());
        assertEquals("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。", result.getMessage());

        DynamicObject occupy = save(outBill("OUT-2", 2024, OCCUPY, "100"))[0];
        result = run("submit", OUT, occupy);
        assertFalse(result.isSuccess());
        assertEquals("该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。", result.getMessage());
        assertEquals("A", reload(occupy).getString("billstatus"));
        assertNull(record(occupy));
    }

    @Test
    void submitOccupiesTheWholeAmountInPlaceOfTheLastValidBillOfTheYear() {
        // The year 2024 matches the last valid bill, so that bill's 100 is released and the new
        // 300 is occupied in full, leaving 500 - 300 = 200.
        lastValidBill(2024, "100");
        DynamicObject bill = firstVersionPreinstall(outBill("OUT-1", 2024, OCCUPY, "300"));
        realRow(bill, "300");
        save(bill);

        assertTrue(run("submit", OUT, bill).isSuccess());
        DynamicObject record = record(bill);
        assertEquals("OUT-1", record.getString("billno"));
        assertEquals(OUT, record.getString("billsource"));
        assertEquals(project.getPkValue(), record.get("project_id"));
        assertAmount("300", record.getDynamicObjectCollection("realbudgetentry").get(0).getBigDecimal("realundertakeamt"));
        assertAmount("200", available());
        assertEquals("S", reload(project).getString("projectstage"));
        assertEquals("1010", reload(project).getString("prostatus_id"));
    }

    @Test
    void submitOccupiesOnlyTheChangeWhenTheLastValidBillIsOfAnotherYear() {
        // The 2023 bill's 100 stays occupied and the new 300 is added on top, so 500 - 100 - 300
        // leaves 100.
        lastValidBill(2023, "100");
        DynamicObject bill = outBill("OUT-1", 2024, OCCUPY, "300");
        realRow(bill, "300");
        save(bill);

        assertTrue(run("submit", OUT, bill).isSuccess());
        assertAmount("100", available());
    }

    @Test
    void submitBeyondTheAvailableBudgetFails() {
        lastValidBill(2024, "100");
        DynamicObject occupy = outBill("OUT-1", 2024, OCCUPY, "600");
        realRow(occupy, "600");
        save(occupy);
        // Occupying 600 is refused quoting 500 available and 600 requested; the 400 remains and
        // the bill stays in A.
        OperationResult result = run("submit", OUT, occupy);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("预算项“设备费”可用预算500不足，本次占用600。"), result.getMessage());
        assertAmount("400", available());
        assertEquals("A", reload(occupy).getString("billstatus"));

        // 受控，立项时调剂：提交前校验预算余额
        DynamicObject adjust = outBill("OUT-2", 2024, ADJUST, "600");
        treeRow(adjust, "01", "600");
        realRow(adjust, "600");
        save(adjust);
        result = run("submit", OUT, adjust);
        assertFalse(result.isSuccess());
        assertEquals("预算项“设备费”可用预算余额400小于承担金额600，不能提交。", result.getMessage());
        assertNull(record(adjust));
    }

    @Test
    void unsubmitGivesTheOccupationBackAndRevertsTheStageStatus() {
        lastValidBill(2024, "100");
        DynamicObject bill = firstVersionPreinstall(outBill("OUT-1", 2024, OCCUPY, "300"));
        realRow(bill, "300");
        save(bill);
        assertTrue(run("submit", OUT, bill).isSuccess());

        // Unsubmit gives back the 300 and restores the last bill's 100, so 500 - 100 = 400. The
        // project status clears and the bill returns to A.
        assertTrue(run("unsubmit", OUT, bill).isSuccess());
        assertAmount("400", available());
        assertEquals("", reload(project).getString("prostatus_id"));
        assertEquals("A", reload(bill).getString("billstatus"));

        // 再次提交刷新预算记录
        bill.getDynamicObjectCollection("realbudgetentry").get(0).set("realundertakeamt", new BigDecimal("250"));
        assertTrue(run("submit", OUT, bill).isSuccess());
        DynamicObjectCollection rows = record(bill).getDynamicObjectCollection("realbudgetentry");
        assertEquals(1, rows.size());
        assertAmount("250", rows.get(0).getBigDecimal("realundertakeamt"));
        assertAmount("250", available());
    }

    @Test
    void auditMakesTheBillValidAndSettlesOccupationRecordsProjectItemsAndControls() {
        DynamicObject last = lastValidBill(2024, "100");
        DynamicObject totalCtrl = saved("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT",
                "tbudgetamt", new BigDecimal("1000"));
        DynamicObject bill = outBill("OUT-1", 2024, ADJUST, "200");
        treeRow(bill, "01", "200").set("budgetitem", item);
        realRow(bill, "200");
        save(bill);
        assertTrue(run("submit", OUT, bill).isSuccess());
        // After submit in ADJUST mode, 200 remains: the 400 left by the last bill less this bill's
        // 200.
        assertAmount("200", available());

        assertTrue(run("audit", OUT, bill).isSuccess());
        // 返还提交时的占用（400），再按变更金额调剂（+200）
        assertAmount("600", available());
        // Audit marks the last bill and its record invalid, and makes this bill and its record
        // valid in status C with auditor and audit date.
        assertEquals("0", reload(last).getString("isvalid"));
        assertEquals("1", reload(bill).getString("isvalid"));
        assertEquals("C", reload(bill).getString("billstatus"));
        DynamicObject record = record(bill);
        assertEquals("C", record.getString("billstatus"));
        assertEquals("1", record.getString("isvalid"));
        assertEquals(1L, record.get("auditor_id"));
        assertNotNull(record.getDate("auditdate"));
        assertEquals("0", record(last).getString("isvalid"));

        DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget", new QFilter[]{
                new QFilter("project", "=", project.getPkValue()), new QFilter("number", "=", "01")});
        // The bill's 200 is written to project item 01, to the 2024 year control detail and to the
        // total control's tsumbudamt.
        assertAmount("200", projectBudget.getBigDecimal("budgetamount"));
        DynamicObject yearCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{
                new QFilter("yproject", "=", project.getPkValue()), new QFilter("yyear", "=", year(2024))});
        assertAmount("200", yearCtrl.getDynamicObjectCollection("ybudgetctrldetail").get(0).getBigDecimal("budgetamt"));
        assertAmount("200", reload(totalCtrl).getBigDecimal("tsumbudamt"));
    }

    @Test
    void deleteRemovesTheRecordOfAControlledBillOnly() {
        // Both bills get a record, but delete removes only the OCCUPY bill's record; the
        // NOTCONTROL bill's record stays after the bill itself is deleted.
        DynamicObject controlled = save(outBill("OUT-1", 2024, OCCUPY, "0"))[0];
        DynamicObject free = save(outBill("OUT-2", 2024, NOTCONTROL, "0"))[0];
        saved(RECORD, "billno", "OUT-1", "relatebillid", controlled.getPkValue().toString());
        saved(RECORD, "billno", "OUT-2", "relatebillid", free.getPkValue().toString());

        assertTrue(run("delete", OUT, controlled, free).isSuccess());
        assertNull(record(controlled));
        assertNotNull(record(free));
        assertNull(reload(controlled));
    }
}
