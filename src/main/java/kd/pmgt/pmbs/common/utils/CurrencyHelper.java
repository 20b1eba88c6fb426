/*
 * 币别工具。
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyHelper {

    /**
     * 金额精度：币别的 amtprecision，没有币别时为 4 位。
     */
    public static int getAmountAccuracy(DynamicObject currency) {
        // A null currency falls back to 4 decimal places; otherwise amtprecision is read as an
        // int, for example 2 for a two-decimal currency.
        return currency == null ? 4 : currency.getInt("amtprecision");
    }
}
