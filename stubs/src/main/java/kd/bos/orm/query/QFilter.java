/*
 * Stand-in of the host platform's query filter, evaluated in memory against stored records. Operators:
 * =, !=, <, <=, >, >=, in, not in (a scalar is a one-element set). and()/or() change the receiver and are
 * applied left to right. A reference compares by pk, "id" is the pk, dotted paths follow references,
 * numbers compare by value, Boolean.TRUE/FALSE equal "1"/"0", dates by time, otherwise string forms.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedIsAnd = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(Boolean.FALSE);
        return this;
    }

    /** Whether the record matches this filter and the filters joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = matches(obj.get(property));
        for (int i = 0; i < nested.size(); i++) {
            result = nestedIsAnd.get(i) ? result && nested.get(i).test(obj) : result || nested.get(i).test(obj);
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (compareOp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int cmp = compareValues(actual, value);
                switch (compareOp) {
                    case "<":
                        return cmp < 0;
                    case "<=":
                        return cmp <= 0;
                    case ">":
                        return cmp > 0;
                    case ">=":
                        return cmp >= 0;
                    default:
                        // Operators of the platform's filter such as like or is null reach this
                        // branch and throw IllegalArgumentException when test runs, whereas the
                        // platform's QFilter accepts them.
                        throw new IllegalArgumentException("Unsupported operator " + compareOp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return String.valueOf(a == null ? "" : a).equals(String.valueOf(b == null ? "" : b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return compareValues(a, b) == 0;
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    /** Orders two values: nulls first, numbers by value, dates by time, otherwise by string form. */
    public static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }
}
