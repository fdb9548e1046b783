/*
 * Checks and applies an input-tax transfer-out registration. Before saving, a validator rejects
 * entries without a tax organisation, and organisations that already have a zzsybnsr declaration
 * for the transfer month whose bill status is not A, found through queryZzsSbb. After the
 * operation transaction, entries of the first record are copied onto the rim_invoice records with
 * the same ids, which are then handed to a pool task for saving.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class InputTransferOutDialogSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Field keys copied from each entry row onto the invoice of the same id; entry and invoice
     * share these keys.
     */
    private static String REAL_OUTPUT_AMOUNT = "real_output_amount";
    private static String REAL_TRANSFERDATE = "real_transferdate";
    private static String OUTPUT_SIGNTYPE = "output_signtype";
    private static String OUTPUT_TYPE = "output_type";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    Date transferperiod = dataEntity.getDataEntity().getDate("transferperiod");
                    DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    // Org ids are kept as strings and repeat when several entries share an
                    // organisation; orgName maps each id to a display name for the error text.
                    List<String> tax_org = new ArrayList<String>();
                    Map<String, String> orgName = new HashMap<String,String>();
                    for (DynamicObject object : entryentity) {
                        DynamicObject org = object.getDynamicObject("tax_org");
                        if (null == org) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票代码:“%1$s” 发票号码:“%2$s” 的税务组织为空",
                                    "InputTransferOutDialogSaveOp_0", "taxc-tcvat-formplugin", new Object[0]), object.getString("invoice_code"), object.getString("invoice_no")));
                            // An entry without an organisation gets a fatal error and is left out
                            // of the declaration check.
                            continue;
                        }
                        tax_org.add(org.getString("id"));
                        orgName.put(org.getString("id"), org.getString("name"));
                    }

                    // Both bounds come from the transfer period's month, e.g. any day in a 30-day
                    // month gives day 01 and day 30 of that month in yyyy-MM-dd form.
                    String startDate = DateUtils.getFirstDateOfMonthStr(transferperiod, "yyyy-MM-dd");
                    String endDate = DateUtils.getLastDateOfMonthStr(transferperiod, "yyyy-MM-dd");
                    //调用查询接口
                    DynamicObjectCollection declareDataCollection = queryZzsSbb(tax_org, "zzsybnsr", startDate, endDate);
                    if (declareDataCollection.size() > 0) {
                        // Each matched declaration row adds its own error, naming the organisation
                        // by looking up its org id in orgName.
                        for (DynamicObject object : declareDataCollection) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”在“%2$s”的申报表非暂存状态，不支持转出登记，请重新勾选",
                                    "InputTransferOutDialogSaveOp_1", "taxc-tcvat-formplugin", new Object[0]), orgName.get(object.getString("org")), startDate));
                        }
                    }
                }
            }
        });
    }

    //查询增值税申报表
    public static DynamicObjectCollection queryZzsSbb(List<String> orgList, String type, String startData, String endData) {
        // Org ids arrive as strings and are parsed to Long here, so each must be numeric. skssqq
        // must equal the month's first day, while skssqz may be any day up to the month's last
        // day; adding zero months leaves the dates unchanged.
        QFilter orgidFilter = new QFilter("org", "in", orgList.stream().map(Long::parseLong).collect(Collectors.toList()));
        QFilter stypeFilter = new QFilter("type", "=", type);
        QFilter startDataFilter = new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(startData),0));
        QFilter endDataFilter = new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endData),0)));
        // Rows with billstatus A are excluded, so only declarations in another status block the
        // registration.
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        return QueryServiceHelper.query("tcvat_nsrxx", "declarestatus,org,id", new QFilter[]{orgidFilter, stypeFilter, billstatusFilter, startDataFilter, endDataFilter});
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the first data entity is read, and entry row ids are used directly as invoice ids;
        // on duplicate ids the later row wins.
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
        Map<Long, DynamicObject> idMap = entry.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k2));
        DynamicObject[] invoices = BusinessDataServiceHelper.load(idMap.keySet().toArray(new Long[0]), EntityMetadataCache.getDataEntityType("rim_invoice"));
        for (DynamicObject invoice : invoices) {
            invoice.set(REAL_OUTPUT_AMOUNT, idMap.get(invoice.getLong("id")).getBigDecimal(REAL_OUTPUT_AMOUNT));
            // The transfer date is formatted by month and parsed back with yyyy-MM, so the invoice
            // keeps only month precision.
            invoice.set(REAL_TRANSFERDATE, DateUtils.stringToDate(DateUtils.formatMonth(idMap.get(invoice.getLong("id")).getDate(REAL_TRANSFERDATE)),"yyyy-MM"));
            invoice.set(OUTPUT_SIGNTYPE, idMap.get(invoice.getLong("id")).getString(OUTPUT_SIGNTYPE));
            invoice.set(OUTPUT_TYPE, idMap.get(invoice.getLong("id")).getString(OUTPUT_TYPE));
        }

        // The updated invoices are not saved in this method but passed as one list to a
        // PartitionSaveTask on the shared thread pool.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(invoices)));
    }
}
