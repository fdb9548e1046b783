// Stand-in for the VAT app's engine run: writes an org's account summary for a period (tcvat_account_summary: org,
// taxperiod "yyyy-MM", taxmethodtype, taxamount), one row per tax method type, summed from the store's
// tcvat_income_draft records of that org and period; the period's earlier summary rows are replaced.
package kd.bos.host.services.tcvat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RunEngineService {

    public void execute(Map<String, Object> params) {
        QFilter[] filters = {new QFilter("org", "=", Long.valueOf((String) params.get("org"))), new QFilter("taxperiod", "=", params.get("taxperiod"))};
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject line : Store.find("tcvat_income_draft", filters)) {
            sums.merge(line.getString("taxmethodtype"), line.getBigDecimal("taxamount"), BigDecimal::add);
        }
        List<Object> old = new ArrayList<>();
        for (DynamicObject row : Store.find("tcvat_account_summary", filters)) {
            old.add(row.getPkValue());
        }
        Store.delete("tcvat_account_summary", old);
        for (Map.Entry<String, BigDecimal> e : sums.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tcvat_account_summary");
            row.set("org", filters[0].getValue());
            row.set("taxperiod", params.get("taxperiod"));
            row.set("taxmethodtype", e.getKey());
            row.set("taxamount", e.getValue());
            Store.save(new DynamicObject[]{row});
        }
    }
}
