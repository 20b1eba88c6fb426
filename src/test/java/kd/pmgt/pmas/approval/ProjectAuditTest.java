/*
 * Exercises the project audit bill (pmas_proj_audit), which links a reported approval to its
 * project, through audit, unaudit and report. setUp saves an approval in reported state
 * (repaudstatus 1) and a previous audited audit bill whose reportstatus is 1. audited() then saves
 * a second bill in status B, links it to the previous bill through lastproauditid and audits it,
 * so tests see effects on the approval, the project and the previous bill. Unaudit must undo the
 * audit's project data and give back and re-adjust the budget, or refuse with a message specific
 * to the reason.
 */
package kd.pmgt.pmas.approval;

import static kd.pmgt.pmas.Fixture.reload;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.Fixture.saved;
import static kd.pmgt.pmas.approval.Approvals.approval;
import static kd.pmgt.pmas.approval.Approvals.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.workflow.api.WorkflowServiceImpl;
import kd.pmgt.pmas.Fixture;

/** Audit, unaudit and report of a project audit bill (pmas_proj_audit). */
class ProjectAuditTest {
    private DynamicObject approval;
    private DynamicObject previous;

    @BeforeEach
    void setUp() {
        Approvals.reset();
        approval = approval("repaudstatus", "1");
        // The previous bill has already reported (reportstatus 1). Auditing the next bill moves it
        // to 2, and unauditing moves it back to 1.
        previous = auditBill(approval, "C", "reportstatus", "1");
    }

    private static DynamicObject auditBill(DynamicObject approval, String status, Object... keyValues) {
        // The project field takes the approval's primary key as a string. keyValues are applied
        // after the defaults so callers can override them.
        DynamicObject bill = Approvals.set(Fixture.bill("pmas_proj_audit"), "billno", "SH", "billstatus", status,
                "project", approval.getPkValue().toString(), "reportorg", Approvals.org);
        return Fixture.save(Approvals.set(bill, keyValues))[0];
    }

    private DynamicObject audited() {
        // Saved in status B and linked to the previous bill; the reload lets the asserts see what
        // the audit stored.
        DynamicObject bill = auditBill(approval, "B", "lastproauditid", previous.getPkValue());
        assertTrue(run("audit", "pmas_proj_audit", bill).isSuccess());
        return reload(bill);
    }

    @Test
    void auditPassesTheApprovalAndSyncsItIntoTheProject() {
        // A total budget bill of the project. After the audit its proapprovalamt must equal the
        // approval's projectbugamt of 80.
        DynamicObject totalBill = saved("pmas_totalbudget", "project", Approvals.project, "sourcetype", "TOTAL", "billstatus", "A");

        DynamicObject bill = audited();

        assertEquals("C", bill.getString("billstatus"));
        DynamicObject stored = reload(approval);
        assertEquals("2", stored.getString("repaudstatus"));
        // 1010 is ProjectStatusEnum.APPROVAL_IN, set both on the approval and on the project.
        assertEquals("1010", stored.getString("prostatus"));
        assertEquals(1, find("pmas_prostatus", "proapproval", approval.getPkValue()).length);
        DynamicObject project = reload(Approvals.project);
        assertEquals("新名称", project.getString("name"));
        assertEquals("1010", project.getString("prostatus"));
        assertEquals(approval.getString("leader"), project.getString("leader"));
        // Two project budget records, as many as the approval's out and in rows together.
        assertEquals(2, find("pmas_projectbudget", "project", project.getPkValue()).length);
        DynamicObject ctrl = find("pmas_totalbudgetctrl", "tproject", project.getPkValue())[0];
        // compareTo is used instead of equals, because BigDecimal.equals also compares scale and
        // 80 would not equal 80.00.
        assertEquals(0, new BigDecimal("80").compareTo(ctrl.getBigDecimal("tbudgetamt")));
        assertEquals(1, ctrl.getDynamicObjectCollection("tbudgetctrldetail").size());
        assertEquals(0, new BigDecimal("80").compareTo(reload(totalBill).getBigDecimal("proapprovalamt")));
        // The audit of the higher bill moves the previous bill's reportstatus from 1 to 2.
        assertEquals("2", reload(previous).getString("reportstatus"));
    }

    @Test
    void unauditRemovesTheSyncedDataAndReversesTheBudget() {
        // Occupying the record before the audit brings available to 80, which the unaudit figure
        // below starts from.
        DynamicObject record = Approvals.occupiedRecord(approval);
        DynamicObject bill = audited();

        assertTrue(run("unaudit", "pmas_proj_audit", bill).isSuccess());

        assertEquals("A", reload(bill).getString("billstatus"));
        assertEquals("1", reload(approval).getString("repaudstatus"));
        assertEquals("1", reload(previous).getString("reportstatus"));
        assertEquals(0, find("pmas_prostatus", "proapproval", approval.getPkValue()).length);
        assertEquals(0, find("pmas_projectbudget", "project", Approvals.project.getPkValue()).length);
        assertEquals(0, find("pmas_totalbudgetctrl", "tproject", Approvals.project.getPkValue()).length);
        // 100 - 20 occupied, + 20 returned, - 30 adjusted away
        assertEquals(0, new BigDecimal("70").compareTo(Approvals.available()));
        // Besides returning its 20, unaudit sends the budget record back from C to B.
        assertEquals("B", reload(record).getString("billstatus"));
    }

