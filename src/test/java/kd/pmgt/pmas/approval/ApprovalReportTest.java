/*
 * Checks the report and unaudit operations of a project approval (pmas_pro_approval) against the
 * state that Approvals.reset prepares before each test. Each test builds audited approvals through
 * Approvals.approval, overriding single fields to reach one case. It runs the operation through
 * Fixture.run and reads the outcome back through reload or Approvals.find. Report must refuse
 * approvals that are unaudited, already reported or failed, and otherwise create a project audit
 * bill that a deployed workflow submits. Unaudit must be refused while a team bill refers to the
 * project.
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

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.api.WorkflowServiceImpl;

/** Report of a project approval (pmas_pro_approval) and the quote check on its unaudit. */
class ApprovalReportTest {
    @BeforeEach
    void setUp() {
        Approvals.reset();
    }

    @Test
    void reportIsRefusedWhenNotAuditedAlreadyReportedOrProjectFailed() {
        // Overriding billstatus with B leaves the approval submitted but not audited.
        DynamicObject draft = approval("billstatus", "B");
        // repaudstatus "1" is ReportStatusEnum.IS_REPORT.
        DynamicObject reported = approval("repaudstatus", "1");
        // prostatus 1020 is the id of ProjectStatusEnum.APPROVAL_FAIL.
        DynamicObject failed = approval("prostatus", 1020L);

        // All three bills go through one call, so the result fails as a whole, and each bill's
        // message is looked up by its primary key rather than by position.
        OperationResult result = run("report", "pmas_pro_approval", draft, reported, failed);

        assertFalse(result.isSuccess());
        Map<Object, String> messages = new HashMap<>();
        result.getMessages().forEach(m -> messages.put(m.getPkValue(), m.getMessage()));
        assertEquals("请先审核，再上报。", messages.get(draft.getPkValue()));
        assertEquals("单据已上报，无法再次上报。", messages.get(reported.getPkValue()));
        assertEquals("项目立项未通过，无法上报。", messages.get(failed.getPkValue()));
        // reportsubmit must refuse the unaudited bill with the same text as report.
        assertEquals("请先审核，再上报。", run("reportsubmit", "pmas_pro_approval", draft).getMessages().get(0).getMessage());
        // No project audit bill in status A may be left behind by the refused reports.
        assertEquals(0, find("pmas_proj_audit", "billstatus", "A").length);
    }

    @Test
    void reportSavesAnAuditBillSubmittedWhenAWorkflowIsDeployed() {
        // repaudstatus "3" is ReportStatusEnum.REJECT, a state from which reporting again is
        // allowed.
        DynamicObject rejected = approval("repaudstatus", "3");
        // With isrejectmodifystatus set, reportsubmit creates no audit bill and leaves
        // repaudstatus at 3, as the asserts below show.
        DynamicObject skipped = approval("repaudstatus", "3", "isrejectmodifystatus", true);
        // Deploying a workflow on submit is what moves the created audit bill to status B.
        WorkflowServiceImpl.deploy("pmas_proj_audit", "submit");

        assertTrue(run("report", "pmas_pro_approval", rejected).isSuccess());
        assertTrue(run("reportsubmit", "pmas_pro_approval", skipped).isSuccess());

        // The audit bill's project field holds the approval's primary key as a string, not the
        // bd_project record.
        DynamicObject[] audits = find("pmas_proj_audit", "project", rejected.getPkValue().toString());
        assertEquals(1, audits.length);
        assertEquals("B", audits[0].getString("billstatus"));
        assertEquals(Approvals.org.getPkValue(), audits[0].getDynamicObject("org").getPkValue());
        // 0 in lastproauditid marks a first-level audit bill with no earlier bill.
        assertEquals(0L, audits[0].getLong("lastproauditid"));
        // The new audit bill's number starts with the approval's billno, LX1.
        assertTrue(audits[0].getString("billno").startsWith("LX1"));
        assertEquals("1", reload(rejected).getString("repaudstatus"));
        assertEquals(0, find("pmas_proj_audit", "project", skipped.getPkValue().toString()).length);
        assertEquals("3", reload(skipped).getString("repaudstatus"));
    }

    @Test
    void unauditIsRefusedWhileBusinessRecordsOfTheProjectExist() {
        DynamicObject approval = approval();
        DynamicObject team = saved("pmas_team", "project", Approvals.project, "billstatus", "A");

        // The team bill refers to the project even though it is only in status A, and that is
        // enough to block unaudit.
        OperationResult refused = run("unaudit", "pmas_pro_approval", approval);
        assertFalse(refused.isSuccess());
        assertEquals("项目已被预算、团队、目标或方案单据引用，不允许反审核。", refused.getMessage());
        assertEquals("C", reload(approval).getString("billstatus"));

        // Once the team bill is deleted, the stored approval is passed again and unaudit succeeds,
        // taking billstatus from C back to A.
        DeleteServiceHelper.delete(team.getDataEntityType(), new Object[]{team.getPkValue()});
        assertTrue(run("unaudit", "pmas_pro_approval", reload(approval)).isSuccess());
        assertEquals("A", reload(approval).getString("billstatus"));
    }
}
