// Stand-in for the VAT app's income engine: the income draft of an org's period, summed from the store's
// tcvat_income_draft records (org, taxperiod "yyyy-MM", taxamount, taxmethodtype) as the account summary sums it:
// all, the simple-levy ("4", "5") and the exempt ("3") tax amounts.
package kd.bos.host.services.tcvat;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IncomeEngineService {

    public Map<String, BigDecimal> execute(Map<String, Object> params) {
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("taxamount", BigDecimal.ZERO);
        result.put("jyzstaxamount", BigDecimal.ZERO);
        result.put("mstaxamount", BigDecimal.ZERO);
        for (DynamicObject line : Store.find("tcvat_income_draft", new QFilter[]{new QFilter("org", "=", Long.valueOf((String) params.get("org"))),
                new QFilter("taxperiod", "=", params.get("taxperiod"))})) {
            String method = line.getString("taxmethodtype");
            String key = "4".equals(method) || "5".equals(method) ? "jyzstaxamount" : "3".equals(method) ? "mstaxamount" : null;
            result.merge("taxamount", line.getBigDecimal("taxamount"), BigDecimal::add);
            if (key != null) {
                result.merge(key, line.getBigDecimal("taxamount"), BigDecimal::add);
            }
        }
        return result;
    }
}
