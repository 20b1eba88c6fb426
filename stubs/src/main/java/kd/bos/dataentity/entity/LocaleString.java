/*
 * Stand-in of the host platform's localized text value. The current locale is zh_CN, so getLocaleValue()
 * and toString() give the zh_CN text.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String en;
    private String zhCN;
    private String zhTW;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.zhCN = value;
    }

    public String getLocaleValue() {
        return zhCN;
    }

    public String getLocaleValue_en() {
        return en;
    }

    public String getLocaleValue_zh_CN() {
        return zhCN;
    }

    public String getLocaleValue_zh_TW() {
        return zhTW;
    }

    public void setLocaleValue_en(String value) {
        this.en = value;
    }

    public void setLocaleValue_zh_CN(String value) {
        this.zhCN = value;
    }

    public void setLocaleValue_zh_TW(String value) {
        this.zhTW = value;
    }

    @Override
    public String toString() {
        return zhCN;
    }
}
