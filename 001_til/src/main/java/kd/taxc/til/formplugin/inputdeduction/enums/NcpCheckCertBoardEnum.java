/*
 * Maps each board panel key to the filter that panel applies on datasources. The plain and amount
 * panels split records into those equal to xz and all others. YGRZJE_FLEX and DKZSE_FLEX carry no
 * filter, so callers must allow a null filter.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import kd.bos.orm.query.QFilter;

public enum NcpCheckCertBoardEnum {
    FPYR_FLEX("fpyrflex", new QFilter("datasources", "!=", "xz")),
    SGXZ_FLEX("sgxzflex", new QFilter("datasources", "=", "xz")),
    FPYRJE_FLEX("fpyrjeflex", new QFilter("datasources", "!=", "xz")),
    SGXZJE_FLEX("sgxzjeflex", new QFilter("datasources", "=", "xz")),
    YGRZJE_FLEX("ygrzjeflex", null),
    DKZSE_FLEX("dkzseflex", null),
    ;

    /**
     * 面板控件标识
     */
    private String flexKey;

    /**
     * 面板对应的过滤条件
     */
    private QFilter qFilter;

    NcpCheckCertBoardEnum(String flexKey, QFilter qFilter) {
        this.flexKey = flexKey;
        this.qFilter = qFilter;
    }

    /**
     * Removes code from key and matches the remainder, ignoring case, against the flex keys. For
     * example, code ncp with key ncpsgxzflex gives SGXZ_FLEX. Returns null when no panel fits.
     */
    public static NcpCheckCertBoardEnum getEnumByKey(String code, String key) {
        String tureKey = key.replace(code, "");
        for (NcpCheckCertBoardEnum enums : NcpCheckCertBoardEnum.values()) {
            if (enums.getFlexKey().equalsIgnoreCase(tureKey)) {
                return enums;
            }
        }
        return null;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public String getFlexKey() {
        return flexKey;
    }
}
