/*
 * Validates each imported input-tax transfer-out row and fills in the bill fields the import file
 * does not carry. beforeImportData first checks required header fields and first-entry fields. It
 * then maps the invoice type name to a code and picks the ordinary or special invoice pool. It
 * checks that the invoice exists there and that the row's tax, added to amounts already
 * transferred out, stays within the invoice's deductible tax. Only a row with no log entries gets
 * its organizations, invoice id, generated bill number and fixed flags set. invoiceType,
 * currentInvoice and the running sum are instance state, so one row's check depends on rows
 * already handled by the same instance.
 */
package kd.taxc.til.formplugin.tio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

@SuppressWarnings({"rawtypes", "deprecation", "serial"})
public class InTransferOutImportPlugin implements IImportPlugin {
    // Invoice pool entity for type code 1; validateInvCodeNo selects it.
    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";
    // Invoice pool entity shared by type codes 2 and 4.
    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    // Entity of the bill being imported, used both for code-rule numbering and for summing amounts
    // already transferred out.
    private static final String TIL_IN_TRANSFER_OUT_BILL = "til_in_transfer_out_bill";

    // Type code set by validateInvTypeName: "1", "2", "4", or null when the name matches none; it
    // is cleared at the start of each row's check.
    private String invoiceType = null;
    // Invoice entity chosen from invoiceType in validateInvCodeNo; validateAmount and
    // beforeImportData read it only after that choice was made for the current row.
    private String currentInvoice = null;
    // Running transferred-out tax per invoice, keyed "code-number", seeded from saved bills the
    // first time an invoice is seen and raised by each accepted row. Example: saved 30, effective
    // 100, rows of 50 then 40: after the first row the sum is 80, the second gives 120 > 100 and
    // is logged, and the sum stays 80.
    private  HashMap<Object, BigDecimal> sumAmount = new HashMap<>();

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        //数据校验
        if (validateMustInput(data, importlogs)) return false; //如果必输未录入，直接返回
        // Errors from validateInvTypeName and its callees are reported only by adding log entries,
        // so the list itself is checked next instead of a return value.
        validateInvTypeName(data, importlogs); //校验发票类型、发票代码号码及税额
        if (!importlogs.isEmpty()) return false; //有错误返回false，不进入数据库
        //查询主体信息
        DynamicObjectCollection query = QueryServiceHelper.query(currentInvoice, "id,tax_org,tax_org.number,org,org.number", new QFilter[]{
                new QFilter("invoice_code", "=", data.get("invoicecode")),
                new QFilter("invoice_no", "=", data.get("invoiceno")),});
        //纳税主体
        HashMap<Object, Object> taxorg = new HashMap<>();
        // Reference fields are passed as maps whose importprop names the lookup key, so the
        // importer resolves the tax organization by its number.
        taxorg.put("importprop", "number");
        // The first invoice matching code and number supplies both organizations;
        // validateInvCodeNo has already found at least one such record.
        taxorg.put("number", query.get(0).get("tax_org.number"));
        data.put("org", taxorg);
        //核算主体
        HashMap<Object, Object> org = new HashMap<>();
        org.put("importprop", "number");
        org.put("number", query.get(0).get("org.number"));
        data.put("checkorg", org);
        //单据编号
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL));
        data.put("billno", getNumber(bill));
        //签票金额signamount 分录：amount
        Object amount = ((JSONObject) ((JSONArray) data.get("entryentity")).get(0)).get("amount");
        data.put("signamount", amount);
        //签票类型：1
        data.put("signtype", "1");
        //项目类型：1
        data.put("projecttype", "1");
        //分摊标记：1
        data.put("allocatestate", "1");
        //数据来源：3
        data.put("datasource", "3");
        //发票id invoiceid 查询信息：id
        data.put("invoiceid", query.get(0).get("id"));
        //操作project:查看
        data.put("look", ResManager.loadKDString("查看", "InTransferOutImportPlugin_0", "taxc-til-formplugin"));
        // The sign type follows the pool chosen earlier: the ordinary pool gives electronic
        // invoice signing, and the special pool, used for codes 2 and 4, gives invoice signing.
        if (RIM_INV_ORDINARY.equals(currentInvoice)) {
            //发票签票类型
            data.put("invoicesigntype", InvoiceSignTypeEnum.einvoicesign);
        } else if (RIM_INV_SPECIAL.equals(currentInvoice)) {
            data.put("invoicesigntype", InvoiceSignTypeEnum.invoicesign);
        }
        //是否凭证号："false"
        data.put("isvoucher", "false");
        // The modifier is resolved by id, taken from the user of the current request.
        HashMap<Object, Object> modifier = new HashMap<>();
        modifier.put("importprop", "id");
        modifier.put("id", RequestContext.get().getCurrUserId());
        data.put("modifier",modifier);

        // All checks have passed by now, so the interface's default decides the result.
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    // Asks the code rule service for the next number of the transfer-out bill; it is called once
    // for each row that passes validation.
    private String getNumber(DynamicObject dynamicObject) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(TIL_IN_TRANSFER_OUT_BILL, dynamicObject, null);
    }

    // Adds one log entry per missing required field. The header fields are invoice code, number,
    // type and transfer period; the entry fields are type and tax amount. Returns true when the
    // log list is non-empty after these checks.
    private boolean validateMustInput (Map<String, Object> data, List<ImportLog> importlogs){
        if (null == data.get("invoicecode")) {
            importlogs.add(new ImportLog(ResManager.loadKDString("【发票代码】字段尚未录入", "InTransferOutImportPlugin_1", "taxc-til-formplugin")));
        }
        if (null == data.get("invoiceno")) {
            importlogs.add(new ImportLog(ResManager.loadKDString("【发票号码】字段尚未录入", "InTransferOutImportPlugin_2", "taxc-til-formplugin")));
        }
        if (null == data.get("invoicetype")) {
            importlogs.add(new ImportLog(ResManager.loadKDString("【发票类型】字段尚未录入", "InTransferOutImportPlugin_3", "taxc-til-formplugin")));
        }
        if (null == data.get("transferdate")) {
            importlogs.add(new ImportLog(ResManager.loadKDString("【转出所属税期】字段尚未录入", "InTransferOutImportPlugin_4", "taxc-til-formplugin")));
        }
        //分录必录字段
        Object type = ((JSONObject) ((JSONArray) data.get("entryentity")).get(0)).get("type");
        Object amount = ((JSONObject) ((JSONArray) data.get("entryentity")).get(0)).get("amount");
        if (null == type) {
            importlogs.add(new ImportLog(ResManager.loadKDString("【进项转出类型】字段尚未录入", "InTransferOutImportPlugin_5", "taxc-til-formplugin")));
        }
        if (null == amount) {
            importlogs.add(new ImportLog(ResManager.loadKDString("【进项转出税额】字段尚未录入", "InTransferOutImportPlugin_6", "taxc-til-formplugin")));
        }
        if (!importlogs.isEmpty()) return true;
        return false;
    }

    private void validateInvTypeName(Map<String, Object> data, List<ImportLog> importlogs) {
        // String.valueOf turns a missing name into the text "null", which matches none of the
        // three localized names and is logged as a wrong type.
        String name = String.valueOf(((Map) data.get("invoicetype")).get("name"));
        // Cleared so that a code from an earlier row cannot carry over to this row.
        invoiceType = null;
        if (ResManager.loadKDString("增值税电子普通发票", "InTransferOutImportPlugin_11", "taxc-til-formplugin").equals(name)) {
            invoiceType = "1";
        } else if (ResManager.loadKDString("增值税电子专用发票", "InTransferOutImportPlugin_12", "taxc-til-formplugin").equals(name)) {
            invoiceType = "2";
        } else if (ResManager.loadKDString("纸质增值税专用发票", "InTransferOutImportPlugin_13", "taxc-til-formplugin").equals(name)) {
            // Paper special invoices get code 4, and the row's invoicetype is replaced by a lookup
            // on the general special VAT invoice name, so the bill stores that type.
            invoiceType = "4";
            //纸质专票按增值税专用发票的名称导入
            HashMap<Object, Object> invoiceTypeMap = new HashMap<>();
            invoiceTypeMap.put("importprop", "name");
            invoiceTypeMap.put("name", ResManager.loadKDString("增值税专用发票", "InTransferOutImportPlugin_14", "taxc-til-formplugin"));
            data.put("invoicetype",invoiceTypeMap);
        }
        //校验发票代码和发票号是否存在
        if (null != invoiceType && !invoiceType.isEmpty()) validateInvCodeNo(data, importlogs);
        else importlogs.add(new ImportLog(ResManager.loadKDString("【发票类型】填写错误", "InTransferOutImportPlugin_7", "taxc-til-formplugin")));
    }

    private void validateInvCodeNo(Map<String, Object> data, List<ImportLog> importlogs) {
        // Code 1 uses the ordinary pool; codes 2 and 4 share the special pool.
        if ("1".equals(invoiceType)) {
            currentInvoice = RIM_INV_ORDINARY;
        } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
            currentInvoice = RIM_INV_SPECIAL;
        }
        DynamicObjectCollection query = QueryServiceHelper.query(currentInvoice, "id,invoice_code,invoice_no", new QFilter[]{
                new QFilter("invoice_code", "=", data.get("invoicecode")),
                new QFilter("invoice_no", "=", data.get("invoiceno")),
        });
        // An unknown code and number pair is logged with both values, and the amount check is
        // skipped.
        if (query.isEmpty()) {
            importlogs.add(new ImportLog(String.format(ResManager.loadKDString("进项全票池不存在发票代码为%s，发票号码为%s的发票，请查看并重试", "InTransferOutImportPlugin_8", "taxc-til-formplugin"), data.get("invoicecode"), data.get("invoiceno"))));
        } else {
            //校验转出税额是否大于签票
            validateAmount(data, importlogs);
        }
    }

    // Checks the row's tax plus all earlier transfer-outs for the same invoice against
    // effective_tax_amount; the running sum grows only when the row passes.
    private void validateAmount(Map<String, Object> data, List<ImportLog> importlogs) {
        DynamicObjectCollection query = QueryServiceHelper.query(currentInvoice, "effective_tax_amount", new QFilter[]{
                new QFilter("invoice_code", "=", data.get("invoicecode")),
                new QFilter("invoice_no", "=", data.get("invoiceno")),
        });
        //可抵扣税额
        BigDecimal effectiveAmount = query.get(0).getBigDecimal("effective_tax_amount");
        // The cache key joins code and number with a hyphen, so rows for the same invoice share
        // one running total.
        String codeAndNo = data.get("invoicecode") + "-" + data.get("invoiceno");
        //按发票代码-号码缓存已转出税额
        if (null == sumAmount.get(codeAndNo)) {
            //查询出当前code和no在数据库存有多少已签金额
            DynamicObjectCollection recordAmount = QueryServiceHelper.query(TIL_IN_TRANSFER_OUT_BILL, "entryentity.amount", new QFilter[]{
                    new QFilter("invoicecode", "=", data.get("invoicecode")),
                    new QFilter("invoiceno", "=", data.get("invoiceno")),
            });
            BigDecimal tempAmount = BigDecimalUtil.toBigDecimal("0");
            // Adds the amount of every saved bill entry with this invoice code and number to get
            // the starting total.
            for (DynamicObject dynamicObject : recordAmount) {
                tempAmount = BigDecimalUtil.addObject(tempAmount, dynamicObject.getBigDecimal("entryentity.amount"));
            }
            sumAmount.put(codeAndNo, tempAmount);
        }
        //获取当前这条金额
        BigDecimal oneAmount = BigDecimalUtil.toBigDecimal(((JSONObject) ((JSONArray) data.get("entryentity")).get(0)).get("amount"));
        // A negative amount is logged and returns before the sum, so it never lowers the total;
        // zero passes.
        if (BigDecimalUtil.toBigDecimal("0").compareTo(oneAmount) > 0) {
            importlogs.add(new ImportLog(ResManager.loadKDString("进项转出税额不得小于零", "InTransferOutImportPlugin_9", "taxc-til-formplugin")));
            return;
        }
        //加上历史加和的金额
        BigDecimal currentAmount = BigDecimalUtil.addObject(oneAmount, sumAmount.get(codeAndNo));
        // A total equal to the effective amount is accepted; only a strictly larger total is
        // logged, and the rejected amount is not added to the cache.
        if (currentAmount.compareTo(effectiveAmount) > 0) {
            importlogs.add(new ImportLog(String.format(ResManager.loadKDString("发票代码为%s，发票号码为%s的发票，进项转出税额不得大于可抵扣税额", "InTransferOutImportPlugin_10", "taxc-til-formplugin"), data.get("invoicecode"), data.get("invoiceno"))));
        } else {
            sumAmount.put(codeAndNo, currentAmount);
        }
    }
}
