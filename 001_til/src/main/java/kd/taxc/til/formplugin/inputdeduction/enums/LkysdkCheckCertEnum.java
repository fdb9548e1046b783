/*
 * Lists four passenger-transport ticket kinds. Each has a code, a list control key, a tab page
 * key, an entity name and an optional extra filter. A constant is found from its tab page key.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public enum LkysdkCheckCertEnum {
    /**
     * 航空运输电子客票行程单 旅客运输服务(含航运信息电子行程单) tdm_input_ariport
     */
    FJP("fjp", "billlistap", "fjptabpageap", "tdm_input_ariport", null),
/**
 * 列车电子客票(含铁路银联车票) tdm_input_train
 */
HCP("hcp", "billlistap1", "hcptabpageap", "tdm_input_train", null),
    /**
     * 增值税专用发票票种 旅客运输服务 tdm_input_passenger
     */
    KYP("kyp", "billlistap2", "kyptabpageap", "tdm_input_passenger", new QFilter("baseinvoicetype.number", "=", "16")),
    /**
     * 增值税普通发票票种 旅客运输服务 tdm_input_passenger
     */
    LCP("lcp", "billlistap3", "lcptabpageap", "tdm_input_passenger", new QFilter("baseinvoicetype.number", "=", "20"));
    private String code;
    private String billap;
    private String pageap;
    private String entityCode;
    /**
     * Null for FJP and HCP. KYP and LCP share the entity tdm_input_passenger and differ only by
     * this filter on baseinvoicetype.number.
     */
    private QFilter qFilter;

    LkysdkCheckCertEnum(String code, String billap, String pageap, String entityCode, QFilter qFilter) {
        this.code = code;
        this.billap = billap;
        this.pageap = pageap;
        this.entityCode = entityCode;
        this.qFilter = qFilter;
    }

    public String getCode() {
        return code;
    }


    public String getBillap() {
        return billap;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public String getPageap() {
        return pageap;
    }

    public QFilter getqFilter() {
        return qFilter;
    }
    /**
     * Matches ignoring case and throws KDBizException instead of returning null. A null pageap
     * matches no constant and also throws.
     */
    public static LkysdkCheckCertEnum getEnumByPageAp(String pageap) {
        for (LkysdkCheckCertEnum lkysdkCheckCertEnum : LkysdkCheckCertEnum.values()) {
            if (lkysdkCheckCertEnum.getPageap().equalsIgnoreCase(pageap)) {
                return lkysdkCheckCertEnum;
            }
        }
        throw new KDBizException("not support current pageap = " + pageap);
    }

    /**
     * Returns the short code, so concatenating or logging a constant yields fjp, hcp, kyp or lcp
     * rather than the constant name.
     */
    @Override
    public String toString() {
        return this.code;
    }
}
