// Stand-in for the VAT app's transfer-out proportion service. From the params and the store it gives the input tax to
// apportion (the effective tax of the org's til_invoice_list invoices dated in the period), the total sales and the
// sales of the simple-levy and exempt projects (from the income amounts given), and leaves the invoices it used in
// the VAT app cache under the bill number, as callback info [{ruleId, table, sourceIds}].
package kd.bos.host.services.tcvat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TransferOutProportionService {

    @SuppressWarnings("unchecked")
    public Map<String, BigDecimal> getAmount(Map<String, Object> params) {
        long org = Long.parseLong((String) params.get("org"));
        Date start = DateUtils.stringToDate((String) params.get("startDate"));
        Date end = DateUtils.getDayLast(DateUtils.stringToDate((String) params.get("endDate")));
        BigDecimal unableDeductTax = BigDecimal.ZERO;
        List<Long> sourceIds = new ArrayList<>();
        for (DynamicObject invoice : Store.find("til_invoice_list", new QFilter[]{new QFilter("tax_org", "=", org),
                new QFilter("invoice_date", ">=", start), new QFilter("invoice_date", "<=", end)})) {
            unableDeductTax = unableDeductTax.add(invoice.getBigDecimal("effective_tax_amount"));
            sourceIds.add(invoice.getLong("id"));
        }
        Map<String, BigDecimal> income = (Map<String, BigDecimal>) params.get("incomeamount");
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("unablededucttax", unableDeductTax);
        result.put("totalsales", amount(income, "taxamount"));
        result.put("projectsales", amount(income, "jyzstaxamount").add(amount(income, "mstaxamount")));
        Object ruleId = null;
        for (DynamicObject rule : RuleUtils.getSharingAndOrgRules(org, RuleTypeEnum.APPORTION, "ybnsr", "nssb").get(RuleTypeEnum.APPORTION)) {
            if (rule.getString("wfhfzclx").equals(params.get("transferouttype"))) {
                ruleId = rule.getPkValue();
                break;
            }
        }
        Map<String, Object> callback = new LinkedHashMap<>();
        callback.put("ruleId", ruleId);
        callback.put("table", "til_invoice_list");
        callback.put("sourceIds", sourceIds);
        AppCache.get("tcvat").put((String) params.get("billno"), Collections.singletonList(callback));
        return result;
    }

    private static BigDecimal amount(Map<String, BigDecimal> income, String key) {
        return income == null || income.get(key) == null ? BigDecimal.ZERO : income.get(key);
    }
}
