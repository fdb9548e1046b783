/*
 * Imports customs payment rows through InCustomsPaymentImportPlugin on the host and checks what
 * the saved bill holds and which rows are refused. Each test starts from a cleared store that
 * holds one organization numbered ORG-1, so a row naming any other number has no org to resolve.
 * Importing the same payment number a second time is expected to be logged as a duplicate, and the
 * bill count stays at one.
 */
package kd.taxc.til.formplugin.customs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class InCustomsPaymentImportPluginTest {

    @BeforeEach
    void clear() {
        // The store is emptied before the org is saved, so each test counts only the bills it
        // imports itself.
        Store.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-1");
        SaveServiceHelper.save(new DynamicObject[]{org});
    }

    /**
     * Builds one import row. The org is referenced by a nested map that holds only its number, and
     * the payment item list is empty, so any item on the saved bill comes from the import.
     */
    private static Map<String, Object> row(String orgNumber, String code) {
        Map<String, Object> row = new HashMap<>();
        row.put("org", Collections.singletonMap("number", orgNumber));
        row.put("specialtaxcode", code);
        row.put("period", "2026-03");
        row.put("customspayitems", new ArrayList<>());
        return row;
    }

    @Test
    void importFillsTheBillAndSkipsUnknownOrgsAndDuplicates() {
        Map<String, Object> option = Collections.singletonMap("importtype", "new");
        List<ImportLog> logs = Host.importData("tdm_customs_payment", new InCustomsPaymentImportPlugin(),
                Arrays.asList(row("ORG-1", "C-1"), row("ORG-X", "C-2")), option);
        // Only ORG-1 exists, so the ORG-X row gives the first log entry and no bill, while the
        // ORG-1 row is saved.
        assertEquals("税务组织数据不存在：组织 # org.number“ORG-X”", logs.get(0).getMsg());

        DynamicObject bill = BusinessDataServiceHelper.load("tdm_customs_payment", "*", null)[0];
        assertEquals("income", bill.getString("datasource"));
        assertFalse(bill.getString("sourcesystem").isEmpty());
        assertEquals("C-1", bill.getString("billno"));
        assertEquals("ORG-1", bill.getDynamicObject("org").getString("number"));
        // The row's year-month period text is stored as the first day of that month.
        assertEquals("2026-03-01", DateUtils.format(bill.getDate("period")));
        // The row's item list was empty, yet the saved bill carries an item numbered 1.
        assertEquals(1, bill.getDynamicObjectCollection("customspayitems").get(0).getInt("seq"));

        // Re-importing the same specialtaxcode is refused as a duplicate, so the query still finds
        // exactly one bill.
        logs = Host.importData("tdm_customs_payment", new InCustomsPaymentImportPlugin(), Arrays.asList(row("ORG-1", "C-1")), option);
        assertEquals("专用缴款书号码重复 # specialtaxcode“C-1”", logs.get(0).getMsg());
        assertEquals(1, QueryServiceHelper.query("tdm_customs_payment", "id", null).size());
    }
}
