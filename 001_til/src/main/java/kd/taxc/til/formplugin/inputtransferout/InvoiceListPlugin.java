/*
 * Drives register and unregister actions on a list of input-tax transfer-out invoices. For
 * register, afterDoOperation checks the selected rim_invoice rows and stores the usable ids, the
 * empty-reason flag and the shared reason in the page cache. It then either opens the
 * til_transfer_register modal at once or asks for confirmation first; confirmCallBack reads that
 * cache back, so it relies on afterDoOperation having filled it. For unregister, it clears the
 * transfer fields on the registered rows, saves them and refreshes the list. Closing the modal
 * triggers closedCallBack, which refreshes the list again.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 功能描述：进项转出发票列表插件
 **/
public class InvoiceListPlugin extends AbstractListPlugin {
    /**
     * Field keys on rim_invoice that unregister clears and that are used in its load filters.
     */
    private static  String REAL_OUTPUT_AMOUNT="real_output_amount";
    private static  String REAL_TRANSFERDATE="real_transferdate";
    private static  String OUTPUT_SIGNTYPE="output_signtype";
    private static  String OUTPUT_TYPE="output_type";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getControl("toolbarap");
        // Both keys are also the operate keys that afterDoOperation branches on.
        this.addClickListeners("registered","unregistered");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList=args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn:filterColumnList){
            // Only the common org filter gets a default; if the user has no permitted org in the
            // org list the default becomes "0".
            if(filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                long accountingDefaultOrgId = getAccountingDefaultOrgId(getView());
                filterColumn.setDefaultValue(String.valueOf(accountingDefaultOrgId));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key=evt.getOperateKey();
        if("registered".equals(key)){
            String operateName = ResManager.loadKDString("登记", "InvoiceListPlugin_7",
                    "taxc-til-formplugin", new Object[0]);
            String operateDescription = ResManager.loadKDString("进项转出发票登记弹窗打开成功", "InvoiceListPlugin_8",
                    "taxc-til-formplugin", new Object[0]);
            OperatorDialogUtils.operateDialog("zzs", "til_invoice_list", operateName,
                    operateDescription);
            // Nothing happens for register when no row is selected.
            ListSelectedRowCollection selectCollection = ((IListView)this.getView()).getSelectedRows();
            if(selectCollection.size()>0){
                QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObjectCollection query= QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,tax_org,serial_no,invoice_type,output_reason,invoice_status,real_transferdate", new QFilter[] { idFilter });
                AtomicInteger notEmptyPeriod = new AtomicInteger(0);
                //空的转出原因数
                AtomicInteger emptyReason = new AtomicInteger(0);
                AtomicInteger declaredCount = new AtomicInteger(0);
                StringBuffer codeAndNoStr = new StringBuffer();
                List<String> specialidList=new ArrayList<>(query.size());
                List<Long> invoiceidList=new ArrayList<>(query.size());
                Set<String> outputReasonSet = new HashSet<>(query.size());
                // One pass classifies each row: serial numbers of the two listed invoice types go
                // to the special lookup, and blank reasons are counted. A row whose transfer month
                // already has a declaration is reported and left out of invoiceidList; any other
                // row is kept. Example: three rows, A declared in its month, B dated but
                // undeclared, C undated; then declaredCount=1, notEmptyPeriod=1 and
                // invoiceidList=[B,C].
                query.stream().forEach(q -> {
                    if("961639304377984000".equals(q.getString("invoice_type")) || "961640097369875456".equals(q.getString("invoice_type"))){
                        specialidList.add(q.getString("serial_no"));
                    }
                    if (StringUtil.isBlank(q.getString("output_reason"))) {
                        emptyReason.incrementAndGet();
                    }
                    if (StringUtil.isNotBlank(q.getString(REAL_TRANSFERDATE))) {
                        DynamicObject declareData = queryZzsSbb(q.getLong("tax_org"), "zzsybnsr",
                                DateUtils.getFirstDateOfMonthStr(q.getDate("real_transferdate"), "yyyy-MM-dd"), DateUtils.getLastDateOfMonthStr(q.getDate("real_transferdate"), "yyyy-MM-dd"));
                        if(null != declareData){
                            declaredCount.incrementAndGet();
                            codeAndNoStr.append(q.getString("invoice_code")).append('-').append(q.getString("invoice_no")).append('；');
                        }else{
                            notEmptyPeriod.incrementAndGet();
                            invoiceidList.add(q.getLong("id"));
                        }
                    } else {
                        invoiceidList.add(q.getLong("id"));
                    }
                    outputReasonSet.add(q.getString("output_reason"));
                });
                // The cache is written before any blocking check, so a later confirm or dialog
                // sees these values.
                getPageCache().put("invoiceidlist", JsonUtil.toJson(invoiceidList));
                getPageCache().put("reason", emptyReason.get() > 0 ? "empty" : "notempty");
                // Null and non-blank reasons both land in the set, so more than one distinct value
                // blocks registration. The "registerblocked" callback id has no branch in
                // confirmCallBack, so OK only closes the box.
                if (outputReasonSet.size() > 1) {
                    this.getView().showConfirm(ResManager.loadKDString("存在转出原因不一致的发票，请检查，并重新选择", "InvoiceListPlugin_6",
                            "taxc-til-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("registerblocked", this));
                    return;
                }
                // outputReason is only cached once the reasons agree; with all reasons blank the
                // cached value is that blank reason.
                outputReasonSet.stream().findFirst().ifPresent(s -> getPageCache().put("outputReason", s));
                // Blocks a mix of blank and filled reasons: with 2 of 5 blank, 2>0 and 2!=5.
                if (emptyReason.get() > 0 && emptyReason.get() != query.size()) {
                    this.getView().showConfirm(ResManager.loadKDString(
                        "“转出原因”不允许同时包含空值和非空值 ，请分开勾选。", "InvoiceListPlugin_0",
                        "taxc-til-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("registerblocked", this));
                    return;
                }
                QFilter idFilter2 = new QFilter("serial_no", "in", specialidList);
                DynamicObjectCollection special= QueryServiceHelper.query("rim_inv_special", "id,type,invoice_code,invoice_no", new QFilter[] { idFilter2 });
                AtomicInteger redCount = new AtomicInteger(0);
                StringBuilder redCodeNo=new StringBuilder();
                redCodeNo.append(ResManager.loadKDString("红字发票:", "InvoiceListPlugin_1",
                    "taxc-til-formplugin", new Object[0]));
                // Special records whose type is "1" are listed in the message detail, and any one
                // of them blocks the whole registration.
                special.stream().forEach(s -> {
                    if("1".equals(s.getString("type"))){
                        redCount.incrementAndGet();
                        redCodeNo.append(s.getString("invoice_code")).append('-').append(s.getString("invoice_no")).append('、');
                    }
                });
                if(redCount.get()>0) {
                    this.getView().showConfirm(ResManager.loadKDString(
                        "红字发票不支持转出登记，请前往【涉税数据管理】-【进项发票】-【红字专用发票信息表】中登记",
                        "InvoiceListPlugin_2", "taxc-til-formplugin", new Object[0]), redCodeNo.toString(), MessageBoxOptions.OK,
                        ConfirmTypes.Save, new ConfirmCallBackListener("registerblocked", this));
                    return;
                }
                // Both counts go into one OK/Cancel prompt whose callback id is the operate key,
                // so confirmCallBack reopens the flow only on Yes. Declared rows are already
                // excluded from the cached list.
                if (notEmptyPeriod.get() > 0 || declaredCount.get() > 0) {
                    StringBuilder msg = new StringBuilder();
                    if (declaredCount.get() > 0) {
                        msg.append(String.format(ResManager.loadKDString(
                                "存在%1$s条发票在【实际转出税期】内已生成申报表, 本次不进入登记列表,发票代码-发票号码: “%2$s”。",
                                "InputTransferOutDialogSaveOp_0", "taxc-tcvat-formplugin", new Object[0]), declaredCount, codeAndNoStr));
                    }
                    if (notEmptyPeriod.get() > 0) {
                        msg.append(String.format(ResManager.loadKDString("存在%s条发票已登记，是否重新进行转出登记?",
                                "InputTransferOutDialogSaveOp_1", "taxc-til-formplugin", new Object[0]), notEmptyPeriod.get()));
                    }
                    this.getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
                } else {
                    openRegisterDialog(invoiceidList);
                }
            }
        }
        if("unregistered".equals(key)){
            ListSelectedRowCollection selectCollection = ((IListView)this.getView()).getSelectedRows();
            // Unregister also does nothing when no row is selected.
            if(selectCollection.size()>0){
                QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                QFilter registerType=new QFilter(OUTPUT_TYPE, "is not null", null);
                QFilter transferDate = new QFilter(REAL_TRANSFERDATE, "is not null", null);
                // The filters load only rows that have both an output type and a transfer date.
                // Rows missing either are treated as not registered and skipped.
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "invoice_no,invoice_code,output_signtype,output_type,serial_no,invoice_type,output_reason,invoice_status,real_output_amount,real_transferdate", new QFilter[] { idFilter, registerType, transferDate });
                if(invoices.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "所选发票未登记转出，无需取消。",
                            "InvoiceListPlugin_11", "taxc-til-formplugin", new Object[0]));
                    return;
                }
                // One operation-log entry is written per invoice before the save.
                for (DynamicObject invoice : invoices) {
                    String operateName = ResManager.loadKDString("取消登记", "InvoiceListPlugin_9",
                            "taxc-til-formplugin", new Object[0]);
                    String operateDescription = String.format(ResManager.loadKDString("发票代码%1$s，发票号码%2$s的发票取消登记成功", "InvoiceListPlugin_10",
                            "taxc-til-formplugin", new Object[0]), invoice.getString("invoice_code"),invoice.getString("invoice_no"));
                    OperatorDialogUtils.operateDialog("zzs", "til_invoice_list", operateName,
                            operateDescription);

                    invoice.set(REAL_TRANSFERDATE, null);
                    // The amount is reset to zero rather than null, while the date, sign type and
                    // type become null.
                    invoice.set(REAL_OUTPUT_AMOUNT, BigDecimal.ZERO);
                    invoice.set(OUTPUT_SIGNTYPE, null);
                    invoice.set(OUTPUT_TYPE, null);
                }
                // The save runs on this thread, so the refresh below shows the cleared rows.
                boolean submit = SaveServiceHelper.save(invoices).length > 0;
                if (submit) {
                    // The difference counts selected rows that were not loaded. Example: 5
                    // selected, 3 registered gives a message mentioning 2.
                    if(selectCollection.size()>invoices.length){
                        int unregisteredCount = selectCollection.size() - invoices.length;
                        this.getView().showSuccessNotification(
                                String.format(ResManager.loadKDString("取消登记成功。（其中%s条发票未登记转出，无需取消）", "InvoiceListPlugin_12",
                                "taxc-til-formplugin", new Object[0]), unregisteredCount));
                    }else {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("取消登记成功", "InvoiceListPlugin_4",
                                "taxc-til-formplugin", new Object[0]));
                    }
                }
                // The list is refreshed whether or not anything was saved.
                BillList billlist = this.getControl("billlistap");
                billlist.refresh();

            }
        }
    }
    /**
     * Returns one tcvat_nsrxx row for the org and declaration type whose status is not "A", whose
     * period start equals startData and whose period end is on or before the last day of endData's
     * month. The register check treats a null result as no declaration for that month.
     */
    public static DynamicObject queryZzsSbb(Long org, String type, String startData, String endData) {
        QFilter orgidFilter = new QFilter("org", "in", org);
        QFilter stypeFilter = new QFilter("type", "=", type);
        QFilter startDataFilter = new QFilter("skssqq", "=", DateUtils
                .addMonth(DateUtils.stringToDate(startData), 0));
        QFilter endDataFilter = new QFilter("skssqz", "<=", DateUtils
                .getLastDateOfMonth((DateUtils.addMonth(DateUtils.stringToDate(endData), 0))));
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "org,id",
                new QFilter[] { orgidFilter, stypeFilter, billstatusFilter, startDataFilter, endDataFilter });
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Sends "close" to whichever form opened this list.
        super.beforeClosed(e);
        //记录一些信息，供父页面使用
        this.getView().returnDataToParent("close");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        if("registered".equals(key)){
            // Only the Yes button continues; the id list is rebuilt from the JSON cached in
            // afterDoOperation.
            if ("Yes".equals(messageBoxClosedEvent.getResult().name())) {
                List<Long> invoiceidlist = (List<Long>) JsonUtil.fromJson(getPageCache().get("invoiceidlist"), List.class);
                openRegisterDialog(invoiceidlist);
            }
        }

    }

    private void openRegisterDialog(List<Long> invoiceIdList) {
        FormShowParameter param = new FormShowParameter();
        // The register form gets the invoice ids plus the cached reason flag and shared reason, so
        // these cache entries must be set before this call.
        Map<String,Object> customParams=new HashMap<>(10);
        customParams.put("invoicelist",invoiceIdList);
        customParams.put("reason"  ,getPageCache().get("reason"));
        customParams.put("outputReason"  ,getPageCache().get("outputReason"));
        param.setFormId("til_transfer_register");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("进项发票登记", "InvoiceListPlugin_3",
                "taxc-til-formplugin", new Object[0]));
        //关闭后刷新父页面
        CloseCallBack closeCallBack =new  CloseCallBack(this,"close");
        // Closing the modal leads to closedCallBack, which refreshes this list.
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list is refreshed for every closed child form, whatever its action id.
        super.closedCallBack(closedCallBackEvent);
        BillList billlist=this.getControl("billlistap");
        billlist.refresh();
    }
    // 获取登陆用户对于核算组织的默认组织
    private static Long getAccountingDefaultOrgId(IFormView view) {
        //登陆用户默认的组织是核算组织时返回它，否则返回有权核算组织中的第一个；如果没有有权核算组织，则返回0
        Long orgId=RequestContext.get().getOrgId();
        // Fetches the permitted orgs and all orgs returned for type "10" before the check,
        // although the first branch uses neither.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("10");
        //判断核算组织是否包含登陆用户默认的组织
        if(allOrg.contains(orgId)){
            return orgId;
        }
        List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
        // Keeps only permitted orgs that are also in that list, in permission order. Example:
        // permitted [5,7], list [7,9], login org 3 gives [7], so 7 is returned.
        List<Long> collect = orgList.stream().filter(allOrg::contains).collect(Collectors.toList());
        if(collect.isEmpty()){
            return 0L;
        }
        if(collect.contains(orgId)){
            return orgId;
        }else {
            return collect.get(0);
        }
    }
}
