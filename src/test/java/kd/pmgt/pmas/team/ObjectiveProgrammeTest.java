/*
 * Checks the version chain of project objectives and programmes. Each later version points to
 * version 1 through a relation field, auditing it retires the live predecessor, and unauditing the
 * newest version restores that predecessor. Unaudit is refused when a newer version exists, and
 * audit is refused for a draft. setUp sets the request user to 7, which shows up as the operator
 * stamped on retired versions.
 */
package kd.pmgt.pmas.team;

import static kd.pmgt.pmas.Fixture.reload;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmgt.pmas.Fixture;

/** Project objective and project programme versions: audit retires the predecessor, unaudit restores it. */
class ObjectiveProgrammeTest {
    private static final String OBJECTIVE = "pmas_projectobjective";
    private static final String PROGRAMME = "pmas_projectprogramme";

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // User 7 is expected as the operator of every version that an audit retires.
        RequestContext.get().setUserId(7L);
    }

    /**
     * The billno is made from form and version, and the status key depends on the form: objstatus
     * for objectives, progstatus for programmes.
     */
    private static DynamicObject version(String form, String relationKey, DynamicObject first, int version, String status) {
        return saved(form, "billno", form + version, "billstatus", status, "version", new BigDecimal(version),
                relationKey, first, form.equals(OBJECTIVE) ? "objstatus" : "progstatus", "1");
    }

    @Test
    void objectiveAuditAndUnauditOfVersionTwo() {
        DynamicObject first = version(OBJECTIVE, "relationobj", null, 1, "C");
        DynamicObject second = version(OBJECTIVE, "relationobj", first, 2, "B");
        // The version under audit starts without status, so the status of 1 seen afterwards was
        // set by the audit.
        second.set("objstatus", null);

        assertTrue(run("audit", OBJECTIVE, second).isSuccess());
        DynamicObject old = reload(first);
        assertEquals("1", reload(second).getString("objstatus"));
        assertEquals("C", reload(second).getString("billstatus"));
        assertEquals("0", old.getString("objstatus"));
        assertEquals(7L, old.getDynamicObject("operator").getPkValue());
        assertNotNull(old.getDate("operationdate"));
        assertEquals("已进行调整。", old.getString("opinion"));

        // Reloaded first, so the unaudit runs on the audited state; it clears the retirement stamp
        // and brings version 1 back to status 1.
        assertTrue(run("unaudit", OBJECTIVE, reload(second)).isSuccess());
        old = reload(first);
        assertEquals("", reload(second).getString("objstatus"));
        assertEquals("1", old.getString("objstatus"));
        assertNull(old.getDynamicObject("operator"));
        assertNull(old.getDate("operationdate"));
    }

    @Test
    void objectiveUnauditIsCancelledWhenALaterVersionExists() {
        DynamicObject first = version(OBJECTIVE, "relationobj", null, 1, "C");
        DynamicObject second = version(OBJECTIVE, "relationobj", first, 2, "C");
        // Version 3 also points to version 1; its presence alone makes unaudit of versions 1 and 2
        // fail.
        version(OBJECTIVE, "relationobj", first, 3, "C");

        for (DynamicObject older : new DynamicObject[] {first, second}) {
            OperationResult result = run("unaudit", OBJECTIVE, older);
            assertFalse(result.isSuccess());
            assertEquals("项目目标已调整，请勿反审核。如有需要，请操作最新版本。", result.getMessage());
            assertEquals("C", reload(older).getString("billstatus"));
        }
    }

    @Test
    void programmeAuditOfVersionsTwoAndThreeRetiresThePredecessor() {
        DynamicObject first = version(PROGRAMME, "relationprog", null, 1, "C");
        DynamicObject second = version(PROGRAMME, "relationprog", first, 2, "B");

        assertTrue(run("audit", PROGRAMME, second).isSuccess());
        assertEquals("0", reload(first).getString("progstatus"));
        assertEquals("1", reload(second).getString("progstatus"));

        // Auditing version 3 retires version 2, the live one; version 1 was already at 0 and stays
        // there.
        DynamicObject third = version(PROGRAMME, "relationprog", first, 3, "B");
        assertTrue(run("audit", PROGRAMME, third).isSuccess());
        assertEquals("0", reload(second).getString("progstatus"));
        assertEquals("已进行调整。", reload(second).getString("opinion"));
        assertEquals("0", reload(first).getString("progstatus"));

        assertTrue(run("unaudit", PROGRAMME, reload(third)).isSuccess());
        assertEquals("1", reload(second).getString("progstatus"));
        // Unaudit also clears the adjustment opinion written on the predecessor.
        assertEquals("", reload(second).getString("opinion"));
        assertEquals("0", reload(first).getString("progstatus"));
    }

    @Test
    void programmeUnauditOfAnOlderVersionIsCancelled() {
        DynamicObject first = version(PROGRAMME, "relationprog", null, 1, "C");
        DynamicObject second = version(PROGRAMME, "relationprog", first, 2, "C");
        version(PROGRAMME, "relationprog", first, 3, "C");

        OperationResult result = run("unaudit", PROGRAMME, second);
        assertFalse(result.isSuccess());
        assertEquals("项目方案已调整，请勿反审核。如有需要，请操作最新版本。", result.getMessage());
        assertFalse(run("unaudit", PROGRAMME, first).isSuccess());
    }

    @Test
    void hostStatusCheckRefusesToAuditADraftAndChangesNothing() {
        DynamicObject first = version(OBJECTIVE, "relationobj", null, 1, "C");
        // A draft (status A) is refused by the status check, so version 1 keeps status 1 and the
        // draft stays A.
        DynamicObject draft = version(OBJECTIVE, "relationobj", first, 2, "A");

        OperationResult result = run("audit", OBJECTIVE, draft);
        assertFalse(result.isSuccess());
        assertEquals("error", result.getMessages().get(0).getLevel());
        assertEquals("A", reload(draft).getString("billstatus"));
        assertEquals("1", reload(first).getString("objstatus"));
    }
}
