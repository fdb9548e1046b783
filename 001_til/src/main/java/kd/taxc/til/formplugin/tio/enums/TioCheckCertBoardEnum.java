/*
 * Links each board flex-panel key to the QFilter that selects the invoices counted under that
 * panel. Some keys share the same condition, for example SEL_FLEX and DK_SEL_FLEX, or FPYR_FLEX
 * and FPYRJE_FLEX. getEnumByKey resolves a control key that carries a tab code into one of these
 * constants, and callers then read its filter through getqFilter.
 */
package kd.taxc.til.formplugin.tio.enums;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;

public enum TioCheckCertBoardEnum {

    SEL_FLEX("selflex", new QFilter("selectstatus", "=", BooleanEnum.YES.getCode())),

    SEL_CAN_FLEX("selcanflex", new QFilter("selectstatus", "!=", BooleanEnum.YES.getCode())),

    DK_SEL_FLEX("dkselflex", new QFilter("selectstatus", "=", BooleanEnum.YES.getCode())),

    DK_SEL_1_FLEX("dksel1flex", new QFilter("selectresult", "=", "1")),

    DK_NO_SEL_FLEX("dknoselflex", new QFilter("selectresult", "=", "2")),

    /**
     * Combines a selected status with a certification status of "0" or "1". The next two constants
     * split this set into "1" alone and "0" alone.
     */
    AUTH_SEL_FLEX("authselflex", new QFilter("selectstatus", "=", BooleanEnum.YES.getCode()).and(new QFilter("certstatus", "in", Arrays.asList("0","1")))),

    AUTH_SEL_AUTH_FLEX("authselauthflex", new QFilter("selectstatus", "=", BooleanEnum.YES.getCode()).and(new QFilter("certstatus", "=", "1"))),

    AUTH_NO_SEL_FLEX("authnoselflex", new QFilter("selectstatus", "=", BooleanEnum.YES.getCode()).and(new QFilter("certstatus", "=", "0"))),

    /**
     * Requires a certification status equal to the YES code, and a voucher flag of either YES or
     * NO. The following two constants narrow this to one flag value each.
     */
    ORDER_FLEX("orderflex", new QFilter("certstatus", "=", BooleanEnum.YES.getCode()).and(new QFilter("isgeneratevoucher", "in", Arrays.asList(BooleanEnum.YES.getCode(),BooleanEnum.NO.getCode())))),

    ORDER_ED_FLEX("orderedflex", new QFilter("certstatus", "=", BooleanEnum.YES.getCode()).and(new QFilter("isgeneratevoucher", "=", BooleanEnum.YES.getCode()))),

    ORDER_UN_FLEX("orderunflex", new QFilter("certstatus", "=", BooleanEnum.YES.getCode()).and(new QFilter("isgeneratevoucher", "=", BooleanEnum.NO.getCode()))),

    FPYR_FLEX("fpyrflex", new QFilter("datasources", "!=", "xz")),

    SGXZ_FLEX("sgxzflex", new QFilter("datasources", "=", "xz")),

    FPYRJE_FLEX("fpyrjeflex", new QFilter("datasources", "!=", "xz")),

    SGXZJE_FLEX("sgxzjeflex", new QFilter("datasources", "=", "xz")),

    /**
     * These two panels have no filter. A caller that reads getqFilter gets null for them and must
     * check for null before it combines the filter with others.
     */
    YGRZJE_FLEX("ygrzjeflex",null),

    DKZSE_FLEX("dkzseflex",null);

    private String flexKey;
    private QFilter qFilter;

    TioCheckCertBoardEnum(String flexKey, QFilter qFilter) {
        this.flexKey = flexKey;
        this.qFilter = qFilter;
    }

    /**
     * Strips every occurrence of code from key and then compares the remainder with each flexKey,
     * ignoring case. For example, code "zzs" with key "zzsselflex" leaves "selflex", which
     * resolves to SEL_FLEX. Returns null when nothing matches, and throws if key is null.
     */
    public static TioCheckCertBoardEnum getEnumByKey(String code, String key) {
        String tureKey = key.replace(code, "");
        for (TioCheckCertBoardEnum enums : TioCheckCertBoardEnum.values()) {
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
