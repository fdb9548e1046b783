/*
 * Runs the voucher operations picked from this list after the platform finishes them. Each
 * selected bill is reloaded and passed to a per-entity check that adds message lines, and any
 * message stops the whole batch. Preview either offers to open vouchers that already exist or runs
 * the operation with this page's id and reads the preview back from the gl app cache. Other keys
 * run on the server. Generate then opens the resulting vouchers found through ai_daptracker, and
 * delete shows a success tip. A confirm dialog and confirmCallBack are joined by VOUCHER_CALLBACK,
 * with the voucher ids carried as JSON.
 */
package kd.taxc.til.formplugin.sign;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.til.formplugin.sign.enums.SelectFieldsEnum;
import kd.taxc.til.formplugin.sign.enums.VoucherCheckEnum;
import kd.taxc.til.formplugin.tio.enums.TioCheckCertEnum;
import kd.taxc.til.formplugin.utils.VoucherOperationEnum;

/**
 * 生成凭证公共处理
 */
public class TilGenerateVoucherPlugin extends AbstractListPlugin {
    private static final String TOOL_BAR = "toolbarap";
    private static final String BILL_LIST = "billlistap";
    /**
     * Callback id that joins the confirm dialog in showTipVoucherForm to confirmCallBack; both
     * must use the same value.
     */
    private static final String VOUCHER_CALLBACK = "voucher_callback";
    /**
     * Optional tab container; when the form has it, the current tab decides which bill list the
     * plugin works on.
     */
    private static final String TAB_AP = "tabap";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOL_BAR);
    }


    /**
     * Left empty, so toolbar clicks do nothing here and voucher handling starts from
     * afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // Only operation keys listed in VoucherOperationEnum go on; every other operation ends
        // after the super call.
        if (VoucherOperationEnum.getKeys().contains(itemKey)) {
            doVoucherOperation(itemKey);
        }
    }

    /**
     * Selection with no bills gives a tip; selected bills that do not load skip everything,
     * including the refresh.
     */
    private void doVoucherOperation(String itemKey) {
        BillList billlist = this.getBillList();
        ListSelectedRowCollection rows = billlist.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "TilGenerateVoucherPlugin_0", "taxc-til-formplugin", new Object[0]));
            return;
        }
        // billIds takes only loaded bills with a non-blank id, while pkIdList keeps every selected
        // key and is what the operations receive.
        Set<Object> billIds = new HashSet<>(rows.size());
        List<Object> pkIdList = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Only the fields SelectFieldsEnum lists for this entity are loaded, so a check consumer
        // can read just those fields.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billlist.getEntityId(), SelectFieldsEnum.getFieldsByEntityId(billlist.getEntityId()), new QFilter[]{new QFilter("id", "in", pkIdList)});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            StringBuilder message = new StringBuilder();
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (!StringUtils.isBlank(dynamicObject.getString("id"))) {
                    billIds.add(dynamicObject.get("id"));
                    // 数据合法性进行校验
                    VoucherCheckEnum voucherCheckEnum = VoucherCheckEnum.findVoucherCheckEnumByCode(billlist.getEntityId());
                    voucherCheckEnum.getCheckConsumer().accept(dynamicObject, message, itemKey);
                }
            }
            // Any non-blank message stops the batch before any operation runs, so no bill is
            // processed when one fails.
            if (StringUtils.isNotBlank(message.toString())) {
                // Each failing check ends its line with the separator, so one failure splits to
                // one element and shows as a tip. For example, "A" + sep + "B" + sep splits to two
                // elements and opens the modal operation result instead.
                String[] messages = message.toString().split(System.getProperty("line.separator"));
                if (messages.length == 1) {
                    getView().showTipNotification(message.toString());
                } else {
                    getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(message.toString());
                    getView().showOperationResult(operationResult);
                }
                return;
            }
            // 生成预览凭证
            if (VoucherOperationEnum.PREVIEW_VOUCHER.getOperationKey().equals(itemKey)) {
                doPreviewVoucher(itemKey, pkIdList, billIds, billlist.getEntityId());
                return;
            }
            // A failed server-side operation shows its result and returns before the list refresh.
            OperationResult result = OperationServiceHelper.executeOperate(itemKey, billlist.getEntityId(), pkIdList.toArray(), OperateOption.create());
            if(!result.isSuccess()){
                getView().showOperationResult(result);
                return;
            }
            // 显示批量生成的凭证
            if (VoucherOperationEnum.GENERATE_VOUCHER.getOperationKey().equals(itemKey)) {
                showVoucherView(result, billIds, this.getView(), billlist.getEntityId());
            }
            // 提示删除凭证成功
            if(VoucherOperationEnum.DELETE_VOUCHER.getOperationKey().equals(itemKey)){
                getView().showSuccessNotification(ResManager.loadKDString("删除凭证成功。", "TilGenerateVoucherPlugin_4", "taxc-til-formplugin", new Object[0]));
            }
        }
        // Reached after a successful generate or delete, or when no selected bill loaded.
        billlist.refresh();
    }

    /**
     * Falls back to billlistap; when the tab container exists, TioCheckCertEnum maps the current
     * tab to the list key to use.
     */
    private BillList getBillList() {
        String billap = BILL_LIST;
        Tab tabap = this.getControl(TAB_AP);
        if (null != tabap) {
            String currentTab = tabap.getCurrentTab();
            TioCheckCertEnum tioCheckcertEnum = TioCheckCertEnum.getEnumByPageAp(currentTab);
            billap = tioCheckcertEnum.getBillap();
        }
        return this.getControl(billap);
    }


    private void doPreviewVoucher(String itemKey, List<Object> pkIdList, Set<Object> billIds, String entityNumber) {
        // 查看是否已经生成凭证，已生成则提示是否联查凭证
        Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, entityNumber);
        if (voucherids != null && voucherids.size() != 0) {
            showTipVoucherForm(voucherids);
        } else {
            OperateOption option = OperateOption.create();
            // showPreVoucher reads cache keys built from this view's page id, so the same id must
            // reach the operation through this variable.
            option.setVariableValue("previewpageid", this.getView().getPageId());
            OperationResult result = OperationServiceHelper.executeOperate(itemKey, entityNumber, pkIdList.toArray(), option);
            if (!result.isSuccess()) {
                this.getView().showOperationResult(result);
                return;
            }
            showPreVoucher(this.getView());
        }
    }

    private void showTipVoucherForm(Set<Long> voucherids) {
        // The voucher ids are serialized to JSON as the dialog's custom value and come back in
        // confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VOUCHER_CALLBACK, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        // The Cancel and Yes buttons are relabeled; only Yes is acted on in the callback.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TilGenerateVoucherPlugin_5", "taxc-tcvat-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TilGenerateVoucherPlugin_6", "taxc-tcvat-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("凭证已生成，是否继续联查凭证?", "TilGenerateVoucherPlugin_7", "taxc-bdtaxr-formplugin", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(voucherids));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles only this plugin's voucher dialog closed with Yes; other callbacks and Cancel do
        // nothing.
        if (VOUCHER_CALLBACK.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            Set<Long> voucherids = SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(), Set.class);
            this.traceVoucher(voucherids);
        }
    }


    /**
     * Empty ids give a tip. A single id opens that voucher in a new tab, with its status set by
     * permission on the voucher's org. Several ids open the voucher list limited to those ids.
     */
    private void traceVoucher(Set<Long> voucherids) {
        if (voucherids == null || voucherids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("单据没有关联的凭证", "TilGenerateVoucherPlugin_8", "bos-ext-fi", new Object[0]));
            return;
        }
        if (voucherids.size() == 1) {
            long billId = voucherids.iterator().next();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billId);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // orgId stays 0 when the query finds no voucher; with several rows the last one wins.
            long orgId = 0L;
            DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
                    new QFilter[] { new QFilter("id", "=", billId) }, null);
            // The data set is always closed. A close failure after a query failure is added as
            // suppressed so the first error is the one thrown.
            Throwable queryError = null;
            try {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            } catch (Throwable e) {
                queryError = e;
                throw e;
            } finally {
                if (ds != null) {
                    if (queryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            queryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // A result of 1 opens the voucher for edit; any other result opens it read-only.
            int permission = PermissionServiceHelper.checkPermission(Long.valueOf(userId), "DIM_ORG", Long.valueOf(orgId), "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
            if (permission == 1) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("id", "in", voucherids));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // Empty org and booktype parameters are passed to the voucher list.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 显示生成的凭证
     */
    private void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, IFormView view,
                                 String entityNumber) {
        // The trackers link each source bill to its generated voucher and book type. The bill type
        // filter from DapVoucherUtil limits them to this entity's bills.
        if (sourceId == null) {
            return;
        }
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("sourcebillid", "in", sourceId));
        DapVoucherUtil.addBillTypeFilter(entityNumber, filterList);

        DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,booktype",
                filterList.toArray(new QFilter[0]));
        // No tracker means no voucher came out. The operation's own message is shown when it has
        // one, and the generic template hint otherwise.
        if (daptrackers == null || daptrackers.length == 0) {
            String commonError = ResManager.loadKDString("生成凭证失败,没有合适的凭证模板，请检查模板适用条件等配置，或查看凭证生成报告", "TilGenerateVoucherPlugin_9", "bos-ext-fi",
                    new Object[0]);
            if (StringUtils.isNotBlank(opResult.getMessage())) {
                commonError = opResult.getMessage();
            }
            view.showTipNotification(commonError);
            return;
        }
        // booktype keeps the value from the last tracker. The set removes duplicate voucher ids,
        // so two trackers on one voucher give one pk.
        Long booktype = 0L;
        Set<Object> pks = new HashSet<>(daptrackers.length);
        for (DynamicObject tracker : daptrackers) {
            pks.add(tracker.get("voucherid"));
            booktype = tracker.getLong("booktype.id");
        }
        // With one voucher, every tracker points to it, so the first tracker's voucher id is used.
        if (pks.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            Long voucherID = daptrackers[0].getLong("voucherid");

            // The entry count comes back as 0 when no row is returned.
            long count = DB.query(DBRoute.of("gl"), "select count(1) as c from t_gl_voucherentry where fid = ? ",
                    new Object[]{voucherID}, e -> e.next() ? e.getLong("c") : 0L);
            // A voucher with more than 10000 entries is not opened; for example, 10001 entries
            // only shows a tip with its number.
            if (count > 10000) { //大于1万
                String billno = DB.query(DBRoute.of("gl"), "select fnumber as billno from t_gl_voucher where fid = ? ",
                        new Object[]{voucherID}, e -> e.next() ? e.getString("billno") : "");
                view.showTipNotification(String.format(ResManager.loadKDString("生成凭证[%s]成功!", "TilGenerateVoucherPlugin_10", "bos-ext-fi",
                        new Object[0]), billno));
                return;
            }

            showParameter.setPkId(voucherID);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            view.showForm(showParameter);
            // Marks the operation result so its message is not shown once the voucher form is
            // open.
            opResult.setShowMessage(false);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            List<QFilter> qFilters = new ArrayList<>();
            // A book type of 0 is not passed; putIfAbsent below then sets it to an empty string.
            if (booktype != 0) {
                showParameter.getCustomParams().put("booktype", booktype.toString());
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // The period of the first voucher the set returns sets the booked-date range for the
            // whole list.
            DynamicObject vch = BusinessDataServiceHelper.loadSingle(pks.iterator().next(),"gl_voucher", "id,org,period.id,period.begindate,period.enddate");
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().putIfAbsent("booktype", "");

            //设置过滤条件
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" );
            DynamicObject period = vch.getDynamicObject("period");
            // The list gets the period's begin and end dates as yyyy-MM-dd strings.
            showParameter.setCustomParam("bookeddate", new Object[] { sdf.format(period.get("begindate")) , sdf.format(period.get("enddate"))});
            view.showForm(showParameter);
            opResult.setShowMessage(false);
        }
    }

    /**
     * 拉取预览凭证的数据，预览凭证不落库，缓存存下凭证json，然后进预览界面拉下来反序列化展示
     */
    private void showPreVoucher(IFormView view) {
        // The operation leaves the preview in the gl app cache under keys made from accSys_ and
        // this page's id.
        IAppCache cache = AppCache.get("gl");
        String voucherJson = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        // A blank JSON means nothing was cached, and no preview form opens.
        if (StringUtils.isNotBlank(voucherJson)) {
            String tempId = cache.get("accSys_" + view.getPageId() + "_tempId", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", voucherJson);
            form.setCustomParam("tempId", tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // The voucher JSON is removed whether or not a preview was shown, so a later preview on
        // this page cannot pick it up; the tempId key is left.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }
}
