/*
 * Stand-in of the outside budget service (BgControlService) that BudgetCtrlHelper calls. It keeps the
 * available budget per undertaking org and budget item in memory (set by the host's part). requestBudget
 * makes a budget record occupy the amounts of its realbudgetentry rows (realundertakeorg, realbudgetitem,
 * realundertakeamt), replacing what the same record held before, and throws when a balance would fall
 * below zero; returnBudget gives back what a record holds; adjustBudget raises or lowers a balance.
 */
package stub.budget;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BgControlService {

    // 可用预算：承担组织/预算项 -> 金额
    private static final Map<String, BigDecimal> AVAILABLE = new HashMap<>();
    // 各预算记录占用的金额：表单/主键 -> (承担组织/预算项 -> 金额)
    private static final Map<String, Map<String, BigDecimal>> OCCUPIED = new HashMap<>();

    private BgControlService() {
    }

    // host's part
    public static void reset() {
        AVAILABLE.clear();
        OCCUPIED.clear();
    }

    // host's part
    public static void setAvailable(Object orgId, Object itemId, BigDecimal amount) {
        AVAILABLE.put(key(orgId, itemId), amount);
    }

    public static BigDecimal getAvailable(Object orgId, Object itemId) {
        return AVAILABLE.getOrDefault(key(orgId, itemId), BigDecimal.ZERO);
    }

    /** Occupies the stored record's real budget rows, in place of what the record held before. */
    public static void requestBudget(String entityNumber, Object recordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, entityNumber);
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        for (DynamicObject row : record.getDynamicObjectCollection("realbudgetentry")) {
            DynamicObject item = row.getDynamicObject("realbudgetitem");
            String key = key(row.get("realundertakeorg_id"), row.get("realbudgetitem_id"));
            amounts.merge(key, row.getBigDecimal("realundertakeamt"), BigDecimal::add);
            names.put(key, item == null || item.getString("name").isEmpty() ? key : item.getString("name"));
        }
        String recordKey = entityNumber + "/" + recordId;
        Map<String, BigDecimal> held = OCCUPIED.getOrDefault(recordKey, new HashMap<>());
        for (Map.Entry<String, BigDecimal> entry : amounts.entrySet()) {
            BigDecimal available = AVAILABLE.getOrDefault(entry.getKey(), BigDecimal.ZERO)
                    .add(held.getOrDefault(entry.getKey(), BigDecimal.ZERO));
            if (available.compareTo(entry.getValue()) < 0) {
                throw new KDBizException(String.format("预算项“%1$s”可用预算%2$s不足，本次占用%3$s。",
                        names.get(entry.getKey()), available, entry.getValue()));
            }
        }
        give(held);
        amounts.forEach((key, amount) -> AVAILABLE.merge(key, amount.negate(), BigDecimal::add));
        OCCUPIED.put(recordKey, amounts);
    }

    /** Gives back whatever the record occupies. */
    public static void returnBudget(String entityNumber, Object recordId) {
        Map<String, BigDecimal> held = OCCUPIED.remove(entityNumber + "/" + recordId);
        if (held != null) {
            give(held);
        }
    }

    /** Raises (positive amount) or lowers (negative amount) the available budget. */
    public static void adjustBudget(Object orgId, Object itemId, BigDecimal amount) {
        AVAILABLE.merge(key(orgId, itemId), amount, BigDecimal::add);
    }

    private static void give(Map<String, BigDecimal> held) {
        held.forEach((key, amount) -> AVAILABLE.merge(key, amount, BigDecimal::add));
    }

    private static String key(Object orgId, Object itemId) {
        return orgId + "/" + itemId;
    }
}
