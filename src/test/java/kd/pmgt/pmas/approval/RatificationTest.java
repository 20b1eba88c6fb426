/*
 * Covers the ratification bill (pmas_pro_app_audit) of an approval that has passed (repaudstatus
 * 2) and needs ratification. setUp saves such an approval and a previous audited ratification bill
 * with reportstatus 1. Tests that check the previous bill link a new bill to it through
 * lastauditid. Audit must sync the approval into the project and set approvalstatus to 2. Report
 * must create the next bill. Fail and nopass must give the occupied budget back, reset the budget
 * records to A with no real rows, and close the bill.
 */
package kd.pmgt.pmas.approval;

import static kd.pmgt.pmas.Fixture.reload;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.approval.Approvals.approval;
import static kd.pmgt.pmas.approval.Approvals.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.WorkflowServiceImpl;
import kd.pmgt.pmas.Fixture;

/** The ratification bill (pmas_pro_app_audit): audit, report, fail and nopass. */
class RatificationTest {
    private DynamicObject approval;
    private DynamicObject previous;

    @BeforeEach
    void setUp() {
        Approvals.reset();
        approval = approval("repaudstatus", "2", "needapproval", true);
        previous = ratification("C", "reportstatus", "1");
    }

    private DynamicObject ratification(String status, Object... keyValues) {
        // proapp holds the approval record itself, and org, reportorg and createorg are all the
        // shared org. keyValues override these defaults.
        DynamicObject bill = Approvals.set(Fixture.bill("pmas_pro_app_audit"), "billno", "HZ", "billstatus", status,
                "proapp", approval, "org", Approvals.org, "reportorg", Approvals.org, "createorg", Approvals.org);
        return Fixture.save(Approvals.set(bill, keyValues))[0];
    }

    @Test
    void auditSyncsTheApprovalIntoTheProjectAndPassesIt() {
        // Submitted (B) and linked to the previous bill, whose reportstatus the audit moves from 1
        // to 2.
        DynamicObject bill = ratification("B", "lastauditid", previous.getPkValue());

        assertTrue(run("audit", "pmas_pro_app_audit", bill).isSuccess());

        DynamicObject project = reload(Approvals.project);
        assertEquals("新名称", project.getString("name"));
        assertEquals("1010", project.getString("prostatus"));
        // Two project budget records, as many as the approval's out and in rows.
        assertEquals(2, find("pmas_projectbudget", "project", project.getPkValue()).length);
        assertEquals("2", reload(approval).getString("approvalstatus"));
        assertEquals("2", reload(previous).getString("reportstatus"));
        assertEquals("C", reload(bill).getString("billstatus"));
    }

    @Test
    void reportMakesTheNextRatificationBill() {
        DynamicObject bill = ratification("C");
        WorkflowServiceImpl.deploy("pmas_pro_app_audit", "submit");

        assertTrue(run("report", "pmas_pro_app_audit", bill).isSuccess());

        DynamicObject next = find("pmas_pro_app_audit", "lastauditid", bill.getPkValue())[0];
        // The next bill's number begins with the approval's billno LX1 followed by LXHZ.
        assertTrue(next.getString("billno").startsWith("LX1LXHZ"));
        assertEquals("B", next.getString("billstatus"));
        assertEquals(approval.getPkValue(), next.getDynamicObject("proapp").getPkValue());
        assertEquals("1", reload(bill).getString("reportstatus"));
    }

    @Test
    void failAndNoPassGiveBackTheBudgetAndCloseTheBill() {
        // Two approvals each occupy 20, so available stands at 60 before fail and nopass run.
        DynamicObject record = Approvals.occupiedRecord(approval);
        DynamicObject failBill = ratification("B", "lastauditid", previous.getPkValue());
        DynamicObject other = approval("billno", "LX2");
        DynamicObject otherRecord = Approvals.occupiedRecord(other);
        // noPassBill points at the second approval through proapp and has no lastauditid.
        DynamicObject noPassBill = ratification("B", "proapp", other);

        assertTrue(run("fail", "pmas_pro_app_audit", failBill).isSuccess());
        assertTrue(run("nopass", "pmas_pro_app_audit", noPassBill).isSuccess());

        // Both occupations of 20 are returned, bringing available back to the full 100.
        assertEquals(0, new BigDecimal("100").compareTo(Approvals.available()));
        for (DynamicObject sentBack : new DynamicObject[]{reload(record), reload(otherRecord)}) {
            assertEquals("A", sentBack.getString("billstatus"));
            assertTrue(sentBack.getDynamicObjectCollection("realbudgetentry").isEmpty());
        }
        // fail leaves approvalstatus 3 and the previous bill's reportstatus 3, while nopass leaves
        // approvalstatus 4.
        assertEquals("3", reload(approval).getString("approvalstatus"));
        assertEquals("3", reload(previous).getString("reportstatus"));
        assertEquals("4", reload(other).getString("approvalstatus"));
        DynamicObject closed = reload(failBill);
        assertEquals("C", closed.getString("billstatus"));
        // 1 is the user id that Fixture.reset sets in the request context, so the closing records
        // the current user as auditor.
        assertEquals(1L, closed.getLong("auditor"));
        assertTrue(closed.getDate("auditdate") != null);
    }
}
