/*
 * Team bill steps called by ProjTeamOp. A NEW bill (pmas_team) holds the project's team in teamentry
 * and outerteamentry. An ADJUST bill (pmas_teamadjust, same storage) holds the team before the
 * adjustment (nowteamentry, outnowteamentry), the changes and the team after it (chdteamentry,
 * outchdteamentry). Audit puts a bill's team into effect, unaudit puts the team before it back, and
 * the submit and unaudit checks cancel the operation with a message.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjTeamOpHelper {

    // Field keys of a team row and of an after-adjustment row, pair by pair. A before-adjustment
    // row (nowteamentry, outnowteamentry) uses the team row's keys.
    private static final String[] TEAM_KEYS = {"member", "ischarge", "entryorg", "entrycompany"};
    private static final String[] CHD_KEYS = {"chdmember", "ischargechd", "chdorg", "chdcompany"};
    private static final String[] OUT_KEYS = {"outpartner", "outroleobj"};
    private static final String[] OUT_CHD_KEYS = {"outchdpartner", "outchdroleobj"};

    /**
     * 提交前校验：项目已有提交或审核的新建团队时，不能再提交新建团队
     */
    public static void beforeDoSubmitOp(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            if (!BillTypeEnum.NEW.getValue().equals(bill.getString("type"))) {
                continue;
            }
            // The bill under submit is still a draft, so it never matches itself.
            for (DynamicObject other : loadByProject(bill, "pmas_team", BillTypeEnum.NEW)) {
                if (isSubmitted(other)) {
                    e.setCancelMessage(String.format(ResManager.loadKDString("项目：%1$s已存在已提交或已审核的项目团队（单据编号：%2$s），请勿重复提交。", "ProjTeamOpHelper_0", "pmgt-pmas-opplugin"),
                            bill.getString("project.name"), other.getString("billno")));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 反审核前校验：项目存在之后的已提交或已审核的调整单时，不能反审核
     */
    public static void beforeDoUnaudit(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // A larger key means a bill made later.
            long pk = (Long) bill.getPkValue();
            for (DynamicObject adjust : loadByProject(bill, "pmas_teamadjust", BillTypeEnum.ADJUST)) {
                if ((Long) adjust.getPkValue() > pk && isSubmitted(adjust)) {
                    e.setCancelMessage(String.format(ResManager.loadKDString("项目：%1$s已存在之后的团队调整单（单据编号：%2$s），请勿反审核。", "ProjTeamOpHelper_1", "pmgt-pmas-opplugin"),
                            bill.getString("project.name"), adjust.getString("billno")));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 审核：新建团队复制到自身的调整后分录；调整单的调整后团队替换项目团队
     */
    public static void doBeginAudit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            if (BillTypeEnum.NEW.getValue().equals(bill.getString("type"))) {
                // The document library step after this reads the chd entries of the reloaded bill.
                copyRows(bill.getDynamicObjectCollection("teamentry"), TEAM_KEYS, bill.getDynamicObjectCollection("chdteamentry"), CHD_KEYS);
                copyRows(bill.getDynamicObjectCollection("outerteamentry"), OUT_KEYS, bill.getDynamicObjectCollection("outchdteamentry"), OUT_CHD_KEYS);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            } else if (BillTypeEnum.ADJUST.getValue().equals(bill.getString("type"))) {
                setTeam(bill, "chdteamentry", CHD_KEYS, "outchdteamentry", OUT_CHD_KEYS);
            }
        }
    }

    /**
     * 反审核：调整单的调整前团队恢复到项目团队；新建团队无调整前分录
     */
    public static void doBeginUnAudit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            if (BillTypeEnum.ADJUST.getValue().equals(bill.getString("type"))) {
                setTeam(bill, "nowteamentry", TEAM_KEYS, "outnowteamentry", OUT_KEYS);
            }
        }
    }

    // Replaces the team of the project's audited NEW team bill with the given entries of the adjust
    // bill, read from the stored bill because not all of them are loaded for the operation.
    private static void setTeam(DynamicObject adjust, String entry, String[] keys, String outEntry, String[] outKeys) {
        DynamicObject project = adjust.getDynamicObject("project");
        if (project == null) {
            return;
        }
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("type", "=", BillTypeEnum.NEW.getValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject team = BusinessDataServiceHelper.loadSingle("pmas_team", new QFilter[]{projectFilter, typeFilter, statusFilter});
        if (team == null) {
            return;
        }
        adjust = BusinessDataServiceHelper.loadSingle(adjust.getPkValue(), adjust.getDynamicObjectType().getName());
        copyRows(adjust.getDynamicObjectCollection(entry), keys, team.getDynamicObjectCollection("teamentry"), TEAM_KEYS);
        copyRows(adjust.getDynamicObjectCollection(outEntry), outKeys, team.getDynamicObjectCollection("outerteamentry"), OUT_KEYS);
        SaveServiceHelper.save(new DynamicObject[]{team});
    }

    private static void copyRows(DynamicObjectCollection from, String[] fromKeys, DynamicObjectCollection to, String[] toKeys) {
        to.clear();
        for (DynamicObject row : from) {
            DynamicObject newRow = new DynamicObject(to.getDynamicObjectType());
            for (int i = 0; i < fromKeys.length; i++) {
                newRow.set(toKeys[i], row.get(fromKeys[i]));
            }
            to.add(newRow);
        }
    }

    private static DynamicObject[] loadByProject(DynamicObject bill, String form, BillTypeEnum type) {
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            return new DynamicObject[0];
        }
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("type", "=", type.getValue());
        return QueryDataServiceUtils.loadDyn(form, "id,billno,billstatus", new QFilter[]{projectFilter, typeFilter});
    }

    private static boolean isSubmitted(DynamicObject bill) {
        String status = bill.getString("billstatus");
        return StatusEnum.UNCHECKED.getValue().equals(status) || StatusEnum.CHECKED.getValue().equals(status);
    }
}
