/*
 * Row checks with the signature (row, message, operation key) that the list plugin calls for each
 * selected bill before a voucher operation. A check adds only when the key is generatevoucher;
 * otherwise the row passes. A failing row adds one line ending with the platform line separator,
 * and the plugin splits on it to count failures. The first three checks reject rows whose
 * generated flag is "1" and differ in the fields read. inTransferOutCheck rejects pending
 * allocation or zero-amount entries.
 */
package kd.taxc.til.formplugin.sign;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class VoucherCheckUtil {
    /**
     * Operation key for generating vouchers; it is the only key any check reacts to.
     */
    public static final String GENERATE_VOUCHER = "generatevoucher";
    public static final String IS_GENERATE_VOUCHER = "isgeneratevoucher";
    /**
     * Generated flag field used by invoice list rows, in place of isgeneratevoucher.
     */
    public static final String INVOICE_IS_GENERATE_VOUCHER = "isvoucher";

    /**
     * A flag equal to "1" marks the row as already generated. For example, code 011 with number 22
     * adds one line naming both, and a null flag passes.
     */
    public static final void defaultCheck(DynamicObject dy, StringBuilder message, String itemKey) {
        String isgeneratevoucher = dy.getString(IS_GENERATE_VOUCHER);
        String invoiceCode = dy.getString("invoiceCode");
        String invoiceNo = dy.getString("invoiceNo");
        String separator = System.getProperty("line.separator");
        if (GENERATE_VOUCHER.equals(itemKey)
                && StringUtils.equals("1", isgeneratevoucher)) {
            message.append(String.format(ResManager.loadKDString("发票代码【%1$s】发票号码【%2$s】已生成凭证，请重新选择。", "VoucherCheckUtil_0", "taxc-til-formplugin",
                    new Object[0]), invoiceCode, invoiceNo)).append(separator);
        }
    }

    /**
     * Same rule as defaultCheck, reading the isvoucher, invoice_code and invoice_no fields.
     */
    public static final void invoiceListCheck(DynamicObject dy, StringBuilder message, String itemKey) {
        String isgeneratevoucher = dy.getString(INVOICE_IS_GENERATE_VOUCHER);
        String invoiceCode = dy.getString("invoice_code");
        String invoiceNo = dy.getString("invoice_no");
        String separator = System.getProperty("line.separator");
        if (GENERATE_VOUCHER.equals(itemKey)
                && StringUtils.equals("1", isgeneratevoucher)) {
            message.append(String.format(ResManager.loadKDString("发票代码【%1$s】发票号码【%2$s】已生成凭证，请重新选择。", "VoucherCheckUtil_0", "taxc-til-formplugin",
                    new Object[0]), invoiceCode, invoiceNo)).append(separator);
        }
    }

    /**
     * Same generated-flag rule, naming the row by its billno.
     */
    public static void saleCheck(DynamicObject dy, StringBuilder message, String itemKey) {
        String isgeneratevoucher = dy.getString(IS_GENERATE_VOUCHER);
        String code = dy.getString("billno");
        String separator = System.getProperty("line.separator");
        if (GENERATE_VOUCHER.equals(itemKey)
                && StringUtils.equals("1", isgeneratevoucher)) {
            message.append(String.format(ResManager.loadKDString("编码【%s】已生成凭证，请重新选择。", "VoucherCheckUtil_3", "taxc-til-formplugin",
                    new Object[0]), code)).append(separator);
        }
    }

    public static void inTransferOutCheck(DynamicObject dy, StringBuilder message, String itemKey) {
        if (GENERATE_VOUCHER.equals(itemKey)) {
            // Adds nothing once the message has content, so this check puts at most one line into
            // a batch's message.
            if(message.length() > 0){
                return;
            }
            String separator = System.getProperty("line.separator");
            String allocatestate = dy.getString("allocatestate");
            // Allocate state "2" marks a record waiting for allocation, and the row fails before
            // its entries are read.
            if ("2".equals(allocatestate)) {
                message.append(ResManager.loadKDString("选中数据中包含待分摊的登记记录，请重新选择。", "VoucherCheckUtil_6", "taxc-til-formplugin",
                        new Object[0])).append(separator);
                return;
            }
            DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("entryentity");
            if (entryCol != null && entryCol.size() > 0) {
                for (DynamicObject entryObject : entryCol) {
                    BigDecimal amount = entryObject.getBigDecimal("amount");
                    // compareTo ignores scale, so 0 and 0.00 both count as zero, and the first
                    // such entry fails the row.
                    if (amount.compareTo(BigDecimal.ZERO)==0) {
                        message.append(ResManager.loadKDString("选中数据中包含进项转出税额为0的数据，请重新选择。", "VoucherCheckUtil_7", "taxc-til-formplugin",
                                new Object[0])).append(separator);
                        return;
                    }
                }
            }
        }
    }
}
