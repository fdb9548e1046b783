/*
 * Feeds rows through the withholding-tax import plugin with the test host and checks what it saves
 * and what it logs. Each row names its org by number and gives a tax code and a year-month period.
 * The plugin resolves the org, skips a row whose org is unknown with a log entry, and fills in the
 * rest of the bill.
 */
package kd.taxc.til.formplugin.withholdingtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class WithholdingTaxImportPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static Map<String, Object> row(String orgNumber, String taxcode) {
        Map<String, Object> row = new HashMap<>();
        // The org is given as a reference by number, the form in which import rows name base data.
        row.put("org", Collections.singletonMap("number", orgNumber));
        row.put("taxcode", taxcode);
        row.put("period", "2026-02");
        return row;
    }

    @Test
    void importFillsTheBillAndSkipsUnknownOrgs() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-1");
        SaveServiceHelper.save(new DynamicObject[]{org});

        List<ImportLog> logs = Host.importData("til_withholding_tax", new WithholdingTaxImportPlugin(),
                Arrays.asList(row("ORG-9", "W-0"), row("ORG-1", "W-1")), new HashMap<>());

        // ORG-9 does not exist, so its row gives the one log entry and no bill, while the ORG-1
        // row still imports.
        assertEquals(1, logs.size());
        assertEquals("税务组织数据不存在：组织 # org.number“ORG-9”", logs.get(0).getMsg());
        DynamicObject[] bills = BusinessDataServiceHelper.load("til_withholding_tax", "*", null);
        assertEquals(1, bills.length);
        // The tax code becomes the bill number, the data source is set to "2", and a source system
        // value is filled in.
        assertEquals("W-1", bills[0].getString("billno"));
        assertEquals("2", bills[0].getString("datasource"));
        assertFalse(bills[0].getString("sourcesys").isEmpty());
        assertEquals(org.getPkValue(), bills[0].getDynamicObject("org").getPkValue());
        // The year-month period is stored as the first day of that month.
        assertEquals("2026-02-01", DateUtils.format(bills[0].getDate("period")));
    }
}
