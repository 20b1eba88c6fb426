/*
 * Runs team and team-adjustment bills for one project through save, submit, audit and unaudit. It
 * checks the team's member entries and the authorized users of the project's document library.
 * setUp creates five users, each with main org 100+i, and a library holding one hand-made row
 * (user 0) and one automatic row (user 4). Audit rebuilds the automatic rows from the team in
 * effect, each with its user's main org as department, and leaves the hand-made row as it is. The
 * helpers auditedTeam and auditedAdjust must run in that order, because the adjustment changes the
 * audited team.
 */
package kd.pmgt.pmas.team;

import static kd.pmgt.pmas.Fixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjTeamTest {
    private DynamicObject project;
    private DynamicObject library;
    /**
     * Filled in setUp with the saved user pks; index i has main org 100+i.
     */
    private final long[] users = new long[5];

    @BeforeEach
    void setUp() {
        Fixture.reset();
        project = Fixture.saved("bd_project", "name", "P1");
        for (int i = 0; i < users.length; i++) {
            users[i] = (Long) Fixture.saved("bos_user", "name", "U" + i).getPkValue();
            UserServiceHelper.setUserMainOrgId(users[i], 100L + i);
        }
        // A hand-made row (user 0) and a stale automatic row (user 4).
        library = Fixture.bill("pmdc_doclibname");
        library.set("project", project);
        row(library, "authuserentry", "authuserid", users[0], "userautogen", false);
        row(library, "authuserentry", "authuserid", users[4], "userautogen", true);
        Fixture.save(library);
    }

    @Test
    void saveOfSecondTeamGivesNoticeAndSaves() {
        // A second NEW team for the same project is still saved; the result only carries a notice.
        Fixture.save(bill("pmas_team", "NEW"));
        DynamicObject second = bill("pmas_team", "NEW");
        OperationResult result = Fixture.run("save", "pmas_team", second);
        assertTrue(result.isSuccess());
        assertTrue(result.getAllMessages().contains("已创建团队"));
        assertEquals("A", Fixture.reload(second).getString("billstatus"));
    }

    @Test
    void submitChecks() {
        // An adjustment with no rows in any entry is refused on submit.
        DynamicObject empty = Fixture.save(bill("pmas_teamadjust", "ADJUST"))[0];
        OperationResult result = Fixture.run("submit", "pmas_teamadjust", empty);
        assertFalse(result.isSuccess());
        assertTrue(result.getAllMessages().contains("至少有一行调整记录"));

        DynamicObject role = Fixture.saved("pmas_role", "name", "R");
        DynamicObject twice = bill("pmas_teamadjust", "ADJUST");
        row(twice, "chteamentry", "member", users[1]);
        // Users 2 and 2 with the same role in rows 2 and 3 form the duplicate, which is reported
        // as row 2.
        row(twice, "outchdteamentry", "outchdpartner", users[3], "outchdroleobj", role);
        row(twice, "outchdteamentry", "outchdpartner", users[2], "outchdroleobj", role);
        row(twice, "outchdteamentry", "outchdpartner", users[2], "outchdroleobj", role);
        result = Fixture.run("submit", "pmas_teamadjust", Fixture.save(twice));
        assertFalse(result.isSuccess());
        assertTrue(result.getAllMessages().contains("第2行重复的记录（姓名：U2，角色：R）"));
        assertEquals("A", Fixture.reload(twice).getString("billstatus"));

        // A team whose only member is not in charge is submitted, with a warning placed first in
        // the messages.
        DynamicObject team = bill("pmas_team", "NEW");
        row(team, "teamentry", "member", users[1], "ischarge", false);
        result = Fixture.run("submit", "pmas_team", Fixture.save(team));
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getMessages().get(0).getLevel());
        assertTrue(result.getAllMessages().contains("未设置项目管理员"));

        // Submit refuses another NEW team once one has already been submitted for the project.
        DynamicObject second = Fixture.save(bill("pmas_team", "NEW"))[0];
        result = Fixture.run("submit", "pmas_team", second);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("请勿重复提交"));
        assertEquals("A", Fixture.reload(second).getString("billstatus"));
    }

    @Test
    void auditPutsTeamIntoEffect() {
        DynamicObject team = auditedTeam();
        assertEquals(List.of(users[1]), ids(Fixture.reload(team), "chdteamentry", "chdmember"));
        // Stale automatic user 4 is dropped; users 1 and 2 get departments 101 and 102, and
        // hand-made user 0 shows as 0.
        assertEquals(Map.of(users[0], 0L, users[1], 101L, users[2], 102L), authUsers());

        auditedAdjust();
        team = Fixture.reload(team);
        // The adjustment's changed rows become the team: members 1 and 3 with user 1 in charge,
        // and no outer partners. User 2 therefore leaves the library.
        assertEquals(List.of(users[1], users[3]), ids(team, "teamentry", "member"));
        assertTrue(team.getDynamicObjectCollection("teamentry").get(0).getBoolean("ischarge"));
        assertTrue(team.getDynamicObjectCollection("outerteamentry").isEmpty());
        assertEquals(Map.of(users[0], 0L, users[1], 101L, users[3], 103L), authUsers());
    }

    @Test
    void unauditPutsTeamBeforeAdjustmentBack() {
        DynamicObject team = auditedTeam();
        DynamicObject adjust = auditedAdjust();
        // The team cannot be unaudited while a later audited adjustment exists, so it stays C.
        OperationResult result = Fixture.run("unaudit", "pmas_team", team);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("之后的团队调整单"));
        assertEquals("C", Fixture.reload(team).getString("billstatus"));

        // Unauditing the adjustment puts back members, outer partners and library users as they
        // were before it.
        assertTrue(Fixture.run("unaudit", "pmas_teamadjust", adjust).isSuccess());
        team = Fixture.reload(team);
        assertEquals(List.of(users[1]), ids(team, "teamentry", "member"));
        assertEquals(List.of(users[2]), ids(team, "outerteamentry", "outpartner"));
        assertEquals(Map.of(users[0], 0L, users[1], 101L, users[2], 102L), authUsers());
    }

    private DynamicObject auditedTeam() {
        DynamicObject team = bill("pmas_team", "NEW");
        row(team, "teamentry", "member", users[1], "ischarge", true);
        row(team, "outerteamentry", "outpartner", users[2]);
        assertTrue(Fixture.run("submit", "pmas_team", Fixture.save(team)).isSuccess());
        assertTrue(Fixture.run("audit", "pmas_team", team).isSuccess());
        return team;
    }

    private DynamicObject auditedAdjust() {
        // The "now" entries copy the team as audited; the changed entries are what the audit
        // writes over it.
        DynamicObject adjust = bill("pmas_teamadjust", "ADJUST");
        row(adjust, "nowteamentry", "member", users[1], "ischarge", true);
        row(adjust, "outnowteamentry", "outpartner", users[2]);
        row(adjust, "chteamentry", "member", users[3]);
        row(adjust, "chdteamentry", "chdmember", users[1], "ischargechd", true);
        row(adjust, "chdteamentry", "chdmember", users[3], "ischargechd", false);
        assertTrue(Fixture.run("submit", "pmas_teamadjust", Fixture.save(adjust)).isSuccess());
        assertTrue(Fixture.run("audit", "pmas_teamadjust", adjust).isSuccess());
        return adjust;
    }

    private DynamicObject bill(String form, String type) {
        DynamicObject bill = Fixture.bill(form);
        // The billno depends only on form and type, so every NEW team in a test has the same
        // number.
        bill.set("billno", form + "-" + type);
        bill.set("type", type);
        bill.set("project", project);
        bill.set("billstatus", "A");
        return bill;
    }

    private static List<Long> ids(DynamicObject bill, String entry, String key) {
        List<Long> ids = new ArrayList<>();
        bill.getDynamicObjectCollection(entry).forEach(row -> ids.add(row.getLong(key)));
        return ids;
    }

    // The library's users, each with its department (0 for the hand-made row).
    private Map<Long, Long> authUsers() {
        Map<Long, Long> users = new HashMap<>();
        for (DynamicObject row : Fixture.reload(library).getDynamicObjectCollection("authuserentry")) {
            // Automatic rows report their department and the hand-made row reports 0, so one map
            // compares both kinds.
            users.put(row.getLong("authuserid"), row.getBoolean("userautogen") ? row.getLong("authuserdep") : 0L);
        }
        return users;
    }
}
