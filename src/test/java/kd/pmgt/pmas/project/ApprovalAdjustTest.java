/*
 * Audits and submits project approval adjustment bills against a saved project P001, then reloads
 * every touched record to check what the operation wrote. Each test starts from Fixture.reset()
 * and a fresh project, so the tests share no data. Bills are built by adjust(), saved, and then
 * passed to Fixture.run, which runs the named operation. The audit test has the widest reach: it
 * checks the project and its child, the project approval, the document library's authorized orgs,
 * and the project objective versions.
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.pmgt.pmas.Fixture;

/** Audit and submit of an approval adjustment (ProApprovalAdjustOp). */
class ApprovalAdjustTest {
    /**
     * Form key of the adjustment bill; it is passed to Fixture.bill and to every Fixture.run call.
     */
    private static final String FORM = "pmas_proapprovaladjust";
    /**
     * Objective form: each audited adjustment adds a new version here and retires the previous
     * live one.
     */
    private static final String GOAL = "pmas_projectobjective";

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Clears any code rule for objectives, so a new objective's billno is built from the
        // project number and version ("P001_GOAL_2" below) until a rule is set again.
        CodeRuleServiceHelper.setCodeRule(GOAL, null);
        // Name and fullname start equal, so the audit's rename can be seen on both fields.
        project = Fixture.saved("bd_project", "number", "P001", "name", new LocaleString("旧名"),
                "fullname", new LocaleString("旧名"));
    }

    /**
     * A null name leaves proname null instead of wrapping it, which is the case the submit check
     * reports.
     */
    private DynamicObject adjust(String billno, String name, String purpose) {
        DynamicObject bill = Fixture.bill(FORM);
        bill.set("billno", billno);
        bill.set("pro", project);
        bill.set("proname", name == null ? null : new LocaleString(name));
        bill.set("purpose", purpose);
        return bill;
    }

    /**
     * Adds one authorized-org row to the library's entry; auto marks a row the operation
     * maintains, not one entered by hand.
     */
    private static DynamicObject authRow(DynamicObjectCollection rows, long org, boolean auto) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("authorgid", org);
        row.set("orgautogen", auto);
        rows.add(row);
        return row;
    }

    /**
     * Loads objectives by version number; the tests expect exactly one row for each version.
     */
    private static DynamicObject[] goals(Object version) {
        return BusinessDataServiceHelper.load(GOAL, "id", new QFilter[] {new QFilter("version", "=", version)});
    }

    @Test
    void auditWritesProjectApprovalLibraryAndNewObjective() {
        // A child whose fullname starts with the old parent name, so the rename must be carried
        // down to it.
        DynamicObject child = Fixture.saved("bd_project", "number", "P001.01", "name", new LocaleString("子"),
                "fullname", new LocaleString("旧名.子"), "parent", project);
        DynamicObject approval = Fixture.saved("pmas_pro_approval", "pro", project, "org", 10L, "billname", "旧名");
        DynamicObject v1 = Fixture.saved(GOAL, "project", project, "objstatus", "1", "version", BigDecimal.ONE,
                "objective", "旧目标");
        DynamicObject lib = Fixture.bill("pmdc_doclibname");
        lib.set("project", project);
        DynamicObjectCollection rows = lib.getDynamicObjectCollection("authorizedorgentry");
        // Org 99 is a stale automatic row, and org 30 is a hand-made row whose id is the same as
        // the bill's accountorg.
        authRow(rows, 99L, true);
        authRow(rows, 30L, false);
        Fixture.save(lib);

        // Fixed instants, so the project's plan dates can be compared exactly after the audit.
        Date begin = new Date(1_700_000_000_000L);
        Date end = new Date(1_800_000_000_000L);
        DynamicObject bill = adjust("TZ001", "新名", "新目标");
        bill.set("billstatus", "B");
        bill.set("planbegindate", begin);
        bill.set("planenddate", end);
        bill.set("proaddress", "新址");
        bill.set("department", 20L);
        bill.set("accountorg", 30L);
        bill.set("org", 10L);
        bill.set("syscreateorg", 10L);
        Fixture.save(bill);

        OperationResult result = Fixture.run("audit", FORM, bill);
        assertTrue(result.isSuccess(), result.toString());

        DynamicObject pro = Fixture.reload(project);
        assertEquals("新名", pro.getString("name"));
        assertEquals("新名", pro.getString("fullname"));
        assertEquals(begin, pro.getDate("planbegindate"));
        assertEquals(end, pro.getDate("planenddate"));
        assertEquals("新址", pro.getString("proaddress"));
        assertEquals(20L, pro.getLong("department"));
        // The child's fullname keeps its own segment and takes the new parent name: "旧名.子" becomes
        // "新名.子".
        assertEquals("新名.子", Fixture.reload(child).getString("fullname"));

        DynamicObject app = Fixture.reload(approval);
        assertEquals("新名", app.getString("billname"));
        assertEquals(20L, app.getLong("department"));
        assertEquals(30L, app.getLong("accountorg"));

        Map<Long, Boolean> orgs = new HashMap<>();
        for (DynamicObject row : Fixture.reload(lib).getDynamicObjectCollection("authorizedorgentry")) {
            orgs.put(row.getLong("authorgid"), row.getBoolean("orgautogen"));
        }
        // The stale automatic org 99 is gone, and hand-made 30 stays hand-made even though it
        // matches accountorg. Bill org 10 and department 20 are added as automatic rows.
        assertEquals(Map.of(30L, false, 10L, true, 20L, true), orgs);

        DynamicObject old = Fixture.reload(v1);
        assertEquals("0", old.getString("objstatus"));
        // The retired version is stamped with status 0 and operator 1.
        assertEquals(1L, old.getLong("operator"));
        DynamicObject v2 = goals(2)[0];
        assertEquals("1", v2.getString("objstatus"));
        assertEquals("C", v2.getString("billstatus"));
        assertEquals("新目标", v2.getString("objective"));
        assertEquals("P001_GOAL_2", v2.getString("billno"));
        // The new version links back to the version it replaced through relationobj.
        assertEquals(v1.getPkValue(), v2.getLong("relationobj"));
        assertEquals("C", Fixture.reload(bill).getString("billstatus"));

        // With a code rule now set, the next objective's number comes from the rule and not from
        // the project-number pattern.
        CodeRuleServiceHelper.setCodeRule(GOAL, "MB");
        DynamicObject again = adjust("TZ002", "新名", "目标3");
        again.set("billstatus", "B");
        again.set("org", 10L);
        Fixture.save(again);
        assertTrue(Fixture.run("audit", FORM, again).isSuccess());
        assertEquals("MB0001", goals(3)[0].getString("billno"));
        // Auditing the third version retires version 2, so only the newest version keeps status 1.
        assertEquals("0", Fixture.reload(v2).getString("objstatus"));
    }

    @Test
    void auditRenamesTheWholeSubtreeUnderTheParentsFullName() {
        DynamicObject parent = Fixture.saved("bd_project", "name", new LocaleString("甲"), "fullname", new LocaleString("甲"));
        // Gives the project a parent, so its own fullname must now be rebuilt under "甲".
        project.set("parent", parent);
        Fixture.save(project);
        DynamicObject child = Fixture.saved("bd_project", "name", new LocaleString("子"), "parent", project);
        DynamicObject grandchild = Fixture.saved("bd_project", "name", new LocaleString("孙"), "parent", child);
        Fixture.saved("pmas_pro_approval", "pro", project, "org", 10L);
        DynamicObject bill = adjust("TZ005", "新名", null);
        bill.set("billstatus", "B");
        // The bill names the same parent, and the audit prefixes its fullname to every level:
        // "甲.新名", then ".子", then ".孙".
        bill.set("parentpro", parent);
        Fixture.save(bill);

        assertTrue(Fixture.run("audit", FORM, bill).isSuccess());
        assertEquals("甲.新名", Fixture.reload(project).getString("fullname"));
        assertEquals("甲.新名.子", Fixture.reload(child).getString("fullname"));
        assertEquals("甲.新名.子.孙", Fixture.reload(grandchild).getString("fullname"));
    }

    @Test
    void submitReportsEmptyProjectName() {
        // Submitted together: only the bill with a null project name fails, and the other bill
        // still moves from A to B.
        DynamicObject empty = adjust("TZ003", null, null);
        DynamicObject named = adjust("TZ004", "新名", null);
        empty.set("billstatus", "A");
        named.set("billstatus", "A");
        Fixture.save(empty, named);

        OperationResult result = Fixture.run("submit", FORM, empty, named);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getMessages().size());
        // The message quotes the offending billno, which shows the error belongs to one bill and
        // not to the batch.
        assertEquals("单据“TZ003”的项目名称字段不能为空。", result.getMessages().get(0).getMessage());
        assertEquals("A", Fixture.reload(empty).getString("billstatus"));
        assertEquals("B", Fixture.reload(named).getString("billstatus"));
    }
}
