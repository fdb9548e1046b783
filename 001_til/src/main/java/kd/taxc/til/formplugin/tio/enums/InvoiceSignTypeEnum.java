/*
 * Maps each invoice sign-in type code to the form keys of its sign-in popup and its detail popup.
 * The manual type has an empty detail key. The static exists check answers whether a code string
 * matches any constant.
 */
package kd.taxc.til.formplugin.tio.enums;

import java.util.Arrays;
import java.util.Optional;

public enum InvoiceSignTypeEnum {

    /**
     * 增值税发票批量签收
     */
    invoicesign("invoicesign", "til_in_transfer_out_pop", "til_in_transfer_out_det"),
    /**
     * 增值税发票手动签收
     */
    manualsign("manualsign", "til_in_transfer_out_hand", ""),
    /**
     * 电子发票批量签收
     */
    einvoicesign("einvoicesign", "til_e_invoice_sign_pop", "til_e_invoice_detail_pop"),
    /**
     * 航空运输电子客票行程单批量签收
     */
    airsign("airsign", "til_air_sign_pop", "til_air_detail_pop"),
    /**
     * 铁路电子发票批量签收
     */
    trainsign("trainsign", "til_train_sign_pop", "til_train_detail_pop"),
    /**
     * 公路发票批量签收
     */
    transportsign("transportsign", "til_transport_sign_pop", "til_transport_detail_pop");

    private String type;
    private String signPop;
    private String detailPop;

    /**
     * Stores the type code, sign-in popup key and detail popup key exactly as given.
     */
    InvoiceSignTypeEnum(String type, String signPop, String detailPop) {
        this.type = type;
        this.signPop = signPop;
        this.detailPop = detailPop;
    }

    public String getType() {
        return type;
    }

    public String getSignPop() {
        return signPop;
    }

    public String getDetailPop() {
        return detailPop;
    }

    /**
     * Streams the constants and compares each type code with equals, so matching is
     * case-sensitive. A null argument is not a match and returns false.
     */
    public static Boolean exists(String type) {
        Optional<InvoiceSignTypeEnum> first = Arrays.stream(InvoiceSignTypeEnum.values()).filter(s -> s.getType().equals(type)).findFirst();
        return first.isPresent();
    }
}
