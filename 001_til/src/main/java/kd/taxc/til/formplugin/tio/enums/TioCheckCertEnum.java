/*
 * Describes the three input-invoice tabs of a check-and-certify page. Each constant holds its
 * code, the list control key, the tab page key and the entity it queries. getEnumByPageAp turns a
 * tab page key back into its constant.
 */
package kd.taxc.til.formplugin.tio.enums;

import kd.bos.exception.KDBizException;

public enum TioCheckCertEnum {

    ZZS("zzs", "billlistap", "zzszytabpageap", "tdm_invoice_input"),
    TXF("txf", "billlistap1", "txftabpageap", "tdm_input_transit_inv"),
    JDC("jdc", "billlistap2", "jdcxstytabpageap", "tdm_input_vehicle_invoice");

    private String code;
    private String billap;
    private String pageap;
    private String entityCode;

    TioCheckCertEnum(String code, String billap, String pageap, String entityCode) {
        this.code = code;
        this.billap = billap;
        this.pageap = pageap;
        this.entityCode = entityCode;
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

    /**
     * Matches the page key case-insensitively against each constant. When no constant matches, it
     * throws a KDBizException that carries the key, instead of returning null.
     */
    public static TioCheckCertEnum getEnumByPageAp(String pageap) {
        for (TioCheckCertEnum tioCheckCertEnum : TioCheckCertEnum.values()) {
            if (tioCheckCertEnum.getPageap().equalsIgnoreCase(pageap)) {
                return tioCheckCertEnum;
            }
        }
        throw new KDBizException("not support current pageap = " + pageap);
    }
}
