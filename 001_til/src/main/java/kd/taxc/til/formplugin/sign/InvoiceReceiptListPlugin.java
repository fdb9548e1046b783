/*
 * Drives an invoice arrival and receipt sign-off list page, with a filter container, a bill list,
 * a toolbar and clickable summary boards. The page cache carries state between requests: the
 * permitted org ids (VERIFY_ORG), the last search filter, the default filter, the selected board
 * key and the last board filter. filterContainerInit builds the default org, date and cert-status
 * filter, stores it, and loads the board counts through loadBoard and doLoadBoard. Toolbar actions
 * reload the selected rows and validate them. Sign and receipt actions open a date dialog whose
 * close calls refreshData, while cancel actions clear fields and save at once.
 */
package kd.taxc.til.formplugin.sign;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.til.formplugin.sign.enums.InvoiceSignBoardFilterEnum;
import kd.taxc.til.formplugin.utils.ViewInvokeOperationUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票签收
 */
public class InvoiceReceiptListPlugin extends AbstractListPlugin {
    /**
     * Page cache key for the Base64-serialized List<QFilter> from the last board click, which
     * holds the org filter plus the board filter. initialize reapplies it, and a filter search or
     * an org change removes it.
     */
    public static final String SPECIALFILTER = "specialfilter";
    private static Log LOGGER = LogFactory.getLog(InvoiceReceiptListPlugin.class);
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";//控件id
	private static final String SELECTED_FLEX_KEY = "selectedflexkey";//选中看板
    /**
     * Page cache key for the Base64-serialized list of org ids in the current org filter.
     * filterContainerInit writes it; refreshData, displayDataByBoardSelected,
     * filterSearchClickEvent and afterBindData read it.
     */
    private static final String VERIFY_ORG = "VERIFY_ORG";//权限组织
    /**
     * Page cache key for the FilterParameter saved by the last filter search, so that refreshData
     * can restore the user's filters after an action.
     */
    private static final String FILTER_PARAM = "filterParameter"; // 查询过滤条件
    /**
     * Registers all listeners for the filter container, the list, the toolbar and each board key.
     * It also reapplies any cached board filter, so a board selection made in an earlier request
     * still narrows the list.
     */
    @Override
    public void initialize() {
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.setBillFormId("tdm_invoice_input_inherit");
        filterContainer.addFilterContainerInitListener(event -> InvoiceReceiptListPlugin.this.filterContainerInit(event));
        filterContainer.addSearchClickListener(event -> InvoiceReceiptListPlugin.this.filterSearchClickEvent(event));
        filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(p -> this.setFilter(p));
        billList.addPackageDataListener(this::packageData);

        // Present only after a board click whose filter has not yet been cleared by a search or an
        // org change.
        String specialFilterStr = this.getPageCache().get(SPECIALFILTER);
        if(StringUtils.isNotBlank(specialFilterStr)){
            List<QFilter> qFilters = SerializationUtils.deSerializeFromBase64(specialFilterStr);
            billList.getFilterParameter().setQFilters(qFilters);
        }

        this.addItemClickListeners("toolbarap");

        //看板添加点击事件
        addBoardClickListener(InvoiceSignBoardFilterEnum.values());
    }

