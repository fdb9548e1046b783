/*
 * Fills in the missing invoice link on transfer-out bills whose datasource is "1". updateData
 * loads the bills whose invoiceid is null or 0. For each one, getInvoiceDetail looks up an invoice
 * detail with the same tax org, invoice code and invoice number, and the found id and invoice_type
 * are written back with a fixed view label and the invoicesign sign type. All bills are saved in
 * one call, and beforeExecuteSqlWithResult puts the returned localized message into the result
 * field as the upgrade log.
 */
package kd.taxc.til.formplugin.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

public class IntransferOutBillUpgradeService implements IUpgradeService {
    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    private static final String RIM_INV_TOLL = "rim_inv_toll";
    UpgradeResult result = new UpgradeResult();
    boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // updateData runs before the upgrade SQL, and its text becomes the log: either the
        // nothing-to-upgrade message or the success message.
        result.setLog(this.updateData());
        result.setSuccess(success);
        return result;
    }

    private String updateData() {
        String selectFields = "id,org,invoiceid,invoicecode,invoiceno,look,invoicesigntype,invoicetype";
        // Both filters in the array must hold: the invoice id is missing (null or 0) and
        // datasource is "1". Bills that already have an invoice id are not reloaded, so the step
        // can run again.
        QFilter q1 = new QFilter("invoiceid", "is null", null).or("invoiceid", "=", 0L);
        QFilter q2 = new QFilter("datasource", "=", "1");
        DynamicObject[] transferOutBills = BusinessDataServiceHelper.load("til_in_transfer_out_bill", selectFields, new QFilter[]{q1, q2});
        if (transferOutBills == null || transferOutBills.length == 0) {
            return ResManager.loadKDString("没有要升级的进项转出发票登记数据", "IntransferOutBillUpgradeService_0", "taxc-til-formplugin", new Object[0]);
        }
        for (DynamicObject dynamicObject : transferOutBills) {
            DynamicObject detail = getInvoiceDetail(dynamicObject);
            // When no detail is found, id and type become 0, so the bill still matches q1 and is
            // tried again on a later run. The label and sign type are set either way.
            dynamicObject.set("invoiceid", detail != null ? detail.getLong("id") : 0L);
            dynamicObject.set("invoicetype", detail != null ? detail.getLong("invoice_type") : 0L);
            dynamicObject.set("look", ResManager.loadKDString("查看", "IntransferOutBillUpgradeService_1", "taxc-til-formplugin", new Object[0]));
            dynamicObject.set("invoicesigntype", InvoiceSignTypeEnum.invoicesign.getType());
        }
        // Every loaded bill is saved, including bills that found no detail.
        SaveServiceHelper.save(transferOutBills);
        return ResManager.loadKDString("进项转出发票登记数据升级成功", "IntransferOutBillUpgradeService_2", "taxc-til-formplugin", new Object[0]);
    }

    /**
     * Reads org with getDynamicObject, so a bill with no org throws here. rim_inv_special is
     * searched first and rim_inv_toll only if that search returns nothing. Within a table the
     * first row of the query wins, so a code and number present in both tables take the special
     * invoice's id and type.
     */
    private DynamicObject getInvoiceDetail(DynamicObject dynamicObject) {
        long orgid = dynamicObject.getDynamicObject("org").getLong("id");
        String invoicecode = dynamicObject.getString("invoicecode");
        String invoiceno = dynamicObject.getString("invoiceno");
        QFilter orgIdFilter = new QFilter("tax_org", "=", (orgid));
        QFilter codeFilter = new QFilter("invoice_code", "=", invoicecode);
        QFilter noFilter = new QFilter("invoice_no", "=", invoiceno);
        QFilter[] qFilters = {orgIdFilter, codeFilter, noFilter};
        String selectFields = "id,org,tax_org,invoice_type,invoice_code,invoice_no";
        DynamicObjectCollection specialDetails = QueryServiceHelper.query(RIM_INV_SPECIAL, selectFields, qFilters);
        if (!CollectionUtils.isEmpty(specialDetails)) {
            return specialDetails.get(0);
        }
        DynamicObjectCollection tollDetails = QueryServiceHelper.query(RIM_INV_TOLL, selectFields, qFilters);
        if (!CollectionUtils.isEmpty(tollDetails)) {
            return tollDetails.get(0);
        }
        return null;
    }
}