    @Test
    void unauditOfSeveralBillsHandlesEachBill() {
        // A second approval that passed (repaudstatus 2) and needs ratification, with its own
        // audited audit bill, unaudited in the same call as the normal bill.
        DynamicObject ratifying = auditBill(approval("repaudstatus", "2", "needapproval", true), "C");
        DynamicObject record = Approvals.occupiedRecord(approval);
        DynamicObject bill = audited();

        assertTrue(run("unaudit", "pmas_proj_audit", ratifying, bill).isSuccess());

        assertEquals(0, find("pmas_prostatus", "proapproval", approval.getPkValue()).length);
        // The figure is the same 70 as when one bill is unaudited, so the ratifying bill makes no
        // net change in the budget service.
        assertEquals(0, new BigDecimal("70").compareTo(Approvals.available()));
        assertEquals("B", reload(record).getString("billstatus"));
        assertEquals("1", reload(approval).getString("repaudstatus"));
    }

    @Test
    void unauditIsRefusedForEachReasonWithItsMessage() {
        // Each bill hits one refusal: an audit bill that has itself reported, and approvals at
        // repaudstatus 3 (REJECT), 4 (FAIL) or 1 (IS_REPORT). The last one passed but has
        // approvalstatus 1, which means it is in ratification.
        DynamicObject reported = auditBill(approval("repaudstatus", "2"), "C", "reportstatus", "1");
        DynamicObject rejected = auditBill(approval("repaudstatus", "3"), "C");
        DynamicObject failed = auditBill(approval("repaudstatus", "4"), "C");
        DynamicObject inApproval = auditBill(approval("repaudstatus", "1"), "C");
        DynamicObject ratified = auditBill(approval("repaudstatus", "2", "approvalstatus", "1"), "C");
        // All five bills go into one call, and each is checked by its primary key for its own
        // message.
        OperationResult result = run("unaudit", "pmas_proj_audit", reported, rejected, failed, inApproval, ratified);
        Map<Object, String> messages = new HashMap<>();
        result.getMessages().forEach(m -> messages.put(m.getPkValue(), m.getMessage()));
        assertEquals("已有关联的上级审批单，不允许反审核。", messages.get(reported.getPkValue()));
        assertEquals("审批结论为“驳回”的单据，不可反审核。", messages.get(rejected.getPkValue()));
        assertEquals("审批结论为“不通过”的单据，不可反审核。", messages.get(failed.getPkValue()));
        assertEquals("审批结论为“审批中”的单据，不可反审核。", messages.get(inApproval.getPkValue()));
        assertEquals("项目立项单已进入核准流程，不允许反审核。", messages.get(ratified.getPkValue()));

        DynamicObject bill = audited();
        // A project task of the project blocks the unaudit of an otherwise valid bill.
        saved("pmpm_task", "project", Approvals.project);
        OperationResult withTask = run("unaudit", "pmas_proj_audit", bill);
        assertEquals("项目已存在项目任务，不允许反审核。", withTask.getMessage());
        // Once a workflow is deployed for the form, the same bill is refused with the workflow
        // message instead.
        WorkflowServiceImpl.deploy("pmas_proj_audit", null);
        assertEquals("工作流审批通过的单据，不可反审核。", run("unaudit", "pmas_proj_audit", bill).getAllMessages());
        // After both refusals the bill is still stored as audited.
        assertEquals("C", reload(bill).getString("billstatus"));
    }

    @Test
    void reportMakesTheHigherAuditBill() {
        DynamicObject upperOrg = saved("bos_org", "name", "上级组织");
        // The audited bill names a different report org, and report must create the higher bill
        // for that org.
        DynamicObject bill = auditBill(approval, "C", "reportorg", upperOrg);
        WorkflowServiceImpl.deploy("pmas_proj_audit", "submit");

        assertTrue(run("report", "pmas_proj_audit", bill).isSuccess());

        // The higher bill points back through lastproauditid, carries the same approval key in
        // project, and takes the upper org.
        DynamicObject upper = find("pmas_proj_audit", "lastproauditid", bill.getPkValue())[0];
        assertEquals("B", upper.getString("billstatus"));
        assertEquals(approval.getPkValue().toString(), upper.getString("project"));
        assertEquals(upperOrg.getPkValue(), upper.getDynamicObject("org").getPkValue());
        assertEquals("1", reload(bill).getString("reportstatus"));
    }
}
