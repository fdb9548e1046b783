/*
 * Prepares each imported withholding-tax row before the platform saves it. It turns the row's
 * organisation number into an id and rejects the row with a log entry when no usable organisation
 * is found. It then fills fixed source fields, builds billno from taxcode and parses period.
 * Finally it makes sure the entry collection has at least one row. The entry collection's name
 * comes from getImportMainEntityType, so that call must happen before rows arrive for the padding
 * to apply.
 */
package kd.taxc.til.formplugin.withholdingtax;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.customs.enums.InSubEntityMappingEnum;

public class WithholdingTaxImportPlugin implements IImportPlugin {

    /**
     * Maps organisation number to id for the life of this plugin instance. Only successful lookups
     * are stored, so an unknown number is queried again on every row that uses it.
     */
    private Map<String, Long> orgMap = new HashMap<>();
    private String entryEntityName = null;

    public WithholdingTaxImportPlugin() {
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String orgNumber = (String) ((Map<?, ?>) (data.get("org"))).get("number");
        Long orgId = orgMap.get(orgNumber);
        if (orgId == null) {
            // The query runs only on a cache miss.
            DynamicObjectCollection col = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("number", orgNumber));
            // A missing result and a found organisation with id 0 are treated alike: the same
            // message is logged and false rejects the row.
            if ((col == null) || (col.size() <= 0)) {
                String msg = ResManager.loadKDString("税务组织数据不存在：组织 # org.number“%s”", "WithholdingTaxImportPlugin_0", "taxc-til-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, orgNumber)));
                return false;
            }
            orgId = col.get(0).getLong("id");
            if (orgId == 0) {
                String msg = ResManager.loadKDString("税务组织数据不存在：组织 # org.number“%s”", "WithholdingTaxImportPlugin_0", "taxc-til-formplugin", new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, orgNumber)));
                return false;
            }
            orgMap.put(orgNumber, orgId);
        }
        data.put("datasource", "2");
        data.put("billno", String.valueOf(data.get("taxcode")));
        // The incoming period is a year-month text and is replaced by a Date parsed with the
        // yyyy-MM pattern.
        data.put("period", DateUtils.stringToDate((String) data.get("period"), "yyyy-MM"));
        data.put("sourcesys", ResManager.loadKDString("苍穹", "WithholdingTaxImportPlugin_1", "taxc-til-formplugin", new Object[0]));
        // Runs only when the bill form maps to a sub-entity name. If that entry array is empty,
        // one row with seq 1 is added so the bill is saved with an entry.
        if (StringUtils.isNotEmpty(entryEntityName)) {
            JSONArray entities = (JSONArray) data.get(entryEntityName);
            if (entities.size() == 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("seq", 1);
                entities.add(jsonObject);
                data.put(entryEntityName, entities);
            }
        }
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return IImportPlugin.super.importData(data, option, importlogs);
    }

    @Override
    public BillEntityType getImportMainEntityType(String billFormId) {
        // The name is cleared, then looked up again for each bill form id, so a form with no
        // mapping leaves it empty and entry padding is skipped.
        entryEntityName = null;
        entryEntityName = InSubEntityMappingEnum.getSubEntityNameByEntityName(billFormId);
        return IImportPlugin.super.getImportMainEntityType(billFormId);
    }
}
