/*
 * Warning lights of the supervision execution bill (pmfs_supervisperform), set by
 * ProjectSupervisionOp: one per row from its estimated and actual end dates, and one for the project
 * from its rows. A light is a short code, a larger code being a worse light; no light is "".
 */
package kd.pmgt.pmbs.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ProjectSupervisionHelper {

    //无预警灯
    private static final String NONE = "";
    //正常
    private static final String ON_TIME = "1";
    //到期
    private static final String DUE = "2";
    //逾期
    private static final String OVERDUE = "3";

    /**
     * 项目预警灯：未删除分录中最严重的预警灯，无分录时无预警灯
     */
    public static String getProjectWarnLight(DynamicObjectCollection performEntries) {
        String light = NONE;
        if (performEntries == null) {
            return light;
        }
        for (DynamicObject entry : performEntries) {
            String itemLight = entry.getString("itemwarninglight");
            if (!entry.getBoolean("deleted") && itemLight.compareTo(light) > 0) {
                light = itemLight;
            }
        }
        return light;
    }

    /**
     * 工作项预警灯，按日比较：完成日期（未完成时为今天）晚于预计完成日期为逾期，未完成且今天为预计完成日期为到期，其余为正常
     */
    public static String getItemWarnLight(Date estimateEndTime, Date actualEndTime) {
        if (estimateEndTime == null) {
            return NONE;
        }
        LocalDate estimate = toDay(estimateEndTime);
        LocalDate end = actualEndTime == null ? LocalDate.now() : toDay(actualEndTime);
        if (end.isAfter(estimate)) {
            return OVERDUE;
        }
        return actualEndTime == null && end.equals(estimate) ? DUE : ON_TIME;
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
