/*
 * Drives a report of input invoices in which users link invoices to prepayment projects, mark or
 * unmark them as subcontracted, and divide or undivide them across projects. Toolbar operations
 * arrive in afterDoOperation, which reads the checked rows through getSelectRowDatas and validates
 * them. It then either writes at once (split and unsplit), asks for confirmation that
 * confirmCallBack completes (unsign and undivide), or opens a child form that closedCallBack
 * completes (sign and divide). The callback ids given to those dialogs are the operation keys, so
 * they must stay equal to the values the callbacks compare. Filter setup limits and defaults the
 * organization filters, and column setup hides the internal id columns the handlers read.
 */
package kd.taxc.til.formplugin.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Report form plugin that also listens for hyperlink clicks; all its fields are static constants,
 * so every handler re-reads the current selection from the grid instead of keeping it between
 * events.
 */
public class TilInputInvoiceSignRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * 取消项目标识
     */
    private static final String BUTTON_UNSIGN_KEY = "cancelprojectsign";
    /**
     * 项目标识
     */
    private static final String BUTTON_SIGN_KEY = "projectsign";
    /**
     * 分包
     */
    public static final String BUTTON_SPLIT_KEY = "splitinvoice";
    /**
     * 取消分包
     */
    public final static String BUTTON_UNSPLIT_KEY = "cancelsplitinvoice";
    /**
     * 分摊
     */
    public final static String BUTTON_DEVIDE_KEY = "devide";
    /**
     * 取消分摊
     */
    public final static String BUTTON_UNDEVIDE_KEY = "canceldevide";
    /**
     * 预缴项目选择页面
     */
    public static final String PROJECT_SELECT_FORM = "til_prepay_project_sele";
    /**
     * 预缴项目相关业务实体
     */
    public static final String PROJECT_ENTITY = "tcvat_prepay_project_info";

    /**
     * Control keys of the report grid and the toolbar, used by registerListener and
     * getSelectRowDatas.
     */
    public static final String REPORTLISTAP = "reportlistap";
    public static final String TOOLBARAP = "toolbarap";
    /**
     * 分摊明细
     */
    public final static String TCVAT_DEVIDE_DETAIL="til_devide_detail";
    /**
     * Report row columns and entity fields read by the handlers; a row's id and type together name
     * an invoice, with type holding the invoice type number matched against
     * baseinvoicetype.number.
     */
    public static final String INVOICEID = "invoiceid";
    /**
     * A row whose type equals this value is ignored by hyperLinkClick.
     */
    public static final String TYPE_COUNT = "count";
    public static final String INVOICENO = "invoiceno";
    /**
     * projectid holds the row's project ids as one comma-separated string, for example "11,12" for
     * an invoice linked to two projects; the split and divide checks parse it.
     */
    public static final String PROJECTID = "projectid";
    public static final String COMMA = ",";
    public static final String ID = "id";
    public static final String TYPE = "type";
    /**
     * Dotted path used to filter on the invoice type number, while the next constant is the field
     * itself, set with a whole type object on new link rows.
     */
    public static final String NEW_INVOICE_TYPE = "baseinvoicetype.number";
    public static final String NEW_INVOICE_TYPE_ENTITY = "baseinvoicetype";
    public static final String DEVIDESTATE = "devidestate";
    /**
     * 发票对应的项目名称
     */
    public static final String PROJECTNAME = "projectname";
    /**
     * 项目分摊页面
     */
    public static final String ENTITY_PROJECT_DEVIDE = "til_project_devide";
    public static final String PROJECT = "project";
    /**
     * SPLITSIGN is the report column showing the split mark; SPLIT is the field on
     * til_in_invoice_project that stores it, holding SPLIT_DO or SPLIT_UNDO as text.
     */
    public static final String SPLITSIGN = "splitsign";
    public static final String ENTITY_INVOICE_PROJECT = "til_in_invoice_project";
    /**
     * fids holds the comma-separated ids of an invoice's til_in_invoice_project link rows and
     * devideid the id of its divide detail; both columns are hidden in afterCreateColumn.
     */
    public static final String FIDS = "fids";
    public final static String DEVIDEID="devideid";
    public static final String SPLIT = "split";
    public static final String SPLIT_DO = "true";
    public static final String SPLIT_UNDO = "false";
    /**
     * devidestate value meaning the invoice already has a divide detail; afterDoOperation treats
     * an empty devidestate as not divisible.
     */
    public static final String DEVIDESTATE_DEVIDED = "1";
    public static final String CREATETIME = "createtime";
    public static final String REFRESH = "refresh";
    public static final String TCVAT_PREPAY_PROJECT_INFO = "tcvat_prepay_project_info";
    public static final String TIL_IN_INVOICE_SIGN = "til_in_invoice_sign";

    /**
     * Registers this plugin as the grid's hyperlink listener and the toolbar's item click
     * listener; without it hyperLinkClick and itemClick are never called.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList reportlist = this.getView().getControl(REPORTLISTAP);
        reportlist.addHyperClickListener(this);
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the organization lookup is narrowed; other F7 lookups keep their default filters.
        if ("bos_org".equals(args.getRefEntityId())) {
            // 非查看全部的组织权限要判断组织当前是否是核算组织
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView());
            // A null result or full organization permission leaves the lookup unfiltered.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()){
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                // Restricts the choices to organizations the user holds permission on that are
                // also accounting organizations (fisaccounting = 1).
                QFilter idsFilter = new QFilter("id", "in", orgList);
                idsFilter.and("fisaccounting", "=", "1");
                args.getCustomQFilters().add(idsFilter);
            }
        }
    }

    /**
     * 设置查询条件的默认值
     * @param contInitEvent
     * @param queryParam
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        // Makes the orgs and taxorgs filter columns single-select and gives them a default value
        // based on the logged-in user's current organization.
        super.filterContainerInit(contInitEvent, queryParam);
        //当前登录的user的org设置为所属组织的默认值
        Long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        //获取所拥有的组织 是否是核算组织
        List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
        //找到所属组织控件，设置默认值
        List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();
        // Each break leaves the whole loop, so once one default is set no later column is visited;
        // a taxorgs column that comes after an orgs column which received a default keeps none.
        for(FilterColumn filterColumn:commonFilters){
            if(filterColumn.getFieldName().startsWith("orgs")) {
                //设置组织
                //将单选设置为true
                CommonFilterColumn typeColumn = (CommonFilterColumn) filterColumn;
                // Single selection keeps the report to one organization at a time.
                typeColumn.setMulti(false);
                //拥有全部组织权限
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    break;
                }
                //获取核算组织
                List<Long> accountingOrg = getAccountingOrg(orgList);
                if (accountingOrg.contains(orgId)) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    break;
                }
            }
            if(filterColumn.getFieldName().startsWith("taxorgs")) {
                //设置税务组织
                //将单选设置为true
                CommonFilterColumn typeColumn = (CommonFilterColumn) filterColumn;
                typeColumn.setMulti(false);
                //获取税务组织
                DynamicObject taxorg = OrgCheckUtil.getTaxOrgInfo(orgId, new Date(), new Date());
                if (null != taxorg) {
                    filterColumn.setDefaultValue(taxorg.getString("taxorg"));
                    break;
                }
            }
        }
    }

    /**
     * @param orgList 非查看所有权限的组织集合，获取当前的核算组织集合
     * @return 核算组织集合
     */
    private List<Long> getAccountingOrg(List<Long> orgList) {

        // Loads those of the given organizations that are accounting organizations and returns
        // their ids, so the result is a subset of orgList; for example [1, 2, 3] with only 2
        // marked accounting gives [2].
        QFilter idsFilter = new QFilter("id", "in", orgList);
        idsFilter.and("fisaccounting", "=", "1");
        DynamicObject[] bos_orgs = BusinessDataServiceHelper.load("bos_org", "id,fisaccounting", idsFilter.toArray());
        return Arrays.stream(bos_orgs).map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens the clicked invoice's divide detail read-only in a modal window and passes on this
        // form's custom parameters.
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        String id = rowData.getString(ID);
        String type = rowData.getString(TYPE);
        // Rows whose type equals the count marker are skipped, so clicking them does nothing.
        if (!TYPE_COUNT.equals(type)) {
            // The detail is matched on invoice id together with invoice type number, the same pair
            // used for link rows elsewhere in this class.
            QFilter qFilter = new QFilter(INVOICEID, "=", id).and(new QFilter(NEW_INVOICE_TYPE, "=", type));
            DynamicObject devideDetail = BusinessDataServiceHelper.loadSingle(TCVAT_DEVIDE_DETAIL, "id",new QFilter[]{qFilter});
            // loadSingle gives null when no detail matches, which shows a tip instead of opening a
            // form.
            if (devideDetail == null) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择数据行不存在分摊明细", "TilInputInvoiceSignRptPlugin_0", "taxc-tcvat-formplugin", new Object[0]));
            } else {
                //查看态
                PageShowCommon.showBill(ShowType.Modal, TCVAT_DEVIDE_DETAIL, devideDetail.getPkValue(), getView(), customMap, BillOperationStatus.VIEW);
            }
        }
    }

    /**
     * 响应工具栏按钮事件
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        // Only the refresh item is handled; it reloads the report so that changes saved by the
        // other handlers become visible.
        if (StringUtils.equals(evt.getItemKey(), REFRESH)) {
            this.getView().refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operation key selects the branch; each branch checks the rows in order and stops at
        // the first failing row with a message, before anything is written.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        List<DynamicObject> selectRowsData = getSelectRowDatas();
        // With nothing checked, unsign and undivide ask for rows to mark, the four other known
        // keys ask for data to operate on, and any other key returns silently.
        if(selectRowsData.size() == 0){
            if(StringUtils.equals(itemKey,BUTTON_UNSIGN_KEY) || StringUtils.equals(itemKey,BUTTON_UNDEVIDE_KEY)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要标识的数据行", "TilInputInvoiceSignRptPlugin_1", "taxc-tcvat-formplugin", new Object[0]));
            } else if(StringUtils.equals(itemKey,BUTTON_SIGN_KEY)|| StringUtils.equals(itemKey,BUTTON_DEVIDE_KEY) || StringUtils.equals(itemKey, BUTTON_SPLIT_KEY) || StringUtils.equals(itemKey, BUTTON_UNSPLIT_KEY)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "TilInputInvoiceSignRptPlugin_2", "taxc-tcvat-formplugin", new Object[0]));
            }
            return;
        }
        if(StringUtils.equals(itemKey,BUTTON_SIGN_KEY)) {
            // The rows must share one organization, because the project list opened below is
            // filtered by organization.
            Set<Long> orgs = selectRowsData.stream().map(obj -> obj.getLong("org.id")).collect(Collectors.toSet());
            if(orgs.size()>1){
                this.getView().showErrorNotification(ResManager.loadKDString("请勿跨组织选择数据！", "TilInputInvoiceSignRptPlugin_3", "taxc-tcvat-formplugin", new Object[0]));
                return ;
            }
            //判断数据是否存在分摊数据
            for (DynamicObject selectRowData : selectRowsData){
                String invoiceno = selectRowData.getString(INVOICENO);
                if (StringUtil.equals(DEVIDESTATE_DEVIDED,selectRowData.getString(DEVIDESTATE))){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票已经分摊，请先取消分摊再进行操作！", "TilInputInvoiceSignRptPlugin_4", "taxc-tcvat-formplugin", new Object[0]),invoiceno));
                    return;
                }
                if (StringUtil.equals(SPLIT_DO,selectRowData.getString(SPLITSIGN))){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票已经分包，请先取消分包再进行操作！", "TilInputInvoiceSignRptPlugin_5", "taxc-tcvat-formplugin", new Object[0]),invoiceno));
                    return;
                }
            }
            //项目标识,先判断是否存在已经关联项目的发票
            long count = selectRowsData.stream().filter(e -> !"".equals(e.get(PROJECTNAME))).count();
            if (count > 0){
                this.getView().showErrorNotification(ResManager.loadKDString("已有发票已归集至项目，请勿重复归集", "TilInputInvoiceSignRptPlugin_23", "taxc-tcvat-formplugin", new Object[0]));
                return;
            }else {
                //项目标识-打开预缴项目列表
                ListShowParameter parameter = ShowFormHelper.createShowListForm(TCVAT_PREPAY_PROJECT_INFO, true, 2);
                //设置标题
                parameter.setCaption(ResManager.loadKDString("预缴项目信息列表", "TilInputInvoiceSignRptPlugin_24", "taxc-tcvat-formplugin", new Object[0]));
                //设置过滤
                List<Long> ids = selectRowsData.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
                QFilter idFliter = new QFilter("org", "in", ids).and("projectstatus", "!=", "close");
                //按组织过滤，排除已关闭项目
                ListFilterParameter filterParameter = new ListFilterParameter(Collections.singletonList(idFliter), null);
                parameter.setListFilterParameter(filterParameter);
                //标识回调
                parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_SIGN_KEY));
                //显示Listform表单
                this.getView().showForm(parameter);
            }

        } else if (StringUtils.equals(itemKey,BUTTON_UNSIGN_KEY)) {
            //取消项目标识,如果为空，提示没数据
            for (DynamicObject selectRowData : selectRowsData){
                // Any row without a project name stops the unsign before the confirm is shown.
                if(StringUtil.isEmpty(selectRowData.getString(PROJECTNAME))){
                    // 发票号码
                    String invoiceno = selectRowData.getString(INVOICENO);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票未标识，无需取消标识", "TilInputInvoiceSignRptPlugin_7", "taxc-tcvat-formplugin", new Object[0]),invoiceno));
                    return;
                }
            }
            // Nothing is deleted here; the deletion runs in confirmCallBack under the
            // cancelprojectsign id once the user answers Yes.
            showConfirm(BUTTON_UNSIGN_KEY, ResManager.loadKDString("取消标识后，所选数据的项目标识及分摊数据将被清空，确认取消标识吗？", "TilInputInvoiceSignRptPlugin_8", "taxc-tcvat-formplugin", new Object[0]));
        } else if (StringUtils.equals(itemKey,BUTTON_DEVIDE_KEY)) {
            //判断是否为多个项目才可以分摊
            List<DynamicObject> devideStates = selectRowsData.stream().filter(s -> "".equals(s.getString(DEVIDESTATE))).collect(Collectors.toList());
            if (devideStates.size()>0){
                String projectname = devideStates.stream().map(obj -> obj.getString(PROJECTNAME)).reduce((a, b) -> a + "," + b).get();
                // An empty join means the rejected rows carry no project name, as with one
                // unmarked row, so the user is asked to pick marked rows; otherwise the names are
                // reported as single projects.
                if (StringUtil.isEmpty(projectname)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择已经项目标识的数据！","TilInputInvoiceSignRptPlugin_9", "taxc-tcvat-formplugin", new Object[0]));
                }else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s项目为单一项目，无需分摊，请重新选择！", "TilInputInvoiceSignRptPlugin_10", "taxc-tcvat-formplugin", new Object[0]),projectname));
                }
                return;
            }
            // 确认列表中发票是否归集到同一个项目多个项目中
            boolean isSame = isSameProjects(selectRowsData);
            if (!isSame){
                this.getView().showErrorNotification(ResManager.loadKDString("所选数据归属于不同的项目，请勿同时操作！","TilInputInvoiceSignRptPlugin_11",  "taxc-tcvat-formplugin", new Object[0]));
                return;
            }
            //分摊,弹出分摊明细对话框,传递选中的发票和金额
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(ENTITY_PROJECT_DEVIDE);
            //设置弹出页面打开方式
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_DEVIDE_KEY));
            HashMap<String, Object> customParams = new HashMap<>();
            // The first row's projectid string is passed; after isSameProjects it holds the same
            // ids as every other row, though possibly in a different order.
            String projectid = selectRowsData.get(0).getString(PROJECTID);
            //已选列表所有数据按照金额进行汇总
            BigDecimal selectSumTax = getSelectSumTax(selectRowsData);
            customParams.put("selectsumtax",selectSumTax);
            customParams.put(PROJECTID,projectid);
            // The checked row objects themselves are handed to the divide form as the invoices
            // parameter.
            customParams.put("invoices",selectRowsData);
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);

        } else if (StringUtils.equals(itemKey,BUTTON_UNDEVIDE_KEY)) {
            //取消分摊，判断所选数据是否存在发票的数据
            for (DynamicObject selectRowData : selectRowsData){
                // Every row must be in the divided state; the first one that is not stops the
                // action.
                if(!StringUtil.equals(DEVIDESTATE_DEVIDED,selectRowData.getString(DEVIDESTATE))){
                    // 发票号码
                    String invoiceno = selectRowData.getString(INVOICENO);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票不存在分摊数据，无需取消分摊", "TilInputInvoiceSignRptPlugin_12", "taxc-tcvat-formplugin", new Object[0]),invoiceno));
                    return;
                }
            }
            // The divide details are deleted only after the user confirms, in confirmCallBack
            // under the canceldevide id.
            showConfirm(BUTTON_UNDEVIDE_KEY,
                    ResManager.loadKDString("取消分摊后，所选数据的分摊明细数据将被清空，确认取消分摊吗？", "TilInputInvoiceSignRptPlugin_13", "taxc-tcvat-formplugin", new Object[0]));
        } else if (StringUtils.equals(itemKey,BUTTON_SPLIT_KEY)) {
            // Link rows are collected and saved in one update after the loop, so a failing row
            // leaves the whole selection unchanged.
            List<DynamicObject> list = new ArrayList<>(selectRowsData.size());
            for (DynamicObject data : selectRowsData) {
                String projectid = data.getString(PROJECTID);
                String invoiceno = data.getString("invoiceno");
                // 必须要归集预缴项目后才可以标识分包
                if (StringUtil.isEmpty(projectid)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票未进行项目标识，请先标识预缴项目名称", "TilInputInvoiceSignRptPlugin_14", "taxc-tcvat-formplugin", new Object[0]), invoiceno));
                    return;
                }
                // 一张发票必须标识同一个项目依旧支持分包
                if (projectid.contains(COMMA)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票用于多个项目，不支持分包标识", "TilInputInvoiceSignRptPlugin_15", "taxc-tcvat-formplugin", new Object[0]), invoiceno));
                    return;
                }
                String splitsign = data.getString(SPLITSIGN);
                if (splitsign.equals(SPLIT_DO)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s所选择项目已标识分包，请勿重复操作", "TilInputInvoiceSignRptPlugin_16", "taxc-tcvat-formplugin", new Object[0]), invoiceno));
                    return;
                }
                // 根据回显的项目id查询项目的分包标识
                DynamicObject project = QueryServiceHelper.queryOne(TCVAT_PREPAY_PROJECT_INFO, String.join(COMMA, SPLIT, ID), new QFilter[]{new QFilter(ID, "=", Long.valueOf(projectid))});
                if (project != null && StringUtil.equals(project.getString(SPLIT), "0")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s操作失败，所关联项目不支持分包", "TilInputInvoiceSignRptPlugin_17", "taxc-tcvat-formplugin", new Object[0]), invoiceno));
                    return;
                }
                // Loads the single link row for this invoice, invoice type and project, then sets
                // its split field to true.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("til_in_invoice_project", String.join(COMMA, ID, SPLIT),
                        new QFilter[]{new QFilter(INVOICEID, "=", data.get(ID).toString()).and(new QFilter(NEW_INVOICE_TYPE, "=", data.get(TYPE)))
                                .and(new QFilter(PROJECT, "=", Long.valueOf(projectid)))});
                dynamicObject.set(SPLIT, SPLIT_DO);
                list.add(dynamicObject);
            }
            if (list.size() > 0) {
                // The update writes the split field of the loaded link rows, then the refresh
                // shows the new marks.
                SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TilInputInvoiceSignRptPlugin_18", "taxc-tcvat-formplugin", new Object[0]));
                this.getView().refresh();
            }
        } else if (StringUtils.equals(itemKey, BUTTON_UNSPLIT_KEY)) {
            List<DynamicObject> list = new ArrayList<>(selectRowsData.size());
            for (DynamicObject data : selectRowsData) {
                // Only rows already marked as split may be unmarked; one unmarked row stops the
                // action with nothing saved.
                if (SPLIT_UNDO.equals(data.getString(SPLITSIGN))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选择项目未标识分包，无需取消分包", "TilInputInvoiceSignRptPlugin_19", "taxc-tcvat-formplugin", new Object[0]));
                    return;
                }
                // Same link lookup as in the split branch, here setting split back to false.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("til_in_invoice_project", String.join(COMMA, ID, SPLIT),
                        new QFilter[]{new QFilter(INVOICEID, "=", data.get(ID).toString()).and(new QFilter(NEW_INVOICE_TYPE, "=", data.get(TYPE)))
                                .and(new QFilter(PROJECT, "=", Long.valueOf(data.getString(PROJECTID))))});
                dynamicObject.set(SPLIT, SPLIT_UNDO);
                list.add(dynamicObject);
            }
            if (list.size() > 0) {
                SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功！", "TilInputInvoiceSignRptPlugin_20", "taxc-tcvat-formplugin", new Object[0]));
                this.getView().refresh();
            }
        }
    }

    /**
     * 获取发票列表中已选数据汇总
     * @param selectRowDatas 已选数据
     * @return 汇总数据
     */
    private BigDecimal getSelectSumTax(List<DynamicObject> selectRowDatas) {
        // Starts from null and adds each row's taxamount, so the result is the plain sum; for
        // example 100.00 and 50.50 give 150.50. An empty list returns null, which the divide
        // branch never passes because the selection is checked as non-empty first.
        BigDecimal decimal = null;
        for (DynamicObject rowData : selectRowDatas) {
            BigDecimal taxamount = rowData.getBigDecimal("taxamount");
            if (decimal == null)
                decimal = taxamount;
            else
                decimal = decimal.add(taxamount);
        }
        return decimal;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The ids compared here are the literal values of BUTTON_UNSIGN_KEY and BUTTON_DEVIDE_KEY
        // passed to showConfirm; any answer other than Yes does nothing.
        if("cancelprojectsign".equals(messageBoxClosedEvent.getCallBackId())){
            if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                // The selection is read again at confirm time, so the rows affected are the ones
                // checked when the user answers.
                List<DynamicObject> selectRowDatas = getSelectRowDatas();
                //把关联关系有那些项目的id拿出
                ArrayList<Long> invoiceProjectIds = new ArrayList<>();
                for(DynamicObject rowData:selectRowDatas){
                    String fids = rowData.getString(FIDS);
                    // fids must be a comma-separated list of numbers; for example "101,102" gives
                    // link ids 101 and 102, and Long.valueOf throws NumberFormatException on
                    // anything else.
                    String[] split = fids.split(COMMA);
                    List<Long> collect = Arrays.stream(split).map(a -> Long.valueOf(a)).collect(Collectors.toList());
                    invoiceProjectIds.addAll(collect);
                }
                // The rows' divide details are deleted first, then all collected link rows in one
                // delete, clearing both the project marks and the divide data as the confirm text
                // says.
                deleteDivideDetails(selectRowDatas);
                //批量删除关联关系
                DeleteServiceHelper.delete(ENTITY_INVOICE_PROJECT,
                        new QFilter[]{new QFilter(ID, "in", invoiceProjectIds)});
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功！", "TilInputInvoiceSignRptPlugin_20", "taxc-tcvat-formplugin", new Object[0]));
                this.getView().refresh();
            }
        }else if("canceldevide".equals(messageBoxClosedEvent.getCallBackId())){
            if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                // Undivide removes only the divide details; the project links stay.
                deleteDivideDetails(getSelectRowDatas());
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功！", "TilInputInvoiceSignRptPlugin_20", "taxc-tcvat-formplugin", new Object[0]));
                this.getView().refresh();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Sign callback: the chosen projects are linked to every checked invoice; a null return
        // means the list was closed without a choice, and nothing changes.
        if(BUTTON_SIGN_KEY.equals(closedCallBackEvent.getActionId())){
            if(closedCallBackEvent.getReturnData() != null){
                //关联关系list
                List<DynamicObject> projectInvoiceList;
                //选择的项目id
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                //选择的id
                Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
                List<DynamicObject> selectRowDatas = getSelectRowDatas();
                // System invoice types (issystem = 1) are loaded once and keyed by number for the
                // lookup below.
                DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number",
                        new QFilter[]{new QFilter("issystem", "=","1")});
                // Collectors.toMap throws IllegalStateException if two system types share a
                // number.
                Map<String, DynamicObject> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o));
                // One link row is created per invoice and chosen project; for example 3 invoices
                // and 2 projects give 6 rows.
                projectInvoiceList = new ArrayList<>(primaryKeyValues.length * selectRowDatas.size());
                for(DynamicObject invoice:selectRowDatas){
                    //发票id
                    String id= String.valueOf(invoice.get("id"));
                    // The invoice type is resolved by its number among system invoice types
                    // (issystem = 1) first, then among all invoice types.
                    DynamicObject type = invoiceTypeMap.get(invoice.getString("type"));
                    if (type == null) {
                        // Invoice types not among the system types are looked up by number, one
                        // invoice at a time.
                        type = BusinessDataServiceHelper.loadSingle("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("number", "=", invoice.getString("type"))});
                    }
                    // Each new link row carries the project, invoice id, invoice type and creation
                    // time; the split field is not set here.
                    for (Object primaryKeyValue : primaryKeyValues) {
                        DynamicObject projectDynamic = BusinessDataServiceHelper.newDynamicObject(ENTITY_INVOICE_PROJECT);
                        projectDynamic.set(PROJECT, primaryKeyValue);
                        projectDynamic.set(INVOICEID, id);
                        projectDynamic.set(NEW_INVOICE_TYPE_ENTITY,type);
                        projectDynamic.set(CREATETIME, new Date());
                        projectInvoiceList.add(projectDynamic);
                    }
                    //根据invoiceid删除关联关系，防止重复
                    DeleteServiceHelper.delete(ENTITY_INVOICE_PROJECT,
                            new QFilter[]{new QFilter(INVOICEID, "=", id),
                                    new QFilter(NEW_INVOICE_TYPE, "=", type.get("number"))});
                }
                // Each invoice's old links were deleted inside the loop before any new row is
                // saved here, so the saved rows survive and the invoice ends up linked only to the
                // chosen projects.
                DynamicObject[] dynamicObjects = projectInvoiceList.toArray(new DynamicObject[projectInvoiceList.size()]);
                SaveServiceHelper.save(dynamicObjects);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TilInputInvoiceSignRptPlugin_18", "taxc-tcvat-formplugin", new Object[0]));
                this.getView().refresh();
            }
        }else if(BUTTON_DEVIDE_KEY.equals(closedCallBackEvent.getActionId())){
            // Only a save_success return shows the success message for 3000 ms and refreshes the
            // report.
            if("save_success".equals(closedCallBackEvent.getReturnData())){
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TilInputInvoiceSignRptPlugin_18", "taxc-tcvat-formplugin", new Object[0]),3000);
                this.getView().refresh();
            }
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Only columns of type ReportColumn are checked; hiding the id, projectid, fids and
        // devideid columns keeps them out of view while the handlers still read them from each
        // row.
        List<AbstractReportColumn> list = event.getColumns();
        for (Iterator<AbstractReportColumn> iterator = list.iterator(); iterator.hasNext(); ) {
            AbstractReportColumn abstractReportColumn = iterator.next();
            if ((abstractReportColumn instanceof ReportColumn)) {
                ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                // 隐藏项目id、fids、分摊id及id列
                if(reportColumn.getFieldKey().equals(PROJECTID) || reportColumn.getFieldKey().equals(FIDS) ||
                        reportColumn.getFieldKey().equals(DEVIDEID) || reportColumn.getFieldKey().equals(ID)){
                    reportColumn.setHide(true);
                }
            }
        }
    }

    /**
     * 删除分摊明细数据
     * @param selectRowDatas
     */
    private void deleteDivideDetails(List<DynamicObject> selectRowDatas) {
        //将分摊明细Ids提取出来
        List<Long> devidIds = selectRowDatas.stream().map(a -> a.getLong(DEVIDEID)).collect(Collectors.toList());
        //通过DevideIds删除有明细数据
        DeleteServiceHelper.delete(TCVAT_DEVIDE_DETAIL, new QFilter[]{new QFilter(ID, "in", devidIds)});
    }

    /**
     * 获取列表中所勾选的行
     * @return
     */
    private List<DynamicObject> getSelectRowDatas() {
        // Reads the indexes of the checked rows from the grid state and fetches each row's data
        // from the report model in that order; when nothing is checked it returns an empty list,
        // never null.
        ReportList reportlist = this.getView().getControl(REPORTLISTAP);
        int[] rows = reportlist.getEntryState().getSelectedRows();
        List<DynamicObject> selectRowsData;
        if (rows.length > 0) {
            IReportListModel reportModel = reportlist.getReportModel();
            selectRowsData = Arrays.stream(rows).mapToObj(obj -> reportModel.getRowData(obj)).collect(Collectors.toList());
        } else {
            selectRowsData = new ArrayList<>(0);
        }
        return selectRowsData;
    }

    /**
     * confirm 显示
     * @param msg
     */
    private void showConfirm(String btnName, String msg){
        // btnName becomes the callback id that confirmCallBack matches, and the map relabels the
        // Cancel and Yes buttons.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(btnName,this);
        Map<Integer,String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TilInputInvoiceSignRptPlugin_21", "taxc-tcvat-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TilInputInvoiceSignRptPlugin_22", "taxc-tcvat-formplugin", new Object[0]));
        this.getView().showConfirm(msg, "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 判断项目之间是否相同
     * @param selectRowsData
     * @return
     */
    private boolean isSameProjects(List<DynamicObject> selectRowsData){
        // Index 0 is the reference row; comparing starts at index 1, and the first mismatch ends
        // the loop with false.
        Boolean isSame = true;
        DynamicObject dynamicObject = selectRowsData.get(0);
        String projectid = dynamicObject.getString(PROJECTID);
        String[] projectids = projectid.split(COMMA);
        Set<String> collectSet = Arrays.stream(projectids).collect(Collectors.toSet());
        Set<String> result = new HashSet<>();
        //逐行与第一行的项目集合比较
        for (int i = 0; i < selectRowsData.size(); i++) {
            if (i > 0) {
                String id = selectRowsData.get(i).getString(PROJECTID);
                // Identical strings match without splitting, including two empty ones.
                if (!StringUtil.equals(id, projectid)) {
                    // An empty value on one side against a non-empty value on the other fails.
                    if (StringUtil.isEmpty(id) || StringUtil.isEmpty(projectid)) {
                        isSame = false;
                        break;
                    }
                    String[] projects = id.split(COMMA);
                    Set<String> projectSet = Arrays.stream(projects).collect(Collectors.toSet());
                    // Different set sizes fail at once, for example "1,2" against "1"; repeated
                    // ids collapse, so "1,1,2" counts as two ids.
                    if (projectSet.size() != collectSet.size()) {
                        isSame = false;
                        break;
                    }else{
                        // Removing this row's ids from a copy of the reference set leaves the ids
                        // only the reference has; with equal sizes any leftover means the sets
                        // differ, so "1,2" against "1,3" leaves 2 and fails, while "2,1" leaves
                        // nothing and passes.
                        result.clear();
                        result.addAll(collectSet);
                        result.removeAll(projectSet);
                        if(result.size() > 0){
                            isSame = false;
                            break;
                        }
                    }
                }else{
                    continue;
                }
            }
        }
        return isSame;
    }

}
