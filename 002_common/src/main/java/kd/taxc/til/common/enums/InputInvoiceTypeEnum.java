/*
 * Enumerates input invoice kinds, each pairing a numeric code with a localized display name, the
 * list of codes it covers and a QFilter on deduction, authentication or status fields.
 * getInvoiceType scans the constants in declaration order to map a code back to its kind. The
 * other getters expose the code list and filter as stored, so queries can select every code a kind
 * covers and apply its conditions.
 */
package kd.taxc.til.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.til.common.util.MultiLangEnumBridge;

public enum InputInvoiceTypeEnum {
    /**
     * This code list holds two codes, so filtering by the list matches both, while getInvoiceType
     * still matches only the first.
     */
    SPECIAL_ELECTRON(961639304377984000L, new MultiLangEnumBridge("增值税专用发票", "InputInvoiceTypeEnum_0", "taxc-til-common"), Arrays.asList(961639304377984000L, 961640097369875456L), new QFilter("deduction_purpose", "=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1", "2", "3")))),
    ORDINARY_ELECTRON(961634333825754112L, new MultiLangEnumBridge("电子普通发票", "InputInvoiceTypeEnum_1", "taxc-til-common"), Collections.singletonList(961634333825754112L), new QFilter("transport_deduction", "=", "1")),
    TOLL_ELECTRON(961642468384760832L, new MultiLangEnumBridge("通行费发票", "InputInvoiceTypeEnum_2", "taxc-til-common"), Collections.singletonList(961642468384760832L), new QFilter("deduction_purpose", "=", "1")),
    MOTOR_INVOICE(961641829533496320L, new MultiLangEnumBridge("机动车销售统一发票", "InputInvoiceTypeEnum_3", "taxc-til-common"), Collections.singletonList(961641829533496320L), new QFilter("deduction_purpose", "=", "1")),
    TRAIN_INVOICE(961640926684439552L, new MultiLangEnumBridge("火车/高铁票", "InputInvoiceTypeEnum_4", "taxc-til-common"), Collections.singletonList(961640926684439552L), new QFilter("transport_deduction", "=", "1")),
    AIR_INVOICE(961641064953820160L, new MultiLangEnumBridge("飞机票", "InputInvoiceTypeEnum_5", "taxc-til-common"), Collections.singletonList(961641064953820160L), new QFilter("transport_deduction", "=", "1")),
    TRANSPORT_INVOICE(961642651029877760L, new MultiLangEnumBridge("汽车票", "InputInvoiceTypeEnum_6", "taxc-til-common"), Collections.singletonList(961642651029877760L), new QFilter("transport_deduction", "=", "1")),
    SHIP_INVOICE(961642939052733440L, new MultiLangEnumBridge("轮船票", "InputInvoiceTypeEnum_8", "taxc-til-common"), Collections.singletonList(961642939052733440L), new QFilter("transport_deduction", "=", "1")),
    /**
     * Adds an invoice_status equal to "0" condition to the same deduction and authentication
     * conditions as SPECIAL_ELECTRON.
     */
    IM_INV_ELECTRIC_SPECIAL(1376129725579325440L, new MultiLangEnumBridge("全电专票 ", "InputInvoiceTypeEnum_7", "taxc-til-common"), Collections.singletonList(1376129725579325440L), new QFilter("deduction_purpose", "=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1", "2", "3"))).and("invoice_status", "=", "0"));

    /**
     * Single code matched by getInvoiceType; in every constant it is also the first entry of
     * codeList.
     */
    private Long code;

    private MultiLangEnumBridge bridge;

    private List<Long> codeList;

    /**
     * Built once when the enum initializes and returned as is by getFilter.
     */
    private QFilter filter;

    InputInvoiceTypeEnum(Long code, MultiLangEnumBridge bridge, List<Long> codeList, QFilter filter) {
        this.code = code;
        this.codeList = codeList;
        this.bridge = bridge;
        this.filter = filter;
    }

    /**
     * Linear scan using Long.equals, so both an unknown code and a null argument return null
     * rather than throwing.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum invoiceType : values()) {
            if (invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }

    public Long getCode() {
        return this.code;
    }

    /**
     * Resolved through the bridge on each call rather than stored as a string.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public List<Long> getCodeList() {
        return this.codeList;
    }

    public QFilter getFilter() {
        return this.filter;
    }
}
