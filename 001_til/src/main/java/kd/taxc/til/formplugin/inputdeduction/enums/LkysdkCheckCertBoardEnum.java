/*
 * Ties each board panel key to the filter on taxperioddate that the panel applies. SEL_FLEX and
 * AUTH_SEL_FLEX share the not-null filter, and SEL_CAN_FLEX takes the null one.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import kd.bos.orm.query.QFilter;

public enum LkysdkCheckCertBoardEnum {
    SEL_FLEX("selflex", QFilter.isNotNull("taxperioddate")),
    SEL_CAN_FLEX("selcanflex", QFilter.isNull("taxperioddate")),
    AUTH_SEL_FLEX("authselflex", QFilter.isNotNull("taxperioddate"));
    private String flexKey;
    private QFilter qFilter;

    private String filterType;

    LkysdkCheckCertBoardEnum(String flexKey, QFilter qFilter) {
        this.flexKey = flexKey;
        this.qFilter = qFilter;
    }

    /**
     * Removes every occurrence of code from key and matches what is left, ignoring case, against
     * the flex keys. For example, code fjp with key fjpselflex gives SEL_FLEX. Returns null when
     * nothing matches.
     */
    public static LkysdkCheckCertBoardEnum getEnumByKey(String code, String key) {
        String tureKey = key.replace(code, "");
        for (LkysdkCheckCertBoardEnum enums : LkysdkCheckCertBoardEnum.values()) {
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
