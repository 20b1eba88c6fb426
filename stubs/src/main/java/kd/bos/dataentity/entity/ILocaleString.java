/*
 * Stand-in of the host platform's localized text: one value per language, the current locale being zh_CN.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    String getLocaleValue_en();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();
}
