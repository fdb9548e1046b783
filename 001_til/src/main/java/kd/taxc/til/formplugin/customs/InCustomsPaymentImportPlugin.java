/*
 * Prepares each imported customs payment bill row before the platform saves it.
 * getImportMainEntityType records the entry-entity name mapped to the bill form. beforeImportData
 * then runs per row: it resolves the org number to an id, rejects unknown orgs and, on "new"
 * imports, duplicate specialtaxcode values. It fills source fields and billno, parses the period,
 * and ensures the entry list is not empty. orgMap and entryEntityName are instance state shared
 * across rows, and importData only delegates to the default.
 */
package kd.taxc.til.formplugin.customs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.customs.enums.InSubEntityMappingEnum;

import org.apache.commons.collections.CollectionUtils;

public class InCustomsPaymentImportPlugin implements IImportPlugin {

    /**
     * Org number to id lookups for this plugin instance, so rows sharing an org query once; only
     * found ids are stored, so an unknown number is queried again on every row.
     */
    private Map<String, Long> orgMap = new HashMap<>();
    /**
     * Set by getImportMainEntityType; while null, beforeImportData skips the entry-row step.
     */
    private String entryEntityName = null;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // The row's "org" value is read as a map carrying the org "number".
        String orgNumber = (String) ((Map) data.get("org")).get("number");
        Long orgId = orgMap.get(orgNumber);
        if (orgId == null) {
            DynamicObjectCollection col = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("number", orgNumber));
            // Only the first matching org is used, and an id of 0 counts as not found; returning
            // false rejects the row with a logged message.
            if (CollectionUtils.isNotEmpty(col) && col.get(0).getLong("id") != 0) {
                orgId = col.get(0).getLong("id");
                orgMap.put(orgNumber, orgId);
            } else {
                String msg = ResManager.loadKDString("税务组织数据不存在：组织 # org.number“%s”",
                        "InCustomsPaymentImportPlugin_0", "taxc-til-formplugin");
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, orgNumber)));
                return false;
            }
        }
        // 设置单据号
        data.put("datasource", "income");
        data.put("sourcesystem", ResManager.loadKDString("苍穹", "InCustomsPaymentImportPlugin_1", "taxc-til-formplugin"));
        Object specialtaxcode = data.get("specialtaxcode");
        // String.valueOf turns a missing specialtaxcode into the text "null" rather than failing.
        data.put("billno", String.valueOf(specialtaxcode));
        // The duplicate check against tdm_customs_payment runs only for import type "new"; any
        // other import type skips it.
        if ("new".equals(option.get("importtype"))) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tdm_customs_payment", "specialtaxcode", new QFilter[]{new QFilter("specialtaxcode", "=", specialtaxcode)});
            if (dynamicObject != null) {
                String msg = ResManager.loadKDString("专用缴款书号码重复 # specialtaxcode“%s”",
                        "InCustomsPaymentImportPlugin_2", "taxc-til-formplugin");
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, dynamicObject.getString("specialtaxcode"))));
                return false;
            }
        }
        // The incoming period text is month-only ("yyyy-MM") and is replaced by the parsed Date.
        data.put("period", DateUtils.stringToDate((String) data.get("period"), "yyyy-MM"));
        if (StringUtils.isNotEmpty(entryEntityName)) {
            JSONArray entities = (JSONArray) data.get(entryEntityName);
            // An empty entry list gets one row holding only seq 1, so the bill always carries at
            // least one entry line.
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
        entryEntityName = null;
        // The form id picks which sub-entity key beforeImportData reads from each row.
        entryEntityName = InSubEntityMappingEnum.getSubEntityNameByEntityName(billFormId);
        return IImportPlugin.super.getImportMainEntityType(billFormId);
    }
}
