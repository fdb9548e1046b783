/*
 * Runs sales-bill imports through the in-memory host with TioSaleImportPlugin and checks how it
 * handles the pair of sale type and second type. A row whose pair does not match is logged and
 * skipped, while matching rows are saved with datasource "2". An unknown sale type aborts the
 * whole import with an exception and leaves nothing saved.
 */
package kd.taxc.til.formplugin.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

class TioSaleImportPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Builds one import row with just the bill number and the two type codes.
     */
    private static Map<String, Object> row(String billno, String saletype, String secendtype) {
        Map<String, Object> row = new HashMap<>();
        row.put("billno", billno);
        row.put("saletype", saletype);
        row.put("secendtype", secendtype);
        return row;
    }

    @Test
    void mismatchedTypesAreLoggedAndMatchingRowsSavedAsImported() {
        // S-1 pairs sale type 1 with second type 2, which is refused, while S-2 pairs 1 with 1,
        // which is accepted.
        List<ImportLog> logs = Host.importData("til_sale", new TioSaleImportPlugin(),
                Arrays.asList(row("S-1", "1", "2"), row("S-2", "1", "1")), new HashMap<>());

        assertEquals(1, logs.size());
        assertEquals("视同销售类型 # saletype 和自产/外购 # secendtype 不匹配", logs.get(0).getMsg());
        List<DynamicObject> saved = QueryServiceHelper.query("til_sale", "billno,datasource", null);
        assertEquals(1, saved.size());
        assertEquals("S-2", saved.get(0).getString("billno"));
        // Imported bills are saved with datasource "2".
        assertEquals("2", saved.get(0).getString("datasource"));
    }

    @Test
    void unknownSaleTypeIsRefused() {
        // Sale type 99 raises KDBizException instead of a log entry, and the check that follows
        // shows no bill was stored.
        assertThrows(KDBizException.class, () -> Host.importData("til_sale", new TioSaleImportPlugin(),
                Arrays.asList(row("S-3", "99", "1")), new HashMap<>()));
        assertTrue(QueryServiceHelper.query("til_sale", "id", null).isEmpty());
    }
}
