/*
 * Checks each imported deemed-sale row before it is saved. It sets the row's datasource to "2".
 * When both saletype and secendtype are given, it also checks that the second type is one the sale
 * type allows, according to OutSaleTypeEnum. The other hooks only hand off to the IImportPlugin
 * defaults.
 */
package kd.taxc.til.formplugin.out;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeEnum;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeSecondEnum;

public class TioSaleImportPlugin implements IImportPlugin {


    @Override
    public void init(Map<String, Object> importParams) {
        IImportPlugin.super.init(importParams);
    }


    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // The datasource is written before validation, so rows that are later rejected carry it
        // too.
        data.put("datasource", "2");

        String saletype = (String) data.get("saletype");
        String secendtype = (String) data.get("secendtype");
        // A row that lacks either code skips the pairing check and goes straight to the default
        // handling.
        if (EmptyCheckUtils.isNotEmpty(saletype) && EmptyCheckUtils.isNotEmpty(secendtype)) {
            // An unknown saletype code makes getEnumByCode throw a KDBizException instead of
            // adding a log entry.
            OutSaleTypeEnum outSaleTypeEnum = OutSaleTypeEnum.getEnumByCode(saletype);
            // Codes are compared ignoring case. For example, saletype "1" with secendtype "2"
            // fails, because collective welfare allows only SELF ("1").
            List<OutSaleTypeSecondEnum> outSaleTypeSecondEnums = outSaleTypeEnum.getSecondEnumList().stream().filter(v -> v.getCode().equalsIgnoreCase(secendtype)).collect(Collectors.toList());
            if (EmptyCheckUtils.isEmpty(outSaleTypeSecondEnums)) {
                // A mismatch is recorded in importlogs and the row is not imported.
                importlogs.add(new ImportLog("视同销售类型 # saletype 和自产/外购 # secendtype 不匹配"));
                return false;
            }
        }
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }


    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return IImportPlugin.super.importData(data, option, importlogs);
    }


    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLog> importlogs) {
        IImportPlugin.super.afterImportData(pkIds, importlogs);
    }
}