    /**
     * The four sign and cancel actions share one path: selected keys, fresh rows, then validation.
     * The field list split below puts the status field at index 3, the cert status at index 4, and
     * the date and person fields at indexes 1 and 2. Example: cancelsign gives
     * invoicearrivedstatus as the status field and clears invoicearriveddate and invoicearriveder.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("invoicearrivedsign".equals(evt.getItemKey()) || "invoicereceipt".equals(evt.getItemKey()) || "cancelsign".equals(evt.getItemKey()) || "cancelreceipt".equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection rows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(rows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "InvoiceReceiptListPlugin_0", "taxc-til-formplugin", new Object[0]));
            } else {
                List<Object> pks = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                String targetFiled;
                if ("invoicearrivedsign".equals(evt.getItemKey()) || "cancelsign".equals(evt.getItemKey())) {
                    targetFiled = "id,invoicearriveddate,invoicearriveder,invoicearrivedstatus,certstatus,isgeneratevoucher";
                } else {
                    targetFiled = "id,receiptdate,receipter,signstatus,certstatus,isgeneratevoucher";
                }

                //根据pks将最新数据查出来
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billlist.getEntityId(), MetadataUtil.getAllFieldString(billlist.getEntityId()), new QFilter[]{new QFilter("id", "in", pks)});
                String[] targetFields = targetFiled.split(",");
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    String statusField = targetFields[3];
                    StringBuilder errorMessage = new StringBuilder(); //错误提示语
					List<Object> pkIds = new ArrayList<>(); //到票登记和收票登记时校验合格的pkId;
                    // The sign and receipt path only checks the rows and collects eligible ids;
                    // nothing is saved until the date dialog does its work.
                    if ("invoicearrivedsign".equals(evt.getItemKey()) || "invoicereceipt".equals(evt.getItemKey())) {
                        validateSignData(evt, dynamicObjects, statusField, errorMessage,pkIds);
                    } else {
                        // The cancel path saves the eligible rows immediately. When every row
                        // passes, it shows a success notification, refreshes and returns.
                        // Otherwise its appended counts and details are shown by the error branch
                        // below, and that message is never blank.
                        int successNum = validateCancelData(evt, dynamicObjects, targetFields, statusField, errorMessage);
                        if (successNum == dynamicObjects.length) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "InvoiceReceiptListPlugin_1", "taxc-til-formplugin", new Object[0]));
                            refreshData();
                            return;
                        }
                    }

                    // The message is split on the line separator. A single line appears as a tip;
                    // several lines appear as a failed OperationResult. Example: two
                    // already-signed rows produce two lines, so the result dialog is used.
                    if (StringUtils.isNotBlank(errorMessage.toString())) {
                        String[] messages = errorMessage.toString().split(System.getProperty("line.separator"));
                        if (messages.length == 1) {
                            this.getView().showTipNotification(errorMessage.toString());
                        } else {
                            this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                            OperationResult operationResult = new OperationResult();
                            operationResult.setSuccess(false);
                            operationResult.setMessage(errorMessage.toString());
                            this.getView().showOperationResult(operationResult);
                        }
                    }else{
                        //弹框选择确认日期
                        if (("invoicearrivedsign".equals(evt.getItemKey()) || "invoicereceipt".equals(evt.getItemKey())) && !CollectionUtils.isEmpty(pkIds)) {
                            this.showDateSelectForm(pkIds, evt.getItemKey());
                        }
                    }
                    // Runs in every branch that reaches here, including right after the dialog
                    // opens; closedCallBack refreshes again once the dialog closes.
                    refreshData();
                }
            }
        } else {
            if ("refresh".equals(evt.getItemKey())) {
                refreshData();
            }
        }
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        //获取选中组织
        List<Object> oldOrgVal = null;//选中组织
        // Rebuilds the board counts and the list filter from the page cache. The org filter comes
        // from VERIFY_ORG, the base filters come from the last search or else the stored default,
        // and a selected board replaces the QFilters with the org filter plus that board's filter.
        // When VERIFY_ORG is absent, qFilter stays null and is passed to loadBoard and into the
        // board filter list unchanged.
        QFilter qFilter = null;
        String verifyOrgStr = getPageCache().get(VERIFY_ORG);
        if (EmptyCheckUtils.isNotEmpty(verifyOrgStr)) {
             oldOrgVal = SerializationUtils.deSerializeFromBase64(verifyOrgStr);
             qFilter = new QFilter("org", "in", oldOrgVal);           
        }
        //重新加载看板数据
        loadBoard(qFilter);

        BillList billList = this.getControl("billlistap");
        //获取过滤查询后存储的过滤条件,如果有,则重新设置一遍
        String filterParamStr = this.getPageCache().get(FILTER_PARAM);
        // A saved search takes priority and is set as QFilters. Otherwise the combined default
        // QFilter stored by filterContainerInit is set as the single filter.
        if(StringUtils.isNotBlank(filterParamStr)) {
        	FilterParameter filterParameter = SerializationUtils.deSerializeFromBase64(filterParamStr);
        	billList.getFilterParameter().setQFilters(filterParameter.getQFilters());
        }
        else {
        	//没有,则取默认存储(适用于初始场景)
            String defaultFilterStr = this.getPageCache().get("filterParameterdefault");
            QFilter defaultFilter = SerializationUtils.deSerializeFromBase64(defaultFilterStr);
            billList.getFilterParameter().setFilter(defaultFilter); 
        }
        
        // 如果缓存中有上次看板点击的标记,则加上另一个过滤条件
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
        	String key = this.getPageCache().get(SELECTED_FLEX_KEY);
        	QFilter boardFilter = InvoiceSignBoardFilterEnum.getQFilterByFlexKey(key); //获取某一个看板的过滤条件
        	qFilters.add(boardFilter);
            billList.getFilterParameter().setQFilters(qFilters);
        }
        
        // Clears the selection so that rows whose statuses just changed are not carried over as
        // selected after the reload.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 到票和收签校验
     *
     * @param evt
     * @param dynamicObjects
     * @param statusField
     * @param errorMessage
     * @param pkIds
     */
    private void validateSignData(ItemClickEvent evt, DynamicObject[] dynamicObjects, String statusField, StringBuilder errorMessage,List<Object> pkIds) {
        // Rows whose status field is "1" are rejected with one message line that names the invoice
        // code and number. Any other value, including blank or "0", counts as eligible and its id
        // is added to pkIds. Example: statuses "1", "0" and blank give one error line and two ids.
        // Nothing is saved here.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(Arrays.asList(dynamicObjects));
        for (DynamicObject obj : dynamicObjectList) {
            if ("1".equals(obj.getString(statusField))) {
                if ("invoicearrivedsign".equals(evt.getItemKey())) {
                    errorMessage.append(String.format(ResManager.loadKDString("发票代码：%1$s 发票号码：%2$s已到票,不可进行登记。", "InvoiceReceiptListPlugin_2", "taxc-til-formplugin", new Object[0]), obj.getString("invoicecode"), obj.getString("invoiceno"))).append(System.getProperty("line.separator"));
                } else {
                    errorMessage.append(String.format(ResManager.loadKDString("发票代码：%1$s 发票号码：%2$s已签收,不可进行签收。", "InvoiceReceiptListPlugin_3", "taxc-til-formplugin", new Object[0]), obj.getString("invoicecode"), obj.getString("invoiceno"))).append(System.getProperty("line.separator"));
                }
            } else {
                pkIds.add(obj.get("id"));
            }
        }
    }

