/*
 * Runs voucher operations from a report's toolbar on the invoice rows the user selected, and then
 * opens the resulting vouchers. A button click goes to doVoucherOperation, which needs all
 * selected rows to share one invoice type. It maps that type to an entity, loads the bills, runs
 * that entity's voucher check, and then either previews or executes the operation. Generating
 * shows the new voucher or a voucher list. Previewing reads the preview from the gl app cache
 * under a key tied to this page's id. If vouchers already exist, it asks for confirmation, and the
 * confirm callback carries the voucher ids as JSON before tracing them.
 */
package kd.taxc.til.formplugin.project;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.til.formplugin.sign.enums.VoucherCheckEnum;
import kd.taxc.til.formplugin.utils.VoucherOperationEnum;

/**
 * Holds no state between calls beyond the static invoice-type map; each click recomputes
 * everything from the current selection.
 */
public class TilProjectCollectionGenerateVoucherPlugin extends AbstractReportFormPlugin {
    private static final String TOOL_BAR = "toolbarap";
    private static final String REPORT_LIST = "reportlistap";
    /**
     * Callback id that links showTipVoucherForm's confirm dialog to the branch in confirmCallBack.
     */
    private static final String VOUCHER_CALLBACK = "voucher_callback";
    private static final String TAB_AP = "tabap";


    /**
     * Maps a row's "type" code to the invoice entity whose bills are loaded and operated on;
     * several codes share one entity, so rows of "1", "3" and "5" all resolve to rim_inv_ordinary.
     */
    private static final Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap();

    static {
        INVOICE_TYPE_MAP.put("4", "rim_inv_special");
        INVOICE_TYPE_MAP.put("2", "rim_inv_special");
        INVOICE_TYPE_MAP.put("15", "rim_inv_toll");
        INVOICE_TYPE_MAP.put("1", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("3", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("5", "rim_inv_ordinary");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only toolbar clicks are listened to; itemClick then filters them down to voucher
        // operation keys.
        addItemClickListeners(TOOL_BAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Keys outside VoucherOperationEnum are ignored here, so other toolbar buttons keep their
        // default handling.
        if (VoucherOperationEnum.getKeys().contains(itemKey)) {
            doVoucherOperation(itemKey);
        }
    }

    /**
     * 凭证操作
     */
    private void doVoucherOperation(String itemKey) {
        ReportList reportlist = getControl(REPORT_LIST);
        // Selection indexes refer to the report model, and each one is resolved to row data below.
        int[] rows = reportlist.getEntryState().getSelectedRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "TilProjectCollectionGenerateVoucherPlugin_0", "taxc-til-formplugin", new Object[0]));
            return;
        }

        // billIds is a set for voucher lookups, while pkIdList keeps every selected id in
        // selection order for the operation call.
        Set<Object> billIds = new HashSet(rows.length);
        List<Long> pkIdList = new ArrayList<>(rows.length);

        // Collects distinct invoice type codes, so the size check below can tell whether the
        // selection is mixed.
        Set<String> baseinvoiceTypes = new HashSet(16);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject rowData = reportlist.getReportModel().getRowData(rows[i]);
            baseinvoiceTypes.add(rowData.getString("type"));
            billIds.add(rowData.getLong("id"));
            pkIdList.add(rowData.getLong("id"));
        }
        // For example, selecting rows of types "1" and "3" is rejected here even though both map
        // to the same entity, because the codes differ.
        if (baseinvoiceTypes.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择同一种发票类型数据。", "TilProjectCollectionGenerateVoucherPlugin_1", "taxc-til-formplugin", new Object[0]));
            return;
        }
        // Exactly one type remains at this point, so element 0 is that type, and it picks the
        // entity to load and operate on.
        String entityId = INVOICE_TYPE_MAP.get(new ArrayList<>(baseinvoiceTypes).get(0));
        // Loads every field of the selected bills so the voucher check has the full data it reads.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityId, MetadataUtil.getAllFieldString(entityId), new QFilter[]{new QFilter("id", "in", pkIdList)});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            //校验
            final StringBuilder[] message = {new StringBuilder()};
            for (final DynamicObject dynamicObject : dynamicObjects) {
                if (!StringUtils.isBlank(dynamicObject.getString("id"))) {
                    // The check is looked up by entity number and receives the operation key, so
                    // the same bill can be checked differently for generate, delete or preview.
                    VoucherCheckEnum voucherCheckEnum = VoucherCheckEnum.findVoucherCheckEnumByCode(entityId);
                    voucherCheckEnum.getCheckConsumer().accept(dynamicObject, message[0], itemKey);
                }
            }

