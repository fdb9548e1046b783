/*
 * Drives a list of inbound transfer-out bills in entity til_in_transfer_out_bill: it formats some
 * list cells, limits rows to permitted organisations, and handles the sign, unsign, allocate,
 * unallocate and refresh operations. afterDoOperation routes each operation key to a handler. Each
 * handler reads the selected rows of the billlistap control and loads the bills. It then either
 * acts at once or opens a confirm box through confirmTips. The box's callback id returns in
 * confirmCallBack, which may chain a second box before the real work runs. Results are shown in
 * modal forms opened through showForm, and the custom-parameter map of this view is filled before
 * each opening.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;
import kd.taxc.til.formplugin.utils.DataFormat;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

public class InTransferOutListPlugin extends AbstractListPlugin {
    /**
     * Entity key that every load, delete and operation log in this plugin targets.
     */
    private static final String TIL_IN_TRANSFER_OUT_BILL = "til_in_transfer_out_bill";
    private static Log LOGGER = LogFactory.getLog(InTransferOutListPlugin.class);

    private static String DEFAULT_ORG = "tax_org";
    private static String CHECK_ORG = "check_org";


    @Override
    public void initialize() {
        // The list control key billlistap is read again in each handler, so it must match the
        // form's list control.
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);
    }

    /**
     * Runs once per cell while the list is packed; only the amount, invoiceno and invoicecode
     * columns are changed, and any other column keeps its default value and link.
     */
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject d = e.getRowData();
        if (columnDesc.getKey().equals("amount")) {
            // For allocatestate "1" the amount cell shows the entry's own amount, formatted
            // through DataFormat.formatMicrometer, and the link is removed. For "2" it shows a
            // dash. Any other state keeps the default value and its link, which
            // billListHyperLinkClick uses to open the allocation view.
            if ("1".equals(d.getString("allocatestate"))) {
                BigDecimal amount = d.getBigDecimal("entryentity.amount");
                e.setNoLinkKey(Collections.singletonList("amount"));
                e.setFormatValue(DataFormat.formatMicrometer(amount.toString()));
            } else if ("2".equals(d.getString("allocatestate"))) {
                e.setNoLinkKey(Collections.singletonList("amount"));
                e.setFormatValue("——");
            }
        } else if (columnDesc.getKey().equals("invoiceno")) {
            // Rows whose datasource is "2" show a dash and no link instead of an invoice number;
            // the invoicecode branch below applies the same rule.
            if ("2".equals(d.getString("datasource"))) {
                e.setNoLinkKey(Collections.singletonList("invoiceno"));
                e.setFormatValue("——");
            }
        } else if (columnDesc.getKey().equals("invoicecode")) {
            if ("2".equals(d.getString("datasource"))) {
                e.setNoLinkKey(Collections.singletonList("invoicecode"));
                e.setFormatValue("——");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void destory() {
        super.destory();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Sign keys are tested first through InvoiceSignTypeEnum.exists, so any key that enum
        // recognises goes to sign even if it also matches a later literal; the other keys are
        // compared without regard to case.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if(InvoiceSignTypeEnum.exists(itemKey)){
            sign(itemKey);
        } else if ("unsign".equalsIgnoreCase(itemKey)) {
            unsign(itemKey);
        } else if ("allocate".equalsIgnoreCase(itemKey)) {
            allocate();
        } else if ("unallocate".equalsIgnoreCase(itemKey)) {
            unallocate(itemKey);
        } else if ("refresh".equalsIgnoreCase(itemKey)) {
            refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Callback ids are the itemKey values that confirmTips was given, so each branch here
        // continues a flow started by a handler: unsign leads to unsignReconfirm and then to a
        // partial unsign; allocateConfirm leads to the allocation form; unallocateReconfirm can
        // lead to unallocate, which leads to cancelAllocate.
        if ("unsign".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                confirmTips("unsignReconfirm", "", this.getView(), this);
            }
        } else if ("unsignReconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                unsign("unsignReconfirm");
            }
        } else if ("allocateConfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The selection is read again at answer time rather than taken from the call that
                // opened the box, so the form opens for the rows selected when Yes is pressed.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                if (EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中记录", "InTransferOutListPlugin_0", "taxc-til-formplugin"));
                    return;
                }
                Object[] pkids = listSelectedRows.getPrimaryKeyValues();
                openAllocateForm("edit", pkids);
            }
        } else if ("unallocate".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // Refresh comes after the save so the list shows the reset allocation states and
                // clears the selection.
                cancelAllocate();
                refreshData();
            }
        } else if ("unallocateReconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                // Only the mixed case from unallocate passes reReconfirm; with an empty custom
                // value a Yes answer only closes the box, because there is nothing to cancel.
                if("reReconfirm".equals(customVaule)){
                    confirmTips("unallocate", "", this.getView(), this);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 主组织权限过滤
        List<QFilter> qFilters = e.getQFilters();
        // 有些列表上没有组织过滤
        Optional<QFilter> orgOptional =
                qFilters.stream().filter(s -> s.getProperty().startsWith("org.")).findFirst();
        // An org restriction is added only when no existing filter property starts with "org." and
        // the user lacks permission for all organisations; otherwise the query is left as the base
        // class built it.
        if (!orgOptional.isPresent()) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                // 进项转出手工登记 org
                qFilters.add(new QFilter("org.id", "in", orgList));

            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled, so only the two field names handled below
        // open anything; clicks on other linked fields do nothing.
        args.setCancel(true);
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        if (args.getFieldName().equals("look")) {
            OpenDetailForm(primaryKeyValue);
        }
        if (args.getFieldName().equals("amount")) {
            openAllocateForm("look", new Object[]{primaryKeyValue});
        }
    }



    /**
     * Checks the selected bills before the allocation form opens: an empty selection returns
     * without a message, and any error found stops the flow.
     */
    private void allocate() {
        // Keys "1" and "2" keep each message at most once, and both can appear together when the
        // selection has a declared period and a state "1" bill.
        Map<String, String> errors = new HashMap<>();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0) {
            return;
        }
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TIL_IN_TRANSFER_OUT_BILL, " org,transferdate,allocatestate ", new QFilter[]{new QFilter("id", "in", pkids)});
        //  已申报的属期不支持登记税额分摊计算
        boolean exists = Arrays.stream(dynamicObjects).anyMatch(s -> SbbQueryUtils.existsSbb(((DynamicObject) s.get("org")).getLong("id"), s.getDate("transferdate")));
        if (exists) {
            errors.put("1", ResManager.loadKDString("已申报的属期不支持登记税额分摊计算，请重新选择数据。", "InTransferOutListPlugin_3", "taxc-til-formplugin"));
        }
        //  分摊状态为“直接登记转出”的记录提示：直接登记转出的数据不需要进行税额分摊计算，请重新选择数据。
        boolean allocatestate = Arrays.stream(dynamicObjects).anyMatch(s -> s.getString("allocatestate").equals("1"));
        if (allocatestate) {
            errors.put("2", ResManager.loadKDString("直接登记转出的数据不需要进行税额分摊计算，请重新选择数据。", "InTransferOutListPlugin_4", "taxc-til-formplugin"));
        }
        Collection<String> values = errors.values();
        if (!CollectionUtils.isEmpty(values)) {
            values.stream().forEach(s -> this.getView().showErrorNotification(s));
        } else {
            //	分摊状态为“已分摊”的记录提示：您要分摊的登记记录中包含已经进行过分摊计算的登记记录，继续操作将会对已分摊的登记记录重新进行分摊。
            boolean hasAllocated = Arrays.stream(dynamicObjects).anyMatch(s -> s.getString("allocatestate").equals("3"));
            if (hasAllocated) {
                confirmTips("allocateConfirm", "", this.getView(), this);
            } else {
                openAllocateForm("edit", pkids);
            }
        }
    }

    /**
     * Cancels allocation for the selection after a declared-period check. Which confirm box
     * appears depends on how many of the bills are in state "3".
     */
    private void unallocate(String itemKey) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中记录", "InTransferOutListPlugin_0", "taxc-til-formplugin"));
            return;
        }
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TIL_IN_TRANSFER_OUT_BILL, " org,transferdate,allocatestate ", new QFilter[]{new QFilter("id", "in", pkids)});
        //  已申报的属期不允许取消分摊
        boolean exists = Arrays.stream(dynamicObjects).anyMatch(s -> SbbQueryUtils.existsSbb(((DynamicObject) s.get("org")).getLong("id"), s.getDate("transferdate")));
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作取消分摊，请重新选择数据", "InTransferOutListPlugin_5", "taxc-til-formplugin"));
        } else {
            //	分摊状态为“已分摊”的记录提示：取消分摊后，已选数据的分摊过程、分摊结果和分摊记录将被清空，确认取消分摊吗？
            boolean hasAllocated = Arrays.stream(dynamicObjects).allMatch(s -> s.getString("allocatestate").equals("3"));
            //	分摊状态为“未分摊”或“不需分摊”的记录提示：选中数据中存在尚未分摊或者直接登记转出的登记记录，无需操作取消分摊。
            boolean hasLessOne = Arrays.stream(dynamicObjects).anyMatch(s -> s.getString("allocatestate").equals("3"));
            if (hasAllocated) {
                confirmTips(itemKey, "", this.getView(), this);
            } else if (hasLessOne) {
                confirmTips("unallocateReconfirm", "reReconfirm", this.getView(), this);
            } else {
                confirmTips("unallocateReconfirm", "", this.getView(), this);
            }
        }
    }

    private void refreshData() {
        // Clearing before refresh stops stale primary keys from staying selected after bills are
        // deleted or changed.
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Deletes the selected bills. It is called first with unsign; if the whole selection fails
     * canCancel, a warning and then a reconfirm box follow, and the call with unsignReconfirm
     * deletes only the bills that pass canCancel one at a time.
     */
    private void unsign(String itemKey) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (EmptyCheckUtils.isEmpty(listSelectedRows) || listSelectedRows.size() == 0) {
            return;
        }
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TIL_IN_TRANSFER_OUT_BILL, " org,billno,transferdate,allocatestate ", new QFilter[]{new QFilter("id", "in", pkids)});
        // Example: bill A has no declaration and state 3, bill B is declared with state 2, bill C
        // is declared with state 3. As a set canCancel is false, because C is not state 2, so the
        // warning shows. After reconfirm, A and B pass alone and only they are deleted.
        if ("unsignReconfirm".equals(itemKey)) {
            // Confirmed after the warning: only the bills that may be cancelled on their own are cancelled.
            dynamicObjects = Arrays.stream(dynamicObjects).filter(s -> canCancel(new DynamicObject[]{s})).toArray(DynamicObject[]::new);
            pkids = Arrays.stream(dynamicObjects).map(DynamicObject::getPkValue).toArray();
            // If no bill passes on its own, nothing is deleted and no message is shown.
            if (pkids.length == 0) {
                return;
            }
        }
        //  存在已申报属期时，仅当全部为未分摊状态才可取消登记
        Boolean canCancel = "unsignReconfirm".equals(itemKey) || canCancel(dynamicObjects);
        if (canCancel) {
            List<String> billno = Arrays.stream(dynamicObjects).map(s -> s.getString("billno")).collect(Collectors.toList());
            String operateName = ResManager.loadKDString("取消登记", "InTransferOutListPlugin_16", "taxc-tcvat");
            // List.toString gives "[a, b]", and the substring drops the brackets, so the log reads
            // the bill numbers as "a, b".
            String operateDescription = String.format(String.format(ResManager.loadKDString("编号%s,取消登记成功", "InputInvoiceSignPlugin_1", "taxc-tcvat"), billno.toString().substring(1, billno.toString().length() - 1)));
            // The operation log is written before the delete, so it is written even if the delete
            // then fails.
            OperatorDialogUtils.operateDialog("zzs", TIL_IN_TRANSFER_OUT_BILL, operateName, operateDescription);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL), pkids);
            getView().showSuccessNotification(ResManager.loadKDString("取消登记成功", "InTransferOutListPlugin_6", "taxc-til-formplugin"));
            refreshData();
        } else {
            confirmTips(itemKey, "", this.getView(), this);
        }
    }


    /**
     * 是否可以取消登记
     */
    private Boolean canCancel(DynamicObject[] dynamicObjects) {
        // A single declared bill switches the rule for the whole array: then every bill must be in
        // state "2". With no declared bill the answer is always true; for an empty array the
        // result is true too.
        boolean exists = Arrays.stream(dynamicObjects).anyMatch(s -> SbbQueryUtils.existsSbb(((DynamicObject) s.get("org")).getLong("id"), s.getDate("transferdate")));
        Boolean result;
        if (exists) {
            result = Arrays.stream(dynamicObjects).allMatch(s -> s.getString("allocatestate").equals("2"));
        } else {
            //登记的所有属期都还未申报
            result = Boolean.TRUE;
        }
        return result;
    }


    /**
     * Opens the modal registration popup that InvoiceSignTypeEnum gives for code, passing it the
     * default org, the check-org ids from the list filter and the main-org field key, and then
     * writes an operation log entry.
     */
    public void sign(String code) {
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        Map<String, ControlFilter> mapFilter = controlFilters.getFilters();
        // 将自定义参数传入进去
        Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
        long org = RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        // The default org is picked from the current request org and the orgs the user may see;
        // the result goes to the popup as a string.
        Long orgid = OrgCheckUtil.setDefaultOrg(null, org, col);
        // Blank values are dropped from the checkorg.id filter; the key is set to null when the
        // list has no such filter at all.
        List<Object> checkorgids = mapFilter.containsKey("checkorg.id") ? mapFilter.get("checkorg.id").getValue().stream().filter(s -> StringUtil.isNotBlank(s.toString())).collect(Collectors.toList()) : null;
        customMap.put("orgid", String.valueOf(orgid));
        customMap.put("checkorgid", checkorgids);
        customMap.put("mainorg", getMainOrg());
        PageShowCommon.showForm(ShowType.Modal, InvoiceSignTypeEnum.valueOf(code).getSignPop(), this.getView(), customMap, this);
        String operateName = ResManager.loadKDString("登记", "DeferPayRptPlugin_9", "taxc-bdtaxr");
        String operateDescription = String.format(String.format(ResManager.loadKDString("进项转出手工登记弹窗打开成功", "InTransferOutListPlugin_1", "taxc-til-formplugin")));
        OperatorDialogUtils.operateDialog("zzs", TIL_IN_TRANSFER_OUT_BILL, operateName, operateDescription);
    }

    /**
     * Public and non-final, so a subclass can return a different main-org key for the sign popup.
     */
    public String getMainOrg() {
        return DEFAULT_ORG;
    }

    /**
     * Resets the selected bills from state "3" to state "2" and zeroes each entry's project
     * amount, income sum and amount, with the type set to a dash. Bills in other states are loaded
     * and saved unchanged.
     */
    private void cancelAllocate() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] pkids = listSelectedRows.getPrimaryKeyValues();
        // Full bills are loaded, not a field subset, because the entry collection must be present
        // for it to be cleared and saved.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkids, EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL));
        for (DynamicObject bill : bills) {
            if ("3".equals(bill.getString("allocatestate"))) {
                bill.set("modifier", RequestContext.get().getUserId());
                bill.set("modifytime", new Date());
                bill.set("allocatestate", "2");
                DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    entryentity.set("projectamount", BigDecimal.ZERO);
                    entryentity.set("sumincome", BigDecimal.ZERO);
                    entryentity.set("amount", BigDecimal.ZERO);
                    entryentity.set("type", "——");
                }
            }
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * Builds an OK/Cancel box whose callback id is itemKey, which confirmCallBack branches on, and
     * whose customValue comes back as the custom value.
     */
    private static void confirmTips(String itemKey, String customValue, IFormView view, IFormPlugin plugin) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        String msg = "";
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String ikonw = ResManager.loadKDString("我知道了", "InTransferOutListPlugin_7", "taxc-til-plugin");
        // For unsign and unallocateReconfirm the Yes button is renamed to the acknowledgement
        // text, since these boxes report a state rather than ask a question; an itemKey not listed
        // here shows an empty message.
        if ("unsign".equals(itemKey)) {
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
            msg = ResManager.loadKDString("选中数据中存在部分申报表非暂存状态，该部分数据不支持取消转出登记", "InTransferOutListPlugin_8", "taxc-til-formplugin");
        } else if ("unsignReconfirm".equals(itemKey)) {
            msg = ResManager.loadKDString("取消登记后，转出登记记录对应的转出结果、分摊过程、分摊结果和分摊记录数据将被清空，确认取消登记吗？", "InTransferOutListPlugin_9", "taxc-til-formplugin");
        } else if ("allocateConfirm".equals(itemKey)) {
            msg = ResManager.loadKDString("您要分摊的登记记录中包含已经进行过分摊计算的登记记录，继续操作将会对已分摊的登记记录重新进行分摊。", "InTransferOutListPlugin_10", "taxc-til-formplugin");
        } else if ("unallocate".equals(itemKey)) {
            msg = ResManager.loadKDString("取消分摊后，已选数据的分摊过程、分摊结果和分摊记录将被清空，确认取消分摊吗？", "InTransferOutListPlugin_11", "taxc-til-formplugin");
        } else if ("unallocateReconfirm".equals(itemKey)) {
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
            msg = ResManager.loadKDString("选中数据中存在尚未分摊或者直接登记转出的登记记录，无需操作取消分摊。", "InTransferOutListPlugin_12", "taxc-til-formplugin");
        }
        view.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * Opens the detail popup for one bill; the form id comes from the bill's invoicesigntype
     * through InvoiceSignTypeEnum, with the bill's org id and invoice id as parameters.
     */
    private void OpenDetailForm(Object primaryKeyValue) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EntityMetadataCache.getDataEntityType(TIL_IN_TRANSFER_OUT_BILL));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("orgid", ((DynamicObject) bill.get("org")).getString("id"));
        customParams.put("invoiceid", bill.getString("invoiceid"));
        String invoicesigntype = bill.getString("invoicesigntype");
        String pop = InvoiceSignTypeEnum.valueOf(invoicesigntype).getDetailPop();
        showForm(customParams, pop);
    }

    /**
     * The same allocation form serves both edit mode, from allocate, and look mode, from the
     * amount link; the primary keys are passed as a list.
     */
    private void openAllocateForm(String type, Object[] pkids) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("pkids", Arrays.stream(pkids).collect(Collectors.toList()));
        customParams.put("type", type);
        showForm(customParams, "til_transfer_allocate_l");
    }

    /**
     * Every popup here opens modal in ADDNEW status with the given custom parameters.
     */
    private void showForm(Map<String, Object> customParams, String pop) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(pop);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

}
