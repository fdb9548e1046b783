/*
 * Writes the apportioned transfer-out tax of a proportion bill back onto its source invoices on
 * audit, and clears it on unaudit. callBackInfo keeps bills that are not manually registered and
 * have callback info, parses that JSON into entries with ruleId, table and sourceIds, and loads
 * the listed til_invoice_list records. On audit each invoice gets an output type and a share of
 * actualtaxamount; on unaudit both fields are reset to null. Each branch saves the invoices it
 * changed.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class InvoiceCallBackInfoService {

    private static Log logger = LogFactory.getLog(InvoiceCallBackInfoService.class);

    /**
     * 分摊的全流程
     *
     * @param bills
     */
    public void callBackInfo(DynamicObject[] bills, String operatorKey) {
        // Bills whose callbackinfo is null, empty or the literal "[]" are skipped, so a bill with
        // no linked invoices is never touched.
        Arrays.stream(bills)
                // 手工录入数据不处理
                .filter(bill -> !bill.getBoolean("manualregiste"))
                .filter(bill -> !StringUtil.isEmpty(bill.getString("callbackinfo")) && !bill.getString("callbackinfo").equals("[]"))
                .forEach(bill -> {
                    String callbackinfo = bill.getString("callbackinfo");
                    // 转出类型
                    String transferouttype = bill.getDynamicObject("transferouttype").getString("number");
                    // 比例
                    BigDecimal ratio = bill.getBigDecimal("ratio");
                    // 实际转出税额
                    BigDecimal actualtaxamount = bill.getBigDecimal("actualtaxamount");
                    // 转json
                    List<Map<String, Object>> list = SerializationUtils.fromJsonString(callbackinfo, List.class);
                    // These are counts of distinct ruleId and table values across all entries;
                    // only a single rule over a single table is written back, and anything else is
                    // only logged.
                    long ruleIdCount = list.stream().map(item -> item.get("ruleId")).distinct().count();
                    long tableCount = list.stream().map(item -> item.get("table")).distinct().count();
                    // 只有一个规则且对应一个单据类型的情况
                    if (ruleIdCount == 1 && tableCount == 1) {
                        // 获取所有的发票
                        List<Long> sourceIds = list.stream()
                                .flatMap(item -> ((List<Long>) item.get("sourceIds")).stream())
                                .collect(Collectors.toList());
                        // 一张发票几行分录
                        Map<Long, List<Long>> listMap = sourceIds.stream().collect(Collectors.groupingBy(sourceId -> sourceId));
                        // 获取所有的发票税额
                        DynamicObject[] invoiceLists = BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType("til_invoice_list"));
                        if ("audit".equals(operatorKey)) {
                            // Ascending order puts the invoice with the largest effective tax
                            // last, so that invoice absorbs the rounding difference.
                            List<DynamicObject> sortList = Arrays.stream(invoiceLists)
                                    // 按照有效税额从小到大排序
                                    .sorted(Comparator.comparing(invoice -> invoice.getBigDecimal("effective_tax_amount")))
                                    // 收集到一起
                                    .collect(Collectors.toList());
                            BigDecimal sumTotal = BigDecimal.ZERO;
                            for (int i = 0; i < sortList.size(); i++) {
                                DynamicObject invoice = sortList.get(i);
                                invoice.set("output_type", "1".equals(transferouttype) ? "2" : "5");
                                // An id listed n times in sourceIds gets n shares, so an invoice
                                // that appears in two entries counts 2; an id not found as a key
                                // counts once.
                                int factors = listMap.containsKey(invoice.getLong("id")) ? listMap.get(invoice.getLong("id")).size() : 1;
                                // Each share is factors × ratio × effective_tax_amount, rounded
                                // half-up to 2 places, e.g. 1 × 0.3 × 10.00 = 3.00.
                                BigDecimal amount = new BigDecimal(factors).multiply(ratio.multiply(invoice.getBigDecimal("effective_tax_amount"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                                // The last invoice takes the remainder, so the shares sum exactly
                                // to actualtaxamount: with ratio 0.3, taxes 10.00 and 20.00 and an
                                // actual amount of 9.10, the first gets 3.00 and the second 9.10 −
                                // 3.00 = 6.10 rather than 6.00.
                                invoice.set("real_output_amount", (i + 1 == sortList.size()) ? actualtaxamount.subtract(sumTotal).setScale(2, BigDecimal.ROUND_HALF_UP) : amount);
                                sumTotal = sumTotal.add(amount);
                            }
                            SaveServiceHelper.save(sortList.toArray(new DynamicObject[0]));
                        }
                        if ("unaudit".equals(operatorKey)) {
                            for (DynamicObject invoice : invoiceLists) {
                                // Unaudit undoes the audit write-back: both fields go back to
                                // null, whatever share was set.
                                invoice.set("output_type", null);
                                invoice.set("real_output_amount", null);
                            }
                            SaveServiceHelper.save(invoiceLists);
                        }
                    } else {
                        logger.error("call back fail:" + callbackinfo);
                    }
                });
    }
}
