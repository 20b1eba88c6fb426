/*
 * Deletes two ratification bills that point to the same approval and checks that the approval's
 * status is cleared, while a second approval that no bill points to keeps its status.
 */
package kd.pmgt.pmas.project;

import static kd.pmgt.pmas.Fixture.reload;
import static kd.pmgt.pmas.Fixture.run;
import static kd.pmgt.pmas.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmas.Fixture;

class ProAppDeleteTest {
    @Test
    void deletingRatificationBillsClearsTheApprovalStatusOfEachApproval() {
        Fixture.reset();
        // Both approvals start with status "2", so the one that is not referenced shows that only
        // linked approvals are changed.
        DynamicObject approval = saved("pmas_pro_approval", "billno", "LX1", "approvalstatus", "2");
        DynamicObject untouched = saved("pmas_pro_approval", "billno", "LX2", "approvalstatus", "2");
        DynamicObject first = saved("pmas_pro_app_audit", "billno", "HZ1", "billstatus", "A", "proapp", approval);
        DynamicObject second = saved("pmas_pro_app_audit", "billno", "HZ2", "billstatus", "A", "proapp", approval);

        // One delete of both bills; deleting two links to one approval must still succeed.
        assertTrue(run("delete", "pmas_pro_app_audit", first, second).isSuccess());

        // The cleared status reads back as an empty string, not null.
        assertEquals("", reload(approval).getString("approvalstatus"));
        assertEquals("2", reload(untouched).getString("approvalstatus"));
        assertNull(reload(first));
        assertNull(reload(second));
    }
}