    /**
     * 取消到票和取消收签
     *
     * @param evt
     * @param dynamicObjects
     * @param targetFields
     * @param statusField
     * @param message
     */
    private int validateCancelData(ItemClickEvent evt, DynamicObject[] dynamicObjects, String[] targetFields, String statusField, StringBuilder message) {
        // Index 4 of the split field list is certstatus for both cancel actions.
        String certStatusField = targetFields[4];
        List<DynamicObject> dynamicObjectList = new ArrayList<>(Arrays.asList(dynamicObjects));
        List<DynamicObject> validatedDynamicObjectList = new ArrayList<>();
        StringBuilder detailMessage = new StringBuilder();
        // A row fails when its status is blank or "0", meaning it was never arrived or signed, or
        // when certstatus is "1". Both checks can fail for the same row, which adds two detail
        // lines but counts as one failure.
        for (DynamicObject obj : dynamicObjectList) {
            Boolean isValidate = Boolean.TRUE;
            if ("cancelsign".equals(evt.getItemKey())) {
                if (StringUtils.isBlank(obj.getString(statusField)) || "0".equals(obj.getString(statusField))) {
                    isValidate = Boolean.FALSE;
                    detailMessage.append(String.format(ResManager.loadKDString("发票代码：%1$s 发票号码：%2$s未到票，不可取消登记。", "InvoiceReceiptListPlugin_4", "taxc-til-formplugin", new Object[0]), obj.getString("invoicecode"), obj.getString("invoiceno"))).append(System.getProperty("line.separator"));
                }
                if ("1".equals(obj.getString(certStatusField))) {
                    isValidate = Boolean.FALSE;
                    detailMessage.append(String.format(ResManager.loadKDString("发票代码：%1$s 发票号码：%2$s已认证，不可取消登记。", "InvoiceReceiptListPlugin_5", "taxc-til-formplugin", new Object[0]), obj.getString("invoicecode"), obj.getString("invoiceno"))).append(System.getProperty("line.separator"));
                }
            } else {
                if (StringUtils.isBlank(obj.getString(statusField)) || "0".equals(obj.getString(statusField))) {
                    isValidate = Boolean.FALSE;
                    detailMessage.append(String.format(ResManager.loadKDString("发票代码：%1$s 发票号码：%2$s未签收，不可取消签收。", "InvoiceReceiptListPlugin_6", "taxc-til-formplugin", new Object[0]), obj.getString("invoicecode"), obj.getString("invoiceno"))).append(System.getProperty("line.separator"));
                }
                if ("1".equals(obj.getString(certStatusField))) {
                    isValidate = Boolean.FALSE;
                    detailMessage.append(String.format(ResManager.loadKDString("发票代码：%1$s 发票号码：%2$s已认证，不可取消签收。", "InvoiceReceiptListPlugin_7", "taxc-til-formplugin", new Object[0]), obj.getString("invoicecode"), obj.getString("invoiceno"))).append(System.getProperty("line.separator"));
                }
            }
            if (isValidate) {
                validatedDynamicObjectList.add(obj);
            }
        }
        // Each eligible row has its date and person fields set to null and its status reset to
        // "0", and all of them are saved in a single update call. Failing rows are left unchanged.
        if (!CollectionUtils.isEmpty(validatedDynamicObjectList)) {
            validatedDynamicObjectList.forEach(o -> {
                o.set(targetFields[1], null);
                o.set(targetFields[2], null);
                o.set(targetFields[3], "0");
            });
            SaveServiceHelper.update(validatedDynamicObjectList.toArray(new DynamicObject[0]));
        }
        // The summary is always appended, even when every row passes. Example: five rows with
        // three passing give a success count of 3, a failure count of 2, and then the detail
        // lines.
        message.append(String.format(ResManager.loadKDString("成功条数%s", "InvoiceReceiptListPlugin_8", "taxc-til-formplugin", new Object[0]), validatedDynamicObjectList.size())).append(System.getProperty("line.separator"))
                .append(String.format(ResManager.loadKDString("失败条数%s,详细信息：", "InvoiceReceiptListPlugin_9", "taxc-til-formplugin", new Object[0]), dynamicObjectList.size() - validatedDynamicObjectList.size())).append(System.getProperty("line.separator"))
                .append(detailMessage);
        // itemClick compares this count with the number of loaded rows to decide between the
        // success notification and the message display.
        return validatedDynamicObjectList.size();
    }

