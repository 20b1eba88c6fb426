/*
 * Builds the data shared by the approval chain tests and keeps it in static fields, so reset must
 * run before approval, occupiedRecord or available are used. reset clears the host and saves the
 * preset project statuses 1010 and 1020, an org, a budget item and a project. It then gives the
 * org and item pair 100 available in the budget service stub. approval saves an audited approval
 * of that project. occupiedRecord adds a budget record whose 20 is taken from the 100, and
 * available reads the current figure back.
 */
package kd.pmgt.pmas.approval;

import static kd.pmgt.pmas.Fixture.saved;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.Fixture;
import stub.budget.BgControlService;

/** Saved records the approval chain tests share: a project, its org and budget item, an approval. */
final class Approvals {
    /**
     * Static and overwritten on every reset, so values from one test do not carry into the next.
     */
    static DynamicObject org;
    static DynamicObject item;
    static DynamicObject project;

    private Approvals() {
    }

    /** Host's part: the preset project statuses, an org, a budget item with 100 available, a project. */
    static void reset() {
        Fixture.reset();
        BgControlService.reset();
        // The ids 1010 and 1020 are the ones ProjectStatusEnum supplies, saved so that records
        // pointing to them find a stored status.
        saved("bd_projectstatus", "id", 1010L);
        saved("bd_projectstatus", "id", 1020L);
        org = saved("bos_org", "name", "组织");
        item = saved("pmbs_budgetitem", "name", "设备费");
        project = saved("bd_project", "name", "旧名称");
        // Starting balance for every test. occupiedRecord takes 20 of it, and the approval's
        // control row carries 30 for the same org and item.
        BgControlService.setAvailable(org.getPkValue(), item.getPkValue(), new BigDecimal("100"));
    }

    /** An audited, adjust-mode approval of the project: one out row (80), one in row, one control row (30). */
    static DynamicObject approval(Object... keyValues) {
        // The defaults are applied first and keyValues last, so any caller pair overrides a
        // default, such as billstatus C or the billno LX1 that a second approval replaces with
        // LX2.
        DynamicObject approval = Fixture.bill("pmas_pro_approval");
        set(approval, "billno", "LX1", "billname", "新名称", "billstatus", "C", "pro", project, "reportorg", org,
                "department", org, "leader", saved("bos_user", "name", "张三"), "projectbugamt", new BigDecimal("80"),
                "budgetcontrolmode", "1");
        set(row(approval, "budgetout"), "outitem", item, "outitemnumber", "01", "outitemname", "设备费",
                "outbudsumamount", new BigDecimal("80"));
        set(row(approval, "budgetin"), "initem", item, "initemnumber", "02", "inbudsumamount", BigDecimal.TEN);
        set(row(approval, "controlinfoentry"), "undertakeorg", org, "ctrloutitem", item, "undertakeamt", new BigDecimal("30"));
        set(approval, keyValues);
        return Fixture.save(approval)[0];
    }

    /** The approval's budget record, occupying 20 of the item in the budget service. */
    static DynamicObject occupiedRecord(DynamicObject approval) {
        // relatebillid holds the approval's primary key as a string, and billsource names the
        // form, which link the record to its approval.
        DynamicObject record = Fixture.bill("pmco_budgetrecord");
        set(record, "relatebillid", approval.getPkValue().toString(), "billsource", "pmas_pro_approval",
                "project", project, "billstatus", "C");
        set(row(record, "realbudgetentry"), "realundertakeorg", org, "realbudgetitem", item, "realundertakeamt", new BigDecimal("20"));
        // The record is saved before requestBudget because the service takes its primary key, and
        // the occupation drops available from 100 to 80.
        Fixture.save(record);
        BgControlService.requestBudget("pmco_budgetrecord", record.getPkValue());
        return record;
    }

    static BigDecimal available() {
        // Returns 100 right after reset and lower after each occupation, for example 80 after one
        // occupiedRecord.
        return BgControlService.getAvailable(org.getPkValue(), item.getPkValue());
    }

    static DynamicObject[] find(String form, String field, Object value) {
        // Loads every record of the form whose field equals value; when nothing matches, the array
        // is empty.
        return BusinessDataServiceHelper.load(form, "", new QFilter[]{new QFilter(field, "=", value)});
    }

    static DynamicObject row(DynamicObject parent, String entry) {
        // The row is typed by the entry's own row type and appended to the parent, so it is saved
        // along with the parent.
        DynamicObject row = new DynamicObject(parent.getDynamicObjectCollection(entry).getDynamicObjectType());
        parent.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    static DynamicObject set(DynamicObject obj, Object... keyValues) {
        // Reads key/value pairs. An odd-length array fails with ArrayIndexOutOfBoundsException on
        // the last key, and a non-String key fails with ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }
}
