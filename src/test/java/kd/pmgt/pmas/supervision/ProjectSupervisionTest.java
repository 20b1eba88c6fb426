/*
 * Submits and audits successive supervision bills for one project and checks the matching
 * execution record of form pmfs_supervisperform, which is found by its billproject. The audited()
 * helper builds each bill from flat triples of work item, estimated end and supervisionid, and
 * returns the bill after both operations succeed. perform() reloads the single execution record
 * after each audit. The three audits run in order and depend on each other: the second links to a
 * row that the first created.
 */
package kd.pmgt.pmas.supervision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.Fixture;
import org.junit.jupiter.api.Test;

class ProjectSupervisionTest {
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Dates ten days before and after now, so the expected warning lights do not depend on the day
     * the test runs.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - 10 * DAY);
    private static final Date FUTURE = new Date(System.currentTimeMillis() + 10 * DAY);

    private DynamicObject project;

    @Test
    void auditKeepsExecutionBillInLine() {
        Fixture.reset();
        project = Fixture.saved("bd_project", "name", "P1");

        // First audit: a new execution bill, one row per entry, linked both ways.
        DynamicObject v1 = audited("PS001_1", "A", PAST, "", "B", FUTURE, "");
        DynamicObjectCollection entries = Fixture.reload(v1).getDynamicObjectCollection("supervisionentry");
        // The execution billno is expected to be the supervision number's prefix before "_",
        // followed by "_supervisperform".
        DynamicObject perform = perform();
        DynamicObjectCollection rows = perform.getDynamicObjectCollection("superentryentity");
        assertEquals("PS001_supervisperform", perform.getString("billno"));
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            // Rows and entries point to each other through supervisionid, each holding the other's
            // pk as a string.
            assertEquals(rows.get(i).getPkValue().toString(), entries.get(i).getString("supervisionid"));
            assertEquals(entries.get(i).getPkValue().toString(), rows.get(i).getString("supervisionid"));
        }
        // A past estimated end gives light 3 and a future one gives 1; the project light takes 3,
        // the highest light among the rows.
        assertEquals("3", rows.get(0).getString("itemwarninglight"));
        assertEquals("1", rows.get(1).getString("itemwarninglight"));
        assertEquals("3", perform.getString("prowarninglight"));

        // Second audit: the linked row of A is rewritten, B's row is flagged deleted, C gets a row.
        DynamicObject v2 = audited("PS001_2", "A2", FUTURE, entries.get(0).getString("supervisionid"), "C", null, "");
        perform = perform();
        rows = perform.getDynamicObjectCollection("superentryentity");
        assertEquals(3, rows.size());
        assertEquals("A2", rows.get(0).getString("workitem"));
        assertEquals("1", rows.get(0).getString("itemwarninglight"));
        assertFalse(rows.get(0).getBoolean("deleted"));
        assertTrue(rows.get(1).getBoolean("deleted"));
        assertEquals("C", rows.get(2).getString("workitem"));
        // No estimated end gives an empty light. The project light is 1 because the deleted B row
        // is no longer counted.
        assertEquals("", rows.get(2).getString("itemwarninglight"));
        assertEquals("1", perform.getString("prowarninglight"));
        // Only the most recently audited supervision bill keeps latestversion set.
        assertFalse(Fixture.reload(v1).getBoolean("latestversion"));
        assertTrue(Fixture.reload(v2).getBoolean("latestversion"));

        // A bill without entries flags every live row deleted.
        audited("PS001_3");
        perform = perform();
        perform.getDynamicObjectCollection("superentryentity").forEach(row -> assertTrue(row.getBoolean("deleted")));
        assertEquals("", perform.getString("prowarninglight"));
        assertFalse(Fixture.reload(v2).getBoolean("latestversion"));
    }

    // A supervision bill of the project with entries (work item, estimated end, supervisionid), submitted and audited.
    private DynamicObject audited(String billno, Object... entries) {
        DynamicObject bill = Fixture.bill("pmas_projectsupervision");
        bill.set("billno", billno);
        bill.set("project", project);
        bill.set("billstatus", "A");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("supervisionentry");
        // Reads the varargs three at a time, so their count must be a multiple of three; no
        // entries gives a bill without rows.
        for (int i = 0; i < entries.length; i += 3) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("workitem", entries[i]);
            row.set("estimateendtime", entries[i + 1]);
            row.set("supervisionid", entries[i + 2]);
            rows.add(row);
        }
        Fixture.save(bill);
        assertTrue(Fixture.run("submit", "pmas_projectsupervision", bill).isSuccess());
        assertTrue(Fixture.run("audit", "pmas_projectsupervision", bill).isSuccess());
        return bill;
    }

    private DynamicObject perform() {
        // Finds the execution record through its project link, not through a stored id.
        QFilter filter = new QFilter("billproject", "=", project.getPkValue());
        return BusinessDataServiceHelper.loadSingle("pmfs_supervisperform", new QFilter[]{filter});
    }
}
