/*
 * Chooses the voucher-generation check for an entity code. Each constant binds a code to a
 * VoucherCheckUtil method taking a data object, a message builder and a string.
 * findVoucherCheckEnumByCode matches the code ignoring case and falls back to DEFAULT, so it never
 * returns null.
 */
package kd.taxc.til.formplugin.sign.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.functionalinterfaceext.ThreeConsumer;
import kd.taxc.til.formplugin.sign.VoucherCheckUtil;

/**
 * <p>生单校验枚举</p>
 *
 */
public enum VoucherCheckEnum {
    /**
     * 默认枚举
     */
    DEFAULT("default", VoucherCheckUtil::defaultCheck),
    /**
     * 销项枚举
     */
    SALE("til_sale", VoucherCheckUtil::saleCheck),
    /**
     * 转入转出枚举
     */
    IN_TRANSFER_OUT("til_in_transfer_out_bill", VoucherCheckUtil::inTransferOutCheck),
    /**
     * 进项枚举
     */
    INVOICE_TRANSFER_OUT("til_invoice_list", VoucherCheckUtil::invoiceListCheck);

    private String code;
    /**
     * Check run with the data object, the builder that collects messages, and a string argument,
     * in that order.
     */
    private ThreeConsumer<DynamicObject, StringBuilder, String> checkConsumer;

    VoucherCheckEnum(String code, ThreeConsumer<DynamicObject, StringBuilder, String> checkConsumer) {
        this.code = code;
        this.checkConsumer = checkConsumer;
    }

    public String getCode() {
        return code;
    }

    public ThreeConsumer<DynamicObject, StringBuilder, String> getCheckConsumer() {
        return checkConsumer;
    }

    /**
     * 根据code查找校验枚举对象
     *
     * @param code 校验枚举code
     * @return 校验枚举对象
     */
    public static final VoucherCheckEnum findVoucherCheckEnumByCode(String code) {
        for (VoucherCheckEnum voucherCheckEnum : VoucherCheckEnum.values()) {
            // Case-insensitive, so "TIL_SALE" selects SALE; a null code matches nothing and falls
            // through to DEFAULT.
            if (voucherCheckEnum.getCode().equalsIgnoreCase(code)) {
                return voucherCheckEnum;
            }
        }
        // Unknown codes get the default check, as does the code "default" itself through the loop.
        return DEFAULT;
    }
}
