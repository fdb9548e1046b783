// Stand-in for the tax base library's tax applications.
package kd.taxc.bdtaxr.common.constant;

/**
 * Tax applications by app id, each with the category code of the tax it handles.
 */
public enum TaxAppEnum {
    /** Value-added tax. */
    TCVAT("tcvat", "zzs");

    private final String appid;

    private final String categoryCode;

    TaxAppEnum(String appid, String categoryCode) {
        this.appid = appid;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    /** The application with this app id, or null when there is none. */
    public static TaxAppEnum getEnumInstanceByAppid(String appid) {
        for (TaxAppEnum app : values()) {
            if (app.appid.equals(appid)) {
                return app;
            }
        }
        return null;
    }
}
