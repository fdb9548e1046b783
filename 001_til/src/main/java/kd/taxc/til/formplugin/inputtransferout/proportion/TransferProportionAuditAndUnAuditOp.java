/*
 * Writes the apportioned tax back to the source invoices after an audit and clears it after an
 * unaudit, once the operation's transaction has run.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransferProportionAuditAndUnAuditOp extends AbstractOperationServicePlugIn {

    InvoiceCallBackInfoService invoiceCallBackInfoService = new InvoiceCallBackInfoService();

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Reloads the bills by id with the full til_proportion_bill type, so callbackinfo, ratio
        // and the other fields the service reads are present whatever the operation loaded.
        DynamicObject[] datas = BusinessDataServiceHelper.load(
                Arrays.stream(e.getDataEntities()).map(bill -> bill.getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType("til_proportion_bill"));
        if ("audit".equals(operationKey)) {
            invoiceCallBackInfoService.callBackInfo(datas, "audit");
        }
        if ("unaudit".equals(operationKey)) {
            invoiceCallBackInfoService.callBackInfo(datas, "unaudit");
        }
    }
}