    /**
     * 看板点击事件响应
     */
    @Override
    public void click(EventObject evt) {
    	
        // Every control registered through addBoardClickListener routes here. Only keys that
        // InvoiceSignBoardFilterEnum maps to a filter are treated as boards; any other key returns
        // without a change.
        String key = ((Control) evt.getSource()).getKey();
        QFilter qFilter = InvoiceSignBoardFilterEnum.getQFilterByFlexKey(key); //获取某一个看板的过滤条件
        // 不是看板则不处理
        if(EmptyCheckUtils.isEmpty(qFilter)) {
        	return;
        }
       
        // 只允许选中一个看板
        // 缓存里有看板的flex key,取消旧的看板选中样式并设置新的
        if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get(SELECTED_FLEX_KEY))) {
        	String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
        	this.removeOldSelectFlex(oldselectflexkey);
        	// Only one board is highlighted at a time: the previous board's border is reset before
        	// the new one is marked. addNewSelectFlex also records the new key in the cache.
        	this.addNewSelectFlex(key);
        }
        else {
        	// 如果没有缓存,新增选中标识并设置缓存	        
            this.addNewSelectFlex(key);
        }
            
        // 权限+当前选择的过滤条件=整体过滤
        this.displayDataByBoardSelected(qFilter);
        
    }
    

    /** 
     * 添加看板的点击监听
     */
    private void addBoardClickListener(InvoiceSignBoardFilterEnum[] invoiceSignBoardFilterEnum) {
        // Registers a click listener on each enum's flex key, so that click receives board clicks.
        for (InvoiceSignBoardFilterEnum item : invoiceSignBoardFilterEnum) {
            this.addClickListeners(new String[]{item.getFlexKey()});
        }
	}

	/**
     * 权限+当前选择的过滤条件=整体显示数据过滤
     * */
    private void displayDataByBoardSelected(QFilter qFilterNow) {
        // Builds the list from the org filter, when one is cached, and the clicked board's filter,
        // then stores it under SPECIALFILTER and applies it. Because it replaces the list's
        // QFilters, filters from an earlier search are no longer applied while the board is
        // selected.
        BillList billList = this.getControl("billlistap");
        
        List<QFilter> qFilters = new ArrayList<>(10);
        
        // 权限获取--组织
        String verifyOrgStr = this.getPageCache().get(VERIFY_ORG);
        // If VERIFY_ORG is cached but deserializes to an empty list, a KDBizException is thrown.
        // If it is absent, only the board filter is applied.
        if (verifyOrgStr != null) {
            @SuppressWarnings("rawtypes")
			List orgIds = SerializationUtils.deSerializeFromBase64(verifyOrgStr);
            if (EmptyCheckUtils.isEmpty(orgIds)) {
                throw new KDBizException("tax org can not be null");
            }
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            qFilters.add(orgFilter);
        }
        
        // 当次点击看板过滤条件
        qFilters.add(qFilterNow);

        // Cached so that initialize can reapply the same list on later requests.
        getPageCache().put(SPECIALFILTER, SerializationUtils.serializeToBase64(qFilters));
        billList.getFilterParameter().setQFilters(qFilters);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 添加选中标识-样式
     * */
    private void addNewSelectFlex(String key) {
    	// Pushes the selected border style to the board control as nested style maps, then caches
    	// the key that refreshData and filterSearchClickEvent check.
    	Map<String, Object> stylemap = new HashMap<>(8);
    	// 选中样式
    	String selectedlinestyle = "2px_solid_#5582F3";
		
		Map<String, Object> style = new HashMap<>();
		Map<String, Object> border = new HashMap<>();
		border.put("b", selectedlinestyle);
		style.put("b", border);
		stylemap.put("s", style);
		this.getView().updateControlMetadata(key, stylemap);
		// 缓存本次选择的看板key
		this.getPageCache().put(SELECTED_FLEX_KEY, key);
		
    }
    
    /**
     * 移除选中标识-样式
     * */
    private void removeOldSelectFlex(String oldselectflexkey) {
    	// Sets the unselected border on the given control. It does not touch the cache; the
    	// callers remove SELECTED_FLEX_KEY themselves when needed.
    	Map<String, Object> stylemap = new HashMap<>(8);
    	// 非选中样式
    	String unselectedlinestyle = "1px_solid_#d9d9d9";
    			
		Map<String, Object> style = new HashMap<>();
		Map<String, Object> border = new HashMap<>();
		
		border.put("b", unselectedlinestyle);
		style.put("b", border);
		stylemap.put("s", style);
		this.getView().updateControlMetadata(oldselectflexkey, stylemap);
    }
    

    /**
     * 显示允许自定义的到票日期和签收日期
     */
    private void showDateSelectForm(List<Object> pks, String itemKey) {
        // Opens til_arrived_invoice_date as a modal form, passing the eligible ids and the action
        // key as custom params. The caption depends on the action. The "closesync" callback makes
        // closedCallBack refresh the list when the form closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("til_arrived_invoice_date");
        showParameter.setCustomParam("selectrows", pks);
        showParameter.setCustomParam("itemkey", itemKey);
        //弹框标题
        if ("invoicearrivedsign".equals(itemKey)) {
            showParameter.setCaption(ResManager.loadKDString("确认到票日期", "InvoiceReceiptListPlugin_10", "taxc-tdm-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("确认签收日期", "InvoiceReceiptListPlugin_11", "taxc-tdm-formplugin", new Object[0]));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closesync"));
        this.getView().showForm(showParameter);
    }


    /**
     * Refreshes the board counts and the list only for the date dialog's "closesync" action; other
     * callbacks are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("closesync".equals(closedCallBackEvent.getActionId())) {
            refreshData();
        }

    }

    /**
     * Does nothing unless VERIFY_ORG is cached. Otherwise it invokes commonSearch on
     * filtercontainerap with inline JSON arguments that carry only the first cached org id, plus
     * fixed conditions on invoicedate, the two sign statuses and certstatus.
     */
    public void afterBindData(EventObject e) {

        String verifyOrgStr = this.getPageCache().get(VERIFY_ORG);
        if (!EmptyCheckUtils.isNotEmpty(verifyOrgStr)) {
            return;
        }
        @SuppressWarnings("unchecked")
		List<Object> verifyOrg = SerializationUtils.deSerializeFromBase64(verifyOrgStr);
        // 取组织list 中的第一个组织，默认查询日期范围内的未认证数据
        List<Map<String, Object>> params = SerializationUtils.fromJsonString("[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"org.id\"],\"Value\":[\""+verifyOrg.get(0)+"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"invoicedate\"],\"Value\":[\"63\"],\"Compare\":[\"63\"]},{\"FieldName\":[\"invoicearrivedstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"signstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"certstatus\"],\"Value\":[\"0\"],\"Compare\":[\"\"]}],\"tdm_invoice_input_inherit\"],\"postData\":[]}]", List.class);
        ViewInvokeOperationUtil.invokeOperation(this.getView(), params);
    }

    /**
     * Shows blank status values in each packaged row as "0", matching how validation, search
     * widening and the board counts treat blank the same as "0".
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        String certStatus = data.getString("certstatus");
        if (StringUtils.isBlank(certStatus)) {
            data.set("certstatus", "0");
        }
        String isGenerateVoucher = data.getString("isgeneratevoucher");
        if (StringUtils.isBlank(isGenerateVoucher)) {
            data.set("isgeneratevoucher", "0");
        }
        String invoiceArrivedStatus = data.getString("invoicearrivedstatus");
        if (StringUtils.isBlank(invoiceArrivedStatus)) {
            data.set("invoicearrivedstatus", "0");
        }
        String signStatus = data.getString("signstatus");
        if (StringUtils.isBlank(signStatus)) {
            data.set("signstatus", "0");
        }
    }

    /**
     * 自定义的过滤条件的查询响应
     *
     * @param searchClickEvent
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
        // Merges the fast, common and scheme filters, adds the org filter when the user gave none,
        // and widens "0" status conditions. It then caches the result, clears any board selection,
        // and applies the fast filter parameter to the list.
        BillList billList = this.getView().getControl("billlistap");
        //获取过滤工具条所有的过滤value
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        // 自定义的过滤条件
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        // 自定义方案的过滤条件
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        // 自定义快速过滤
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        //过滤组件 普通过滤
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        // 自定义方案过滤
        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
        // Common and scheme conditions are appended to the fast filter list, so all three kinds
        // are applied and cached together through fastFilterParameter.
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);
        //获取权限组织
        String verifyOrgStr = this.getPageCache().get(VERIFY_ORG);
        // The org filter already on the list is reused only when VERIFY_ORG is cached and the
        // user's common filters contain no org.id condition; getOrgFilter decides which.
        if (verifyOrgStr != null) {
            QFilter orgFilter = getOrgFilter(commonQFilterList, billList.getFilterParameter().getQFilters());
            if(EmptyCheckUtils.isNotEmpty(orgFilter)) {
                fastQFilterList.add(orgFilter);
            }
        }
        // A status condition equal to "0" is widened with OR is null and OR empty string, so unset
        // rows also match. Example: certstatus = "0" becomes certstatus = "0" or certstatus is
        // null or certstatus = "".
        for (QFilter qFilter : fastQFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("invoicearrivedstatus") && "0".equals(qFilter.getValue())) {
                qFilter.or(new QFilter("invoicearrivedstatus", "is null", null)).or(new QFilter("invoicearrivedstatus", "=", ""));
            }
            if (qFilter.getProperty().equalsIgnoreCase("signstatus") && "0".equals(qFilter.getValue())) {
                qFilter.or(new QFilter("signstatus", "is null", null)).or(new QFilter("signstatus", "=", ""));
            }
            if (qFilter.getProperty().equalsIgnoreCase("certstatus") && "0".equals(qFilter.getValue())) {
                qFilter.or(new QFilter("certstatus", "is null", null)).or(new QFilter("certstatus", "=", ""));

            }
        }
        


        // 记录过滤条件，重置看板
        this.getPageCache().put(FILTER_PARAM, SerializationUtils.serializeToBase64(fastFilterParameter));
        // A search replaces any board selection. SPECIALFILTER is removed so initialize no longer
        // reapplies it, and the selected key is dropped with its border reset.
        this.getPageCache().remove(SPECIALFILTER);
        // 如果缓存中有上次看板的选中标识,则去掉
        String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
        if(EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
        	this.getPageCache().remove(SELECTED_FLEX_KEY);
        	removeOldSelectFlex(oldselectflexkey);
        }
        
        // The list now uses only the searched filters. refreshData later restores them from
        // FILTER_PARAM.
        billList.setFilterParameter(fastFilterParameter);
        // 界面刷新
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Returns null when the user's common filters already constrain org.id, so that choice is
     * kept. Otherwise it scans the list filters from the end and returns the most recent one on
     * "org". Example: [invoicedate range, org in (1,2)] returns the org filter; a list without one
     * returns null.
     */
    private QFilter getOrgFilter(List<QFilter> commonQFilterList,  List<QFilter> qFilters) {
        for (QFilter qFilter : commonQFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("org.id")) {
                return null;
            }
        }
        for (int i = qFilters.size() - 1; i >= 0; i--) {
            if (qFilters.get(i).getProperty().equalsIgnoreCase("org")) {
                return qFilters.get(i);
            }
        }
        return null;
    }

    /**
     * Finds the org.*, invoicedate and certstatus columns and turns the org column into an enum of
     * permitted orgs. It applies one-time defaults (first org, current month, certstatus "0")
     * guarded by cache markers, and reads the org values the user actually selected. It then
     * updates VERIFY_ORG, reloads the boards, and stores and applies the combined default filter.
     */
    private void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        CommonFilterColumn invoiceDateColumn = null;
        CommonFilterColumn certStatusColumn = null;
        for (FilterColumn column : filterColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn) column;
            }
            if (column.getFieldName().equals("invoicedate")) {
                invoiceDateColumn = (CommonFilterColumn) column;
            }
            if (column.getFieldName().equals("certstatus")) {
                certStatusColumn = (CommonFilterColumn) column;
            }
        }
        QFilter qFilter = null;
        QFilter orgFilter = null;
        QFilter dateFilter;
        QFilter certStatusFilter;
        if (orgColumn != null) {
            List<ComboItem> orgCombos = getOrgComboItem();
            // CACHE_DEFAULT_ORG marks that the default org has been applied. Later initializations
            // skip the default and rely on the selected values read below.
            if (this.getPageCache().get("CACHE_DEFAULT_ORG") == null) {
                if (!orgCombos.isEmpty()) {
                	// 页面没有默认组织值，取列表中第一个组织
                    this.getPageCache().put("CACHE_DEFAULT_ORG", orgCombos.get(0).getValue());
                    orgColumn.setDefaultValue(orgCombos.get(0).getValue());
                    // Combo item values are strings, so the first one is parsed to a Long.
                    // Example: "100" gives org in [100].
                    orgFilter = new QFilter("org", "in", Collections.singletonList(Long.parseLong(orgCombos.get(0).getValue())));
                }
            	else {
                    // With no permitted orgs, the org filter holds the String "-1", and that list
                    // is what gets cached in VERIFY_ORG.
                    orgFilter = new QFilter("org", "in", Collections.singletonList("-1"));                
            	}
            	
            }
            // An enum type with the permitted orgs as its combo items limits the choices to those
            // orgs.
            orgColumn.setType("enum");
            orgColumn.setComboItems(orgCombos);

        }

        // Runs only once per page, while the cached marker is still null; its value is only
        // checked for null. The range runs from the first day of this month, inclusive, to the
        // first day of next month, exclusive.
        if (invoiceDateColumn != null && this.getPageCache().get("defaultinvoicedate") == null) {
            // 默认取本月的发票日期
            this.getPageCache().put("defaultinvoicedate", "-1");
            dateFilter = (new QFilter("invoicedate", ">=", DateUtils.getFirstDateOfMonth(new Date())))
                    .and(new QFilter("invoicedate", "<", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), 1))));
            qFilter = dateFilter;
        }
        // The certstatus "0" default is ANDed onto the date range when both apply, or stands alone
        // otherwise.
        if (certStatusColumn != null && this.getPageCache().get("defaultcertstatus") == null) {
            this.getPageCache().put("defaultcertstatus", "0");
            certStatusFilter = new QFilter("certstatus", "=", "0");
            if(qFilter == null) {
                qFilter = certStatusFilter;
            }else {
                qFilter = qFilter.and(certStatusFilter);
            }
        }
        BillList billlist = this.getControl("billlistap");

        try {
            // Reads the org column's private selectedCommomFilterFieldValues field by reflection
            // to get the orgs currently selected in the filter. When that field has values, they
            // replace the default org filter.
            Field field = CommonFilterColumn.class.getDeclaredField("selectedCommomFilterFieldValues");
            AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
            @SuppressWarnings("unchecked")
			List<Object> list =  (List<Object>) field.get(orgColumn);
            if (EmptyCheckUtils.isNotEmpty(list)) {
                // The values are turned into strings and parsed as Long. Example: ["100", "200"]
                // gives org in [100, 200].
                list = list.stream().map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
                orgFilter = new QFilter("org", "in", list);
            }
            if (orgFilter != null) {
                List<Object> newOrgValTemp = (List<Object>)orgFilter.getValue();
                List<Object> oldOrgVal = new ArrayList<>();
                String verifyOrgStr = this.getPageCache().get(VERIFY_ORG);
                if (EmptyCheckUtils.isNotEmpty(verifyOrgStr)) {
                oldOrgVal = SerializationUtils.deSerializeFromBase64(verifyOrgStr);
                }                
                // retainAll keeps the old ids that are also in the new list, and a size mismatch
                // is treated as an org change. Example: old [1,2] and new [1,3] leave [1]; 1
                // differs from 2, so the board filter and the highlight are cleared.
                oldOrgVal.retainAll(newOrgValTemp);
                // 切换组织要刷新，缓存组织变化，清除过滤条件和选框
                if (newOrgValTemp.size() != oldOrgVal.size()) {
                    this.getPageCache().remove(SPECIALFILTER);
                    String oldselectflexkey = this.getPageCache().get(SELECTED_FLEX_KEY);
                    if (EmptyCheckUtils.isNotEmpty(oldselectflexkey)) {
                        this.getPageCache().remove(SELECTED_FLEX_KEY);
                        removeOldSelectFlex(oldselectflexkey);
                    }
                }
                // The cached org ids are what refreshData, the board handlers and afterBindData
                // later filter by.
                this.getPageCache().put(VERIFY_ORG, SerializationUtils.serializeToBase64(orgFilter.getValue()));
            } else {
                // With no org filter, VERIFY_ORG is removed and the readers of it skip org
                // filtering.
                this.getPageCache().remove(VERIFY_ORG);
            }
            // The boards are counted using only the org filter, so their figures ignore the date
            // and certstatus defaults.
            loadBoard(orgFilter);

            // The stored default is (date AND certstatus) AND org, or just the org filter when no
            // other default applied; refreshData falls back to it when no search has been saved.
            if (qFilter != null) {
                qFilter = qFilter.and(orgFilter);
            }else {
                qFilter = orgFilter;
            }
            // 初始化加载，记录默认过滤条件
            this.getPageCache().put("filterParameterdefault", SerializationUtils.serializeToBase64(qFilter));
            billlist.getFilterParameter().setFilter(qFilter); 
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            // If reflection fails, only a log entry is written, and VERIFY_ORG, the boards and the
            // default filter are not updated on this pass.
            LOGGER.error(ResManager.loadKDString("获取多选组织失败", "InvoiceReceiptListPlugin_12", "taxc-tctb-formplugin", new Object[0]), e);
        }
    }

    private List<ComboItem> getOrgComboItem() {
        // The org list is cached as JSON under orgListCache. It is queried through OrgUtils for
        // til_sign_ticket when the cache is absent or holds "[]", so an empty result is queried
        // again on the next call.
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{"til_sign_ticket"}, null, null);
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For the bos_org selector, a user without all-org permission is limited to orgs permitted
        // for til_sign_ticket. A null permission result or full permission leaves the selector
        // unrestricted.
        super.filterContainerBeforeF7Select(args);
        if ("bos_org".equals(args.getRefEntityId())) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            OrgUtils.addFilterByConditionBeforeF7Select(args, this.getView(), new String[]{"til_sign_ticket"}, null, null);
        }
    }

    private void loadBoard(QFilter qFilter) {
        // Queries tdm_invoice_input with all its fields under the single given filter and hands
        // the rows to doLoadBoard for counting.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_invoice_input", MetadataUtil.getAllFieldString("tdm_invoice_input"), new QFilter[]{qFilter});
        doLoadBoard(dynamicObjectCollection);
    }

    private void doLoadBoard(DynamicObjectCollection dynamicObjects) {
        // Each row adds to the arrival and receipt counters. "Today" compares yyyy-MM-dd strings
        // with the current date, and "this month" compares yyyy-MM strings. Today's counts and
        // amounts need status "1"; monthly counts need only a date in this month; unarrived and
        // unsigned counts take blank or "0". Example: A arrived today with 100 and 13, B arrived
        // earlier this month, C has a blank status: today count 1, amount 100, tax 13, month count
        // 2, unarrived 1.
        Long jrArrivedNum = 0L; // 今日到票数量
        BigDecimal jrTotalAmount = BigDecimal.ZERO; // 今日发票金额
        BigDecimal jrTotalTaxAmount = BigDecimal.ZERO; // 今日税额
        Long byArrivedNum = 0L; // 本月到票数量
        Long wdpNum = 0L; // 未到票数量
        Long jrSignNum = 0L; // 今日签收数量
        BigDecimal jrSignTotalAmount = BigDecimal.ZERO; // 今日签收发票金额
        BigDecimal jrSignTotalTaxAmount = BigDecimal.ZERO; // 今日签收税额
        Long bySignNum = 0L; // 本月签收数量
        Long noSignNum = 0L; // 未签收数量

        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // 到票数据
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date invoiceArrivedDate = dynamicObject.getDate("invoicearriveddate");
                String invoiceArrivedStatus = dynamicObject.getString("invoicearrivedstatus");
                if (StringUtils.equals("1", invoiceArrivedStatus) && (invoiceArrivedDate != null) && (DateUtils.format(invoiceArrivedDate, "yyyy-MM-dd").equals(DateUtils.format(new Date(), "yyyy-MM-dd")))) {
                    jrArrivedNum++;
                    jrTotalAmount = BigDecimalUtil.addObject(jrTotalAmount, dynamicObject.get("invoiceamount"));
                    jrTotalTaxAmount = BigDecimalUtil.addObject(jrTotalTaxAmount, dynamicObject.get("taxamount"));
                }

                if (StringUtils.equals("0", invoiceArrivedStatus) || StringUtils.isBlank(invoiceArrivedStatus)) {
                    wdpNum++;
                }

                if (invoiceArrivedDate != null && DateUtils.format(invoiceArrivedDate, "yyyy-MM").equals(DateUtils.format(new Date(), "yyyy-MM"))) {
                    byArrivedNum++;
                }

                Date receiptDate = dynamicObject.getDate("receiptdate");
                String signStatus = dynamicObject.getString("signstatus");
                //收票数据
                if (StringUtils.equals("1", signStatus) && (receiptDate != null) && (DateUtils.format(receiptDate, "yyyy-MM-dd").equals(DateUtils.format(new Date(), "yyyy-MM-dd")))) {
                    jrSignNum++;
                    jrSignTotalAmount = BigDecimalUtil.addObject(jrSignTotalAmount, dynamicObject.get("invoiceamount"));
                    jrSignTotalTaxAmount = BigDecimalUtil.addObject(jrSignTotalTaxAmount, dynamicObject.get("taxamount"));
                }
                if (StringUtils.equals("0", signStatus) || StringUtils.isBlank(signStatus)) {
                    noSignNum++;
                }
                if (receiptDate != null && DateUtils.format(receiptDate, "yyyy-MM").equals(DateUtils.format(new Date(), "yyyy-MM"))) {
                    bySignNum++;
                }
            }
        }
        // All ten board fields are always written, and they stay at zero when the query returns no
        // rows.
        getModel().setValue("jrdpsl", jrArrivedNum); //今日到票数量
        getModel().setValue("totalinvoiceamount", jrTotalAmount); //今日发票金额
        getModel().setValue("totaltaxamount", jrTotalTaxAmount);//今日税额
        getModel().setValue("bydpsl", byArrivedNum);//本月到票数量
        getModel().setValue("wdpsl", wdpNum);//未到票数量
        getModel().setValue("jrqssl", jrSignNum);//今日签收数量
        getModel().setValue("qstotalamount", jrSignTotalAmount);//今日签收发票金额
        getModel().setValue("qstotaltaxamount", jrSignTotalTaxAmount);//今日签收税额
        getModel().setValue("receiptsl", bySignNum);//本月签收
        getModel().setValue("wqssl", noSignNum);//未签收数量
    }
}