            // Any collected message stops the operation before anything runs.
            if (StringUtils.isNotBlank(message[0].toString())) {
                String[] messages = message[0].toString().split(System.getProperty("line.separator"));
                // A single error line is shown as a plain tip; several lines are shown below as a
                // failed operation result.
                if (messages.length == 1) {
                    getView().showTipNotification(message[0].toString());
                    return;
                }
                // Switches the form's show type to modal before the result dialog is shown.
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message[0].toString());
                getView().showOperationResult(operationResult);
                return;
            }
            // Preview is handled apart because it first checks for vouchers that already exist,
            // and it does not run the generic operation below.
            if (VoucherOperationEnum.PREVIEW_VOUCHER.getOperationKey().equals(itemKey)) {
                doPreviewVoucher(itemKey, pkIdList, billIds, entityId);
                return;
            }
            // Runs the operation on all selected ids in one call; on failure its result is shown
            // and no voucher view opens.
            OperationResult result = OperationServiceHelper.executeOperate(itemKey, entityId, pkIdList.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                getView().showOperationResult(result);
                return;
            }
            // Only a generate operation opens vouchers; delete only gets a success tip.
            if (VoucherOperationEnum.GENERATE_VOUCHER.getOperationKey().equals(itemKey)) {
                showVoucherView(result, billIds, getView(), entityId);
            }
            if (VoucherOperationEnum.DELETE_VOUCHER.getOperationKey().equals(itemKey)) {
                getView().showSuccessNotification(ResManager.loadKDString("删除凭证成功。", "TilProjectCollectionGenerateVoucherPlugin_2", "taxc-til-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Either previews a new voucher or, when vouchers already exist for the bills, offers to open
     * them instead.
     */
    private void doPreviewVoucher(String itemKey, List<Long> pkIdList, Set<Object> billIds, String entityNumber) {
        // Looks up vouchers already built for these bills of this entity; a null or empty result
        // means there is nothing yet to trace.
        Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, entityNumber);
        if (voucherids == null || voucherids.size() == 0) {
            OperateOption create = OperateOption.create();
            // Passes this page's id to the preview operation; showPreVoucher later reads the cache
            // under keys built from the same page id.
            create.setVariableValue("previewpageid", getView().getPageId());
            OperationResult result = OperationServiceHelper.executeOperate(itemKey, entityNumber, pkIdList.toArray(), create);
            if (!result.isSuccess()) {
                getView().showOperationResult(result);
                return;
            }
            // Reached only after the preview operation succeeds.
            showPreVoucher(getView());
        } else {
            showTipVoucherForm(voucherids);
        }
    }

    /**
     * Asks whether to open the existing vouchers, carrying their ids in the dialog so the callback
     * can use them without more state.
     */
    private void showTipVoucherForm(Set<Long> voucherids) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VOUCHER_CALLBACK, this);
        Map<Integer, String> btnNameMaps = new HashMap(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TilProjectCollectionGenerateVoucherPlugin_3", "taxc-tcvat-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TilProjectCollectionGenerateVoucherPlugin_4", "taxc-tcvat-formplugin", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("凭证已生成，是否继续联查凭证?", "TilProjectCollectionGenerateVoucherPlugin_5", "taxc-bdtaxr-formplugin", new Object[0]);
        // The last argument is the JSON of the voucher ids, which confirmCallBack reads back from
        // getCustomVaule.
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(voucherids));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Other confirm dialogs on this form are ignored; only Yes on the voucher dialog proceeds.
        if (VOUCHER_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                Set<Long> voucherids = SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(), Set.class);
                traceVoucher(voucherids);
            }
        }
    }

    /**
     * Opens the vouchers: a tip when there are none, the single voucher bill when there is one,
     * and a filtered voucher list otherwise.
     */
    private void traceVoucher(Set<Long> voucherids) {
        if (voucherids == null || voucherids.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("单据没有关联的凭证", "TilProjectCollectionGenerateVoucherPlugin_6", "bos-ext-fi", new Object[0]));
        } else if (voucherids.size() == 1) {
            // With exactly one id, that id is the voucher's primary key.
            long billId = voucherids.iterator().next();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billId);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // Stays 0 if the query returns no row; if it returns several, the last row's org wins.
            long orgId = 0l;
            //查找凭证的核算组织
            DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org", new QFilter[]{new QFilter("id", "=", billId)}, null);
            try {
                Iterator<Row> rowIterator = ds.iterator();
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    orgId = row.getLong("org");
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }

            }
            //当前用户id
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // Checks the current user's permission on the voucher's organization; the result
            // decides whether the voucher opens editable.
            int permissionResult = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
            // Only a result of 1 opens the voucher in edit mode; any other value opens it
            // read-only.
            if (permissionResult == 1) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }

            getView().showForm(showParameter);
        } else {
            // Two or more vouchers open as a gl_voucher list, limited to these ids, with filter
            // panels hidden.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("id", "in", voucherids));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // Organization and book type are passed as empty strings.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            getView().showForm(showParameter);
        }
    }

    /**
     * Finds the vouchers created for the source bills through ai_daptracker records and opens
     * them; when none exist, it shows why.
     */
    private void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, final IFormView view, String entityNumber) {
        if (sourceId == null) {
            return;
        }
        List<QFilter> filterList = new ArrayList<>();
        // Trackers are matched by source bill id; the bill type filter added next limits them to
        // this entity.
        filterList.add(new QFilter("sourcebillid", "in", sourceId));
        DapVoucherUtil.addBillTypeFilter(entityNumber, filterList);
        DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,booktype", filterList.toArray(new QFilter[0]));
        // No tracker means no voucher was produced; the operation's own message replaces the
        // generic hint when it is not blank.
        if (daptrackers == null || daptrackers.length == 0) {
            String commonError = ResManager.loadKDString("生成凭证失败,没有合适的凭证模板，请检查模板适用条件等配置，或查看凭证生成报告", "TilProjectCollectionGenerateVoucherPlugin_7", "bos-ext-fi", new Object[0]);
            if (StringUtils.isNotBlank(opResult.getMessage())) {
                commonError = opResult.getMessage();
            }
            view.showTipNotification(commonError);
        } else {
            // Stays 0 when there are no trackers; otherwise it is set in the loop below.
            Long booktype = 0L;
            Set<Object> pks = new HashSet<Object>(daptrackers.length);
            for (DynamicObject tracker : daptrackers) {
                pks.add(tracker.get("voucherid"));
                // Each tracker overwrites booktype, so it ends as the last tracker's book type.
                booktype = tracker.getLong("booktype.id");
            }
            // pks holds distinct voucher ids, so several trackers pointing to one voucher still
            // open a single bill.
            if (pks.size() == 1) {
                // 生成的凭证分录数量大于10000分录时， 不打开凭证，只给一个生成成功的提示
                BillShowParameter showParameter = new BillShowParameter();
                // All trackers share one voucher id in this branch, so the first one gives it.
                Long voucherID = daptrackers[0].getLong("voucherid");
                // 获得凭证分录数
                long count = DB.query(DBRoute.of("gl"), "select count(1) as c from t_gl_voucherentry where fid = ? ", new Object[]{voucherID}, e -> e.next() ? e.getLong("c") : 0L);
                // A voucher of, say, 12000 entries is not opened; the user gets its number in a
                // tip instead, or an empty number if the header row is missing.
                if (count > 10000L) {
                    String billno = DB.query(DBRoute.of("gl"), "select fnumber as billno from t_gl_voucher where fid = ? ", new Object[] { voucherID },
                            e -> e.next() ? e.getString("billno") : "");
                    // 生成凭证[凭证号]成功!
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("生成凭证[%s]成功!", "TilProjectCollectionGenerateVoucherPlugin_8", "bos-ext-fi", new Object[0]), billno));
                    return;
                }
                showParameter.setPkId(voucherID);
                showParameter.setFormId("gl_voucher");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                view.showForm(showParameter);
                // The voucher form itself is shown, so the operation result message is suppressed.
                opResult.setShowMessage(false);
            } else {
                // Several vouchers open as a list filtered to their ids.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("gl_voucher");
                List<QFilter> qFilters = new ArrayList();
                if (booktype != 0) {
                    showParameter.getCustomParams().put("booktype", booktype.toString());
                }
                qFilters.add(new QFilter("id", "in", pks));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);

                //取第一个凭证的核算组织和期间
                DynamicObject vch = BusinessDataServiceHelper.loadSingle(pks.iterator().next(), "gl_voucher", "id,org,period.id,period.begindate,period.enddate");

                // 核算组织和账簿类型传空字符串
                showParameter.getCustomParams().put("org", "");
                // Organization and book type are set to empty strings here.
                showParameter.getCustomParams().put("booktype", "");
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                DynamicObject period = vch.getDynamicObject("period");
                // The date range is the first voucher's period, formatted as yyyy-MM-dd, so the
                // list opens on that period even if other vouchers fall elsewhere.
                showParameter.setCustomParam("bookeddate", new Object[]{sdf.format(period.get("begindate")), sdf.format(period.get("enddate"))});
                view.showForm(showParameter);
                opResult.setShowMessage(false);
            }
        }
    }

    /**
     * Opens the preview form from the voucher data cached for this page, then clears that cache
     * entry.
     */
    private void showPreVoucher(IFormView view) {
        IAppCache cache = AppCache.get("gl");
        // Keys combine this page's id with a fixed suffix, so previews from different pages do not
        // collide.
        String previewVoucher = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        if (StringUtils.isNotBlank(previewVoucher)) {
            String tempId = cache.get("accSys_" + view.getPageId() + "_tempId", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", previewVoucher);
            form.setCustomParam("tempId", tempId);
            //新页签方式打开表单
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            //打开预览表单
            view.showForm(form);
        }
        // Removed whether or not a preview was shown, so a later preview on this page cannot reuse
        // this entry.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * Collects the model rows of the selected lines in the "entity" entry grid, and returns an
     * empty list when nothing is selected.
     */
    private List<DynamicObject> getSelectRowDatas() {
        EntryGrid entryGrid = this.getControl("entity");
        List<DynamicObject> dynamicObjects = new ArrayList();
        int[] rows = entryGrid.getEntryState().getSelectedRows();
        if (rows.length > 0) {
            for (int selectRowIndex : rows) {

                // Reads a one-row slice at the selected index, so element 0 is that row.
                DynamicObject[] selectRow = this.getModel().getEntryEntity("entity", selectRowIndex, selectRowIndex + 1);
                dynamicObjects.add(selectRow[0]);
            }
        }

        return dynamicObjects;
    }

}
