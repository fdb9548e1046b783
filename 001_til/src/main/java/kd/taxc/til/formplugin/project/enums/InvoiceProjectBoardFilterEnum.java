/*
 * Maps each flex panel key of an invoice-project board to an optional query filter and an optional
 * date field name. The two static lookups scan the constants in declaration order and return the
 * first match. They return null both for a key with no constant and for a constant whose filter or
 * field is null. For example, WGJ_FLEX has no field and YGJ_FLEX has no filter.
 */
package kd.taxc.til.formplugin.project.enums;

import kd.bos.orm.query.QFilter;

public enum InvoiceProjectBoardFilterEnum {

    /**
     * Each constant holds a panel key, a filter that may be null and a field name that may be
     * null.
     */
    YGJ_FLEX("ygjflex", null, "projectcreatetime"),
    WGJ_FLEX("wgjflex", new QFilter("projectname", "=", ""), null),
    BQYFT_FLEX("bqyftflex", new QFilter("devidestatus", "=", "1"), "devidetime"),
    WFT_FLEX("wftflex", new QFilter("devidestatus", "=", "0"), "projectcreatetime"),
    BQFB_FLEX("bqfbflex", new QFilter("splitsigns", "=", "true"), "projectcreatetime");
    private  String flexKey;
    private  QFilter qFilter;

    private  String selectField;

    InvoiceProjectBoardFilterEnum(String flexKey, QFilter qFilter, String selectField) {
        this.flexKey = flexKey;
        this.qFilter = qFilter;
        this.selectField = selectField;
    }

    public String getFlexKey() {
        return flexKey;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public String getSelectField() {
        return selectField;
    }

    public static QFilter getQFilterByFlexKey(String flexKey){
        for (InvoiceProjectBoardFilterEnum value: InvoiceProjectBoardFilterEnum.values() ) {
            // Compares starting from the stored key, so a null argument matches no constant and
            // yields null.
            if( value.getFlexKey().equals(flexKey))
                return  value.getqFilter();
        }
        return null;
    }

    public static String getFieldByFlexKey(String flexKey){
        for (InvoiceProjectBoardFilterEnum value: InvoiceProjectBoardFilterEnum.values() ) {
            if( value.getFlexKey().equals(flexKey))
                return  value.getSelectField();
        }
        return null;
    }
}
