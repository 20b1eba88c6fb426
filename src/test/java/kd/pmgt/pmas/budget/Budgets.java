/*
 * Static helpers build and save budget bills with tree rows, look up stored records by field
 * equality, and filter operation messages by level, so the budget tests can set up data and read
 * outcomes in one call. budget builds a bill with Fixture.bill, fills its tree rows and returns
 * the first element of Fixture.save. row, amount, find and messages then read from such bills or
 * from operation results.
 */
package kd.pmgt.pmas.budget;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.Fixture;

/** Budget bills and records for the budget tests (the host's part). */
final class Budgets {
    /**
     * The private constructor means the class only holds static helpers and is never instantiated.
     */
    private Budgets() {
    }

    /**
     * GregorianCalendar months start at zero, so month 0 is January: year(2024) gives midnight on
     * 1 January 2024 in the default time zone.
     */
    static Date year(int year) {
        return new GregorianCalendar(year, 0, 1).getTime();
    }

    /** A saved budget bill of the form: rows of {item number, amount} (budgetamount and itemtotalamount). */
    static DynamicObject budget(String form, DynamicObject project, String sourceType, String status, Object... rows) {
        DynamicObject bill = Fixture.bill(form);
        bill.set("billstatus", status);
        bill.set("project", project);
        bill.set("sourcetype", sourceType);
        DynamicObjectCollection tree = bill.getDynamicObjectCollection("treeentryentity");
        // Rows are read in pairs, number at i and amount at i + 1. For example, ("11", 800) gives
        // one row numbered 11, named item11, with both amounts 800. An odd count makes rows[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = new DynamicObject(tree.getDynamicObjectType());
            row.set("budgetitemnum", rows[i]);
            // The name is "item" plus the number, which is how tests spot a row in error texts,
            // such as item02.
            row.set("budgetitemname", "item" + rows[i]);
            row.set("budgetamount", amount(rows[i + 1]));
            row.set("itemtotalamount", amount(rows[i + 1]));
            tree.add(row);
        }
        // The bill returned is the first element of what save gives back, so callers edit and
        // resave that object.
        return Fixture.save(bill)[0];
    }

    static DynamicObject row(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("treeentryentity").get(index);
    }

    static BigDecimal amount(Object value) {
        // Going through toString lets both Integer 800 and String "700" become BigDecimal. A null
        // value throws NullPointerException.
        return new BigDecimal(value.toString());
    }

    /** The first stored record of the form matching key = value pairs, or null. */
    static DynamicObject find(String form, Object... keyValues) {
        // The first pair builds the filter and every later pair is ANDed onto it. Keys must be
        // Strings because of the cast, and at least one pair is needed or the index throws.
        QFilter filter = new QFilter((String) keyValues[0], "=", keyValues[1]);
        for (int i = 2; i < keyValues.length; i += 2) {
            filter.and((String) keyValues[i], "=", keyValues[i + 1]);
        }
        return BusinessDataServiceHelper.loadSingle(form, new QFilter[] {filter});
    }

    /** The texts of the messages of one level. */
    static List<String> messages(OperationResult result, String level) {
        // level.equals is called on each message's level, so messages keep their original order
        // and only exact level matches pass.
        return result.getMessages().stream().filter(m -> level.equals(m.getLevel()))
                .map(OperationResult.Message::getMessage).collect(Collectors.toList());
    }
}
